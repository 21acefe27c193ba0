/*
 * Starts the game from the menu: the intro text scrolls up, with introY falling over three frames.
 * BACK skips it, starting an Engine in screen state 1 with four NPCs loaded.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartGameTest extends GameTestBase {

    @Test
    public void startShowsTheIntroAndBackStartsANewGameWithTheNpcs() {
        press(FIRE);
        press(FIRE);
        MenuScreen menu = MenuScreen.instance;
        assertTrue(menu.introLines.length > 1);
        int y = menu.introY;
        frames(3);
        assertTrue(menu.introY < y);
        press(BACK);
        waitFor(() -> canvas.screen instanceof Engine);
        assertEquals(1, GameCanvas.screenState);
        assertEquals(4, NpcLoader.npcs.length);
        assertEquals("D\u01b0\u1ee3c s\u01b0", NpcLoader.npcs[1].name);
        assertEquals("/npc/head3.png", NpcLoader.npcs[3].headImage);
        assertEquals(3, NpcLoader.npcs[3].aniId);
    }
}
