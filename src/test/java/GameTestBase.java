import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/**
 * Boots the game in MicroEmulator's headless host, in this JVM (each test class gets its own), and
 * presses keys through the canvas.
 */
public abstract class GameTestBase {

    static GameCanvas canvas;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    @BeforeClass
    public static void boot() {
        // The system class loader puts the game among the test's own classes, so its statics are
        // readable here; memory storage keeps saves from outliving the JVM.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "--device", "device/phone.xml", "GameMidlet", "--propertiesjad", "game.jad"});
        // A few painted frames mean the canvas is live.
        waitFor(() -> Engine.canvas != null && Engine.canvas.running && Engine.canvas.frameCount > 2);
        canvas = Engine.canvas;
    }

    /** From the menu's opening: Start, then back past the intro into a new game. */
    static Engine newGame() {
        press(FIRE);
        press(FIRE);
        press(BACK);
        waitFor(() -> canvas.screen instanceof Engine);
        return (Engine) canvas.screen;
    }

    /** The bag's entry of a definition, or null. */
    static Item find(Player player, int typeId, int defId) {
        for (int i = 0; i < player.storedItems.size(); ++i) {
            Item item = (Item) player.storedItems.elementAt(i);
            if (item.typeId == typeId && item.defId == defId) {
                return item;
            }
        }
        return null;
    }

    /** Presses a device key and waits until the game has spent it and painted. */
    static void press(int key) {
        // Only UP to FIRE, -1 to -5, are game actions mapped to this device's codes; SOFT_LEFT and
        // BACK are sent as they are.
        if (key <= UP && key >= FIRE) {
            key = canvas.getKeyCode(key == UP ? Canvas.UP : key == DOWN ? Canvas.DOWN : key == LEFT ? Canvas.LEFT : key == RIGHT ? Canvas.RIGHT : Canvas.FIRE);
        }
        canvas.keyPressed(key);
        // The game sets keyCode back to 0 once it has handled the key; two frames then let it
        // paint.
        waitFor(() -> GameCanvas.keyCode == 0);
        frames(2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    static void frames(int n) {
        final int end = canvas.frameCount + n;
        waitFor(() -> canvas.frameCount >= end);
    }

    static void waitFor(BooleanSupplier condition) {
        // After 20 s the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** A field of the game's own objects that the code keeps private. */
    static Object get(Object target, String name) {
        try {
            // A Class target reads a static field; only fields declared on that exact class are
            // found.
            Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static int getInt(Object target, String name) {
        // Number covers byte, short and int fields.
        return ((Number) get(target, name)).intValue();
    }
}
