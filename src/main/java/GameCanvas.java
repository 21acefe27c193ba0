import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas. It runs the game loop, keeps the key of this frame as one bit in keyCode, and
 * hands update and render to the current screen.
 */
public class GameCanvas extends Canvas implements Runnable {

    static Font font;
    static int fontHeight;
    /** width of one full-width character */
    static int charWidth;
    /**
     * The key pressed this frame: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64
     * right soft key (back); number key n is 1 << (7 + n), then * and #.
     */
    static int keyCode;
    /** MenuScreen sets 0 to start the game; 1 while it plays, -1 on the menu */
    static int screenState = -1;
    /** the save slot to load, -1 for a new game */
    static int selectedIndex = -1;
    static boolean touchScreen;
    static boolean hasKeypad;
    static String helpUrl;
    GameMidlet midlet;
    int screenWidth;
    int screenHeight;
    int frameCount;
    /** the three save-slot labels */
    String[] optionLabels;
    /** the about page */
    String helpText;
    GameScreen screen;
    boolean running;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // This is set first so helpers that go through Engine.canvas work while the constructor
        // runs.
        Engine.canvas = this;
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        // This is the width of a CJK character, used as a full-width cell.
        charWidth = font.charWidth('\u4e00');
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        touchScreen = hasPointerEvents();
        hasKeypad = !touchScreen;
        helpUrl = midlet.getAppProperty("Help-URL");
        this.helpText = midlet.getAppProperty("MIDlet-Name") + "\n" + midlet.getAppProperty("MIDlet-Version") + "\n" + midlet.getAppProperty("MIDlet-Vendor");
        // Info-Count must be present and numeric, or parseInt throws.
        int count = Integer.parseInt(midlet.getAppProperty("Info-Count"));
        MenuScreen.urls = new String[count];
        MenuScreen.textFiles = new String[count];
        MenuScreen.imageNames = new String[count];
        for (int i = 0; i < count; ++i) {
            // Info-<n>: url|text resource|image resource
            String entry = midlet.getAppProperty("Info-" + (i + 1));
            // Each entry needs two '|'.
            int a = entry.indexOf('|');
            int b = entry.indexOf('|', a + 1);
            MenuScreen.urls[i] = entry.substring(0, a).trim();
            MenuScreen.textFiles[i] = readText(entry.substring(a + 1, b).trim());
            MenuScreen.imageNames[i] = entry.substring(b + 1).trim();
        }
        // The labels are read once at start. Chooser.choose updates them after a save.
        this.optionLabels = Chooser.readLabels();
        MenuScreen menu = MenuScreen.getInstance(this);
        menu.loadMenu();
        this.screen = menu;
        this.running = true;
    }

    /** Reads a UTF-8 resource into a String. */
    public String readText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            // read returns -1 at the end, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            // A missing resource gives an empty string.
            return "";
        }
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Each frame gets a 50 ms budget, about 20 frames a second. Sleeping at least 1 ms
            // lets other threads run even on a slow frame.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** One frame: the screen's update, then the key is spent. */
    synchronized void step() {
        ++this.frameCount;
        // The Engine is built on the loop thread. selectedIndex goes back to -1 so the next start
        // is a new game unless a slot is picked.
        if (screenState == 0) {
            screenState = 1;
            this.screen = new Engine(this, selectedIndex);
            selectedIndex = -1;
        }
        this.screen.update();
        // Only one key is kept per frame, and it is cleared whether or not it was used.
        keyCode = 0;
    }

    protected void paint(Graphics g) {
        this.screen.render(g);
    }

    protected synchronized void keyPressed(int key) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            // The number key codes run in order. Key 5 gives 1 << 12 = 4096.
            keyCode = 1 << (7 + key - KEY_NUM0);
        } else if (key == KEY_STAR) {
            keyCode = 1 << 17;
        } else if (key == KEY_POUND) {
            keyCode = 1 << 18;
        } else if (key == -6) {
            keyCode = 32;
        } else if (key == -7) {
            keyCode = 64;
        } else {
            // A key with none of these game actions leaves keyCode unchanged.
            switch (getGameAction(key)) {
                case UP:
                    keyCode = 1;
                    break;
                case DOWN:
                    keyCode = 2;
                    break;
                case LEFT:
                    keyCode = 4;
                    break;
                case RIGHT:
                    keyCode = 8;
                    break;
                case FIRE:
                    keyCode = 16;
                    break;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        this.screen.onPointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        this.screen.onPointerDragged(x, y);
    }

    /** Stops the music and frees memory before the host opens a URL. */
    public void releaseResources() {
        Engine.sound.playMusic((byte) -1, -1);
        System.gc();
    }

    public void exitGame() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }
}
