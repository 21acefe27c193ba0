/*
 * Drives the main menu through key presses in one booted emulator and reads the menu's private
 * fields by reflection. Tests run in name order and share MenuScreen.instance, so each starts
 * where the last one left off. Most begin with idleOn, and the touch test puts the keypad flags
 * back when it ends. The exit test sorts last because afterwards nothing paints, and press() would
 * wait until it timed out.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The main menu's items; exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreenTest extends GameTestBase {

    static MenuScreen menu() {
        return MenuScreen.instance;
    }

    /** Skips the opening if it still plays, leaves any page and puts the cursor on item. */
    static void idleOn(int item) {
        // Phase 99 is the idle menu. Any other phase means the opening is still playing, and one
        // FIRE skips it, as test a shows.
        if (getInt(menu(), "phase") != 99) {
            press(FIRE);
        }
        // Seven DOWN presses go once round the seven wrapping items, so the cursor either reaches
        // item or the assert below fails.
        for (int i = 0; i < 7 && getInt(menu(), "menuIndex") != item; ++i) {
            press(DOWN);
        }
        assertEquals(item, getInt(menu(), "menuIndex"));
    }

    @Test
    public void a_openingPlaysThroughItsPhasesAndSelectSkipsIt() {
        List<Integer> seen = new ArrayList<>();
        // A phase is recorded only when it changes, not on every poll, so the list reads as the
        // order of phases.
        waitFor(() -> {
            int p = getInt(menu(), "phase");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != p) {
                seen.add(p);
            }
            return p == 99;
        });
        // Values sampled before the first 0 are dropped, so the check covers one full run of the
        // opening from its start.
        assertEquals("[0, 1, 2, 3, 4, 5, 99]", seen.subList(seen.indexOf(0), seen.size()).toString());
        menu().loadMenu();
        frames(3);
        assertEquals(0, getInt(menu(), "phase"));
        press(FIRE);
        assertEquals(99, getInt(menu(), "phase"));
    }

    @Test
    public void b_upAndDownWrapOverSevenItemsWithAKeypad() {
        idleOn(0);
        press(UP);
        assertEquals(6, getInt(menu(), "menuIndex"));
        press(DOWN);
        assertEquals(0, getInt(menu(), "menuIndex"));
    }

    @Test
    public void c_continueListsEmptySlotsAndAsksWhenOneIsPicked() {
        idleOn(1);
        press(FIRE);
        String[] options = (String[]) get(menu(), "options");
        assertArrayEquals(canvas.optionLabels, options);
        assertTrue(options[0].endsWith("Kh\u00f4ng"));
        // From slot 0, UP lands on 2, so the slot list wraps over three entries.
        press(UP);
        assertEquals(2, getInt(menu(), "cursor"));
        press(FIRE);
        assertTrue((Boolean) get(menu(), "confirmSave"));
        // BACK while the question is open keeps the slot page. FIRE then answers it, clearing
        // confirmSave and leaving screenState at -1.
        press(BACK);
        assertTrue((Boolean) get(menu(), "inSub"));
        press(FIRE);
        assertFalse((Boolean) get(menu(), "confirmSave"));
        assertEquals(-1, GameCanvas.screenState);
        press(BACK);
        assertFalse((Boolean) get(menu(), "inSub"));
    }

    @Test
    public void d_soundPageAppliesOnSelectAndNotOnBack() {
        idleOn(2);
        press(FIRE);
        press(RIGHT);
        press(DOWN);
        // Starting from 20, twelve steps would pass 100, yet volume stops there. The 70 reached
        // after three LEFT presses shows that each step is 10.
        press(RIGHT, 12);
        assertEquals(100, getInt(menu(), "volume"));
        press(LEFT, 3);
        // BACK leaves the page without applying anything, so music stays off at the old volume of
        // 20.
        press(BACK);
        assertFalse(Engine.musicEnabled);
        assertEquals(20, Constants.musicVolume);
        press(FIRE);
        // Reopening reads soundOn again from the applied state, while the slider keeps the 70 it
        // had before BACK, and the next FIRE applies that.
        assertFalse((Boolean) get(menu(), "soundOn"));
        press(UP);
        press(RIGHT);
        press(FIRE);
        assertTrue(Engine.musicEnabled);
        assertEquals(70, Constants.musicVolume);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertFalse(Engine.musicEnabled);
    }

    @Test
    public void e_helpAndAboutScrollTheirText() {
        idleOn(3);
        press(FIRE);
        String[] help = (String[]) get(menu(), "options");
        assertTrue(help[1].startsWith("Ph\u00edm"));
        // Forty presses run past the end of the text, and the cursor stops on a line inside the
        // list instead of wrapping.
        press(DOWN, 40);
        int last = getInt(menu(), "cursor");
        assertTrue(last > 0 && last < help.length);
        press(UP);
        assertEquals(last - 1, getInt(menu(), "cursor"));
        press(BACK);
        idleOn(4);
        press(FIRE);
        String about = String.join(" ", (String[]) get(menu(), "options"));
        assertEquals("Nhap Vai 1.0.0 Nhom Phat Trien", about);
        press(BACK);
    }

    @Test
    public void f_moreGamesOpensTheHelpUrl() {
        List<String> messages = new ArrayList<>();
        // MicroEmulator reports an opened URL to its message listeners, so the test watches them
        // for helpUrl.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(title + text));
        idleOn(6);
        press(FIRE);
        waitFor(() -> messages.toString().contains(GameCanvas.helpUrl));
        assertTrue(GameCanvas.helpUrl.startsWith("http://localhost"));
        // the page stays as it is while the host shows the URL; the menu starts anew
        menu().reset();
        menu().loadMenu();
    }

    @Test
    public void g_infoPageOnATouchDeviceScrollsAndOpensItsUrl() {
        GameCanvas.touchScreen = true;
        GameCanvas.hasKeypad = false;
        menu().loadMenu();
        idleOn(0);
        // In this layout UP from 0 wraps to 5, so the menu shows six items.
        press(UP);
        assertEquals(5, getInt(menu(), "menuIndex"));
        press(DOWN);
        // Here BACK opens the info page instead of leaving.
        press(BACK);
        assertTrue(menu().inInfo);
        assertFalse(menu().showExit);
        String url = (String) get(menu(), "url");
        assertTrue(url.startsWith("http://localhost"));
        int y = menu().introY;
        frames(3);
        // introY drops between frames, so the info text scrolls by itself.
        assertTrue(menu().introY < y);
        List<String> messages = new ArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(title + text));
        press(FIRE);
        waitFor(() -> messages.toString().contains(url));
        press(BACK);
        assertFalse(menu().inInfo);
        assertTrue(canvas.running);
        // The flags are restored and the menu reloaded so the exit test finds the seven-item
        // keypad layout.
        GameCanvas.touchScreen = false;
        GameCanvas.hasKeypad = true;
        menu().loadMenu();
    }

    @Test
    public void h_introTextRestartsOnlyAfterItsLastLinePassedTheHeader() {
        menu().introLines = new String[]{"a", "b", "c"};
        int step = GameCanvas.font.getHeight() + 3;
        // Three lines of step pixels put the text's bottom at introY + 3 * step. One scroll moves
        // it from 61 to 60 and it keeps going; the next would go below 60, so introY restarts at
        // the canvas height.
        menu().introY = 61 - 3 * step;
        menu().scrollIntro();
        assertEquals(60 - 3 * step, menu().introY);
        menu().scrollIntro();
        assertEquals(canvas.getHeight(), menu().introY);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        idleOn(5);
        // keyPressed is called directly rather than through press, because press waits for frames
        // that stop once the MIDlet ends.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitFor(() -> !canvas.running);
        int frame = canvas.frameCount;
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
        // No frame is painted in 200 ms, which shows that the loop itself stopped, not only the
        // running flag.
        assertEquals(frame, canvas.frameCount);
    }
}
