/*
 * Drives the shop panel with key presses. It checks buying, a failed purchase, a stacking potion,
 * selling, a quest item that only shows details, and closing. The tests run in name order: only
 * the first makes a new game, and the others reuse the Engine it leaves on the canvas. The sell
 * price test sets the panel's private item list by reflection instead of using keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopPanelTest extends GameTestBase {

    /** Moves the buy question's answer to 1, yes, and confirms. */
    static void answerYes(Engine game) {
        // Loops until the answer reaches 1; this needs RIGHT to reach index 1 eventually.
        while (getInt(game.activePanel, "selectedIndex") != 1) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void a_buySellAndClose() {
        Engine game = newGame();
        // buy: the weapon shop, armour tab, second item
        press(FIRE);
        assertNotNull(game.activePanel);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        // No description is shown yet before the list is entered.
        assertTrue(game.statusText == null);
        press(FIRE);
        answerYes(game);
        // The item bought is type 1, definition 1.
        assertEquals(250, game.player.gold);
        assertNotNull(find(game.player, 1, 1));
        assertEquals("Mua #\u00c1o da/ Th\u00e0nh c\u00f4ng", game.message);
        press(FIRE);
        assertNull(game.message);
        // too little gold for the third
        int size = game.player.storedItems.size();
        press(DOWN, 2);
        press(FIRE);
        answerYes(game);
        // Not enough gold: the gold and the bag stay as they were.
        assertTrue(game.statusText.endsWith("/ Th\u1ea5t b\u1ea1i"));
        assertEquals(250, game.player.gold);
        assertEquals(size, game.player.storedItems.size());
        press(BACK);
        press(BACK);
        assertNull(game.activePanel);
        // the potion shop has one tab and opens on its list; a potion stacks
        press(DOWN);
        press(FIRE);
        press(FIRE);
        answerYes(game);
        // The potion joins the existing stack, going from 5 to 6 with the bag size unchanged, and
        // costs 20 gold.
        assertEquals(6, find(game.player, 5, 0).count);
        assertEquals(size, game.player.storedItems.size());
        assertEquals(230, game.player.gold);
        press(FIRE);
        press(BACK, 2);
        assertNull(game.activePanel);

        // sell to the merchant: the whole kind-0 stack goes for its full stacks
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(ItemData.describe(find(game.player, 6, 0)), game.statusText);
        press(FIRE);
        assertArrayEquals(new String[]{"B\u00e1n", "Chi ti\u1ebft"}, (String[]) get(game.activePanel, "actionLabels"));
        press(FIRE);
        press(LEFT);
        press(FIRE);
        // The whole stack sells for 2 gold and leaves the bag.
        assertEquals(232, game.player.gold);
        assertNull(find(game.player, 6, 0));
        assertEquals("Nh\u1eadn2V\u00e0ng", game.message);
        press(FIRE);
        // the tab is empty now: fire stays at tab selection
        assertEquals(0, getInt(game.activePanel, "level"));
        press(FIRE);
        assertEquals(0, getInt(game.activePanel, "level"));
        // one potion of the stack
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Selling one potion from the stack gives 2 gold, 232 to 234, and leaves 5.
        assertEquals(5, find(game.player, 5, 0).count);
        assertEquals(234, game.player.gold);
        press(FIRE);
        press(BACK);
        // a quest item offers only its details
        press(RIGHT, 2);
        press(FIRE);
        press(FIRE);
        assertArrayEquals(new String[]{"Chi ti\u1ebft"}, (String[]) get(game.activePanel, "actionLabels"));
        press(FIRE);
        assertEquals(ItemData.describe(find(game.player, 7, 0)), game.message);
        press(FIRE);
        press(BACK, 2);
        // back from the first level closes the panel
        assertEquals(0, getInt(game.activePanel, "level"));
        press(BACK);
        assertNull(game.activePanel);
        // Closing the panel releases the item icons and returns the screen to the game.
        assertNull(get(ItemData.class, "icons"));
        assertSame(game, canvas.screen);
    }

    @Test
    public void c_anotherTabStartsAtItsFirstItem() {
        // Reuses the game left on the canvas by the earlier tests.
        Engine game = (Engine) canvas.screen;
        game.player.addItem(new Item(2, 0));
        game.player.addItem(new Item(3, 0));
        game.npcIndex = 2;
        press(FIRE);
        press(RIGHT, 2);
        press(FIRE);
        press(RIGHT, 2);
        // The item index is kept while moving within a tab.
        assertEquals(2, getInt(game.activePanel, "savedItemIndex"));
        press(BACK);
        press(LEFT);
        press(FIRE);
        // Going to another tab resets the index to 0 and shows its first item, the potion stack.
        assertEquals(0, getInt(game.activePanel, "selectedIndex"));
        assertEquals(ItemData.describe(find(game.player, 5, 0)), game.statusText);
        press(BACK, 2);
        assertNull(game.activePanel);
    }

    @Test
    public void d_aShopTabWithTwoItemsForSalePaints() {
        Engine game = (Engine) canvas.screen;
        // This static flag is shared with every test, so the finally block restores it.
        ItemData.itemTypes[0].defs[2].forSale = false;
        try {
            game.npcIndex = 0;
            press(FIRE);
            // Rendering must not throw for a tab with two items for sale.
            game.render(Image.createImage(240, 320).getGraphics());
            press(BACK);
            assertNull(game.activePanel);
        } finally {
            ItemData.itemTypes[0].defs[2].forSale = true;
        }
    }

    @Test
    public void b_sellPriceCountsOnlyFullStacksOfKindZero() {
        Engine game = (Engine) canvas.screen;
        ShopPanel panel = new ShopPanel(game, -1);
        Item darts = new Item(6, 0);
        darts.count = 19;
        Vector items = new Vector();
        items.addElement(darts);
        items.addElement(new Item(1, 2));
        try {
            // The panel's item list is private, so it is set by reflection.
            java.lang.reflect.Field f = ShopPanel.class.getDeclaredField("items");
            f.setAccessible(true);
            f.set(panel, items);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Only full stacks of kind 0 count: 19 darts sell for 0, 40 for 2. Item (1,2) sells for
        // 70.
        assertEquals(0, panel.getSellPrice(0));
        darts.count = 40;
        assertEquals(2, panel.getSellPrice(0));
        assertEquals(70, panel.getSellPrice(1));
    }
}
