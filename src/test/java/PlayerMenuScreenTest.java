/*
 * Opens the player menu from the play screen of one new game and checks each page through key
 * presses and private fields read by reflection. All tests share that game and its player and run
 * in name order, so each builds on the state the earlier ones left. Test f saves and reloads, and
 * the loaded player still has the strength, potion count and skill level set by tests b, c and d.
 * openPage and closeMenu bracket each page so every test starts and ends on the play screen.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The player menu's pages, each from the play screen; the options' return to the main menu runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMenuScreenTest extends GameTestBase {

    static Engine game;

    @BeforeClass
    public static void start() {
        game = newGame();
    }

    static PlayerMenuScreen menu() {
        return game.playerMenu;
    }

    /** Opens the player menu and the hub's page. */
    static void openPage(int page) {
        press(SOFT_LEFT);
        assertTrue(game.menuOpen);
        // Each RIGHT press moves one item from the hub's first, so page is both the number of
        // presses and the state that opens.
        press(RIGHT, page);
        press(FIRE);
        assertEquals(page, getInt(menu(), "state"));
    }

    /** Back to the hub, then back out of the menu once its closing animation played. */
    static void closeMenu() {
        // A page can be several levels deep. Up to four BACK presses climb to the hub, state -1.
        for (int i = 0; i < 4 && getInt(menu(), "state") != -1; ++i) {
            press(BACK);
        }
        // This BACK starts the closing animation, and menuOpen clears only after the animation has
        // played.
        press(BACK);
        waitFor(() -> !game.menuOpen);
    }

    @Test
    public void a_hubPicksAPageAndBackClosesIt() {
        press(SOFT_LEFT);
        assertTrue(game.menuOpen);
        // The menu opens at intro phase 6 and waits until the phase runs down to 0 before taking
        // keys. Phase 7, checked below, is the closing animation.
        assertEquals(6, menu().introPhase);
        waitFor(() -> menu().introPhase == 0);
        press(UP);
        // UP wraps from the first of five pages to the last, 4.
        assertEquals(4, getInt(menu(), "menuIndex"));
        press(DOWN);
        press(RIGHT);
        assertEquals(1, getInt(menu(), "menuIndex"));
        press(FIRE);
        assertEquals(1, getInt(menu(), "state"));
        press(BACK);
        assertEquals(-1, getInt(menu(), "state"));
        press(BACK);
        assertEquals(7, menu().introPhase);
        waitFor(() -> !game.menuOpen);
        assertSame(game, canvas.screen);
    }

    @Test
    public void b_statsTakeFreePointsOnlyWhenCommitted() {
        Player p = game.player;
        openPage(0);
        press(RIGHT, 2);
        // Two RIGHT presses only pend points into strength. Nothing changes until they are
        // committed.
        assertEquals(2, p.pending[0]);
        press(FIRE);
        assertEquals(1, getInt(menu(), "subState"));
        press(LEFT);
        press(FIRE);
        // LEFT chose the committing answer, giving 5 + 2 = 7 strength and leaving 5 - 2 = 3 free
        // points.
        assertEquals(7, p.stat(0));
        assertEquals(3, p.stat(9));
        press(DOWN);
        press(RIGHT);
        press(BACK);
        // BACK with a point pending asks the same question. FIRE on its default answer gives the
        // point back, so vitality stays 5.
        assertEquals(1, getInt(menu(), "subState"));
        press(FIRE);
        assertEquals(5, p.stat(1));
        assertEquals(3, p.stat(9));
        assertFalse(p.canSpend());
        closeMenu();
    }

    @Test
    public void c_bagEquipsUsesBindsAndShowsDetails() {
        Player p = game.player;
        openPage(1);
        press(RIGHT, 2);
        press(DOWN);
        // The sword is the starting Item(0, 0), the first item the Player constructor puts in the
        // bag.
        Item sword = find(p, 0, 0);
        assertEquals(ItemData.describe(sword), game.statusText);
        press(FIRE);
        assertArrayEquals(new String[]{"Trang b\u1ecb", "S\u1eafp x\u1ebfp", "Chi ti\u1ebft"}, (String[]) get(menu(), "menuOptions"));
        press(FIRE);
        assertSame(sword, p.equipped[0]);
        // With the sword worn, UP and FIRE reach the option that takes it off and puts it back in
        // the bag.
        press(UP);
        press(FIRE);
        press(FIRE);
        assertNull(p.equipped[0]);
        assertSame(sword, find(p, 0, 0));
        press(BACK);
        press(BACK);
        // consumables: use one, bind to #, details
        press(FIRE);
        press(RIGHT);
        press(DOWN);
        // The five starting potions form one stack because addItem merged them, so using one
        // leaves 4 instead of removing an entry.
        Item potions = find(p, 5, 0);
        int hp = p.curHp;
        press(FIRE);
        press(FIRE);
        assertEquals(4, potions.count);
        // Vitality 5 gives maxHp 150 and a starting hp of 75, so the potion's +50 brings it to
        // 125, under the cap, and shows in full.
        assertEquals(hp + 50, p.curHp);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new String[]{"Ph\u00edm*", "Ph\u00edm#"}, (String[]) get(menu(), "menuOptions"));
        press(DOWN);
        press(FIRE);
        // The second option binds the potion to #, stored as type and definition in shortcuts[1].
        assertArrayEquals(new int[]{5, 0}, p.shortcuts[1]);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(ItemData.describe(potions), game.message);
        press(FIRE);
        assertNull(game.message);
        closeMenu();
    }

    /** Moves the grid cursor and waits until the grid has slid there. */
    static void slide(int key) {
        // The grid slides between nodes over several frames. The move is over once currentPos
        // equals targetPos.
        press(key);
        waitFor(() -> {
            int[] a = (int[]) get(menu(), "targetPos");
            int[] b = (int[]) get(menu(), "currentPos");
            return a[0] == b[0] && a[1] == b[1];
        });
    }

    @Test
    public void d_skillsAreLearnedRaisedAndBoundForPoints() {
        Player p = game.player;
        openPage(2);
        slide(RIGHT);
        slide(LEFT);
        assertEquals(0, getInt(menu(), "cursor"));
        press(FIRE);
        assertArrayEquals(new String[]{"C\u1ed9ng", "Mua point"}, (String[]) get(menu(), "menuOptions"));
        press(FIRE);
        assertEquals(1, p.skillItems[0].level);
        // Learning node 0 uses one of the three starting skill points.
        assertEquals(2, p.skillPoints);
        assertEquals("\u300aCh\u00e9m m\u1ea1nh\u300bTu luy\u1ec7n th\u00e0nh c\u00f4ng", game.message);
        press(FIRE);
        slide(RIGHT);
        slide(RIGHT);
        assertEquals(2, getInt(menu(), "cursor"));
        press(FIRE);
        press(FIRE);
        assertEquals(1, p.skillPoints);
        press(FIRE);
        slide(LEFT);
        slide(LEFT);
        // Back on node 0, the same option raises it to level 2 with the last point.
        press(FIRE);
        press(FIRE);
        assertEquals(2, p.skillItems[0].level);
        assertEquals(0, p.skillPoints);
        // on the bar the raised skill keeps its place; the item skill stays unplaced
        assertArrayEquals(new int[]{4, 0}, (int[]) game.skillBar.places.elementAt(game.skillBar.skills.indexOf(p.skillItems[0])));
        assertNull(game.skillBar.places.elementAt(game.skillBar.skills.indexOf(p.skillItems[2])));
        press(FIRE);
        slide(RIGHT);
        slide(RIGHT);
        press(FIRE);
        // Node 2 offers a shortcut option that node 0 did not.
        assertArrayEquals(new String[]{"C\u1ed9ng", "Ph\u00edm t\u1eaft", "Mua point"}, (String[]) get(menu(), "menuOptions"));
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // The second key offered binds node 2 to skillKeys[1], which is key 3 in Player's order of
        // 1, 3, 7 and 9.
        assertEquals(2, p.skillKeys[1]);
        assertEquals(0, getInt(menu(), "subState"));
        press(FIRE);
        press(FIRE);
        assertEquals("Kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng \u0111i\u1ec3m", game.message);
        // With no points left, adding only shows a message, and the level stays at 1.
        assertEquals(1, p.skillItems[2].level);
        press(FIRE);
        press(FIRE);
        press(UP);
        // UP wraps to the last option, buying a point, and skillPoints is still 0 afterwards.
        press(FIRE);
        assertEquals(0, p.skillPoints);
        closeMenu();
    }

    @Test
    public void e_tasksShowTheirIntroWithKillProgress() {
        openPage(3);
        press(FIRE);
        // The first task's intro is shown with its kill progress appended.
        assertEquals(canvas.readText("/option/taskintro/0.txt") + "\u0110\u00e3 gi\u1ebft #2/ Ch\u1ec9 c\u00f3", game.message);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(canvas.readText("/option/taskintro/1.txt"), game.message);
        press(FIRE);
        int current = game.player.currentTask;
        // With currentTask at -1, picking a task shows the not-yet-taken message. The value is
        // restored afterwards so the save in test f is not affected.
        game.player.currentTask = -1;
        press(UP, 2);
        press(FIRE);
        assertEquals("Ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5", game.message);
        game.player.currentTask = current;
        press(FIRE);
        closeMenu();
    }

    @Test
    public void f_optionsSaveOnlyWhenPaidAndReturnToTheMainMenu() {
        openPage(4);
        press(DOWN, 3);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // On the fourth entry, RIGHT turns music on, and applying moves the cursor back to 0.
        assertTrue(Engine.musicEnabled);
        assertEquals(0, getInt(menu(), "cursor"));
        press(DOWN, 3);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertFalse(Engine.musicEnabled);
        press(DOWN);
        press(FIRE);
        String label = canvas.optionLabels[0];
        press(FIRE);
        // Without payment the save does nothing: neither the shown label nor the stored labels
        // change.
        assertEquals(label, canvas.optionLabels[0]);
        assertTrue(Chooser.readLabels()[0].endsWith("Kh\u00f4ng"));
        // The static flag stands for payment and is reset in finally, so a failed save cannot
        // leave it set for the tests that follow.
        Network.paid = true;
        try {
            press(FIRE);
        } finally {
            Network.paid = false;
        }
        assertFalse(canvas.optionLabels[0].endsWith("Kh\u00f4ng"));
        String[] shown = (String[]) get(menu(), "taskNames");
        assertEquals(canvas.optionLabels[0], shown[0]);
        press(BACK);
        press(DOWN, 4);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // Five entries below the first is the return to the main menu, confirmed with RIGHT and
        // FIRE.
        waitFor(() -> canvas.screen instanceof MenuScreen);
        // Continue on the saved slot gives the saved state back
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor(() -> canvas.screen instanceof Engine);
        Engine loaded = (Engine) canvas.screen;
        // A new Engine is built from the save, so matching values here come from the stored data
        // and not from the running game.
        assertNotSame(game, loaded);
        assertEquals(game.player.gold, loaded.player.gold);
        assertEquals(7, loaded.player.stat(0));
        assertEquals(4, find(loaded.player, 5, 0).count);
        assertEquals(2, loaded.player.skillItems[0].level);
    }
}
