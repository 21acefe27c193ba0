/*
 * Checks the player model's rules: stat allocation against free points, equipping and unequipping,
 * consumables, bag sorting, the skill grid, and saving and loading a slot. Most tests build their
 * own Player, so they start from the new-player state. The save test instead changes the shared
 * engine's player, saves it to slot 1 and reads it back through a second Engine.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the player menu rests on, through the game's own player, skills and save slots. */
public class PlayerModelTest extends GameTestBase {

    /**
     * Made once before all tests; the skill test passes it to SkillItem and the save test changes
     * its player.
     */
    static Engine game;

    @BeforeClass
    public static void start() {
        game = newGame();
    }

    @Test
    public void allocationStaysWithinFreePointsAndCommittedValues() {
        Player p = new Player();
        // Lowering a stat below its committed value is refused, so stat 0 stays at 5 and nothing
        // is pending.
        p.adjustStat(0, -1);
        assertEquals(5, p.stat(0));
        assertFalse(p.canSpend());
        // Seven raises against 5 free points: stat 9 falls to 0, so only five take effect.
        for (int i = 0; i < 7; ++i) {
            p.adjustStat(0, 1);
        }
        assertEquals(0, p.stat(9));
        assertTrue(p.canSpend());
        p.adjustStat(0, -1);
        // Cancelling drops every pending change, so the free points return to 5.
        p.cancelSelected();
        assertEquals(5, p.stat(9));
        assertFalse(p.canSpend());
        p.adjustStat(1, 1);
        p.adjustStat(1, 1);
        int maxHp = p.maxHp;
        // Two pending points go to stat 1 and are committed: stat 1 goes from 5 to 7, free points
        // from 5 to 3, and maxHp rises by 10 per point.
        p.useSelected();
        assertEquals(7, p.stat(1));
        assertEquals(3, p.stat(9));
        assertEquals(maxHp + 20, p.maxHp);
        // Once committed, a point can't be taken back.
        p.adjustStat(1, -1);
        assertEquals(7, p.stat(1));
    }

    @Test
    public void equippingSwapsWithTheSlotAndUnequippingReturnsToTheBag() {
        Player p = new Player();
        // The first kind-2 item goes to equipment slot 0 and adds 5 to stat 5.
        Item sword = (Item) p.filterItems(2).elementAt(0);
        int attack = p.stat(5);
        p.equipItem(sword);
        assertSame(sword, p.equipped[0]);
        assertEquals(attack + 5, p.stat(5));
        Item iron = new Item(0, 1);
        p.addItem(iron);
        // Equipping into a full slot swaps: the old item goes back to the bag and the new one
        // leaves it.
        p.equipItem(iron);
        assertSame(iron, p.equipped[0]);
        assertTrue(p.storedItems.contains(sword));
        assertFalse(p.storedItems.contains(iron));
        Item darts = (Item) p.filterItems(0).elementAt(0);
        p.equipItem(darts);
        assertSame(darts, p.equipped[5]);
        // Unequipping clears the slot and puts the item back in the bag.
        p.unequipItem(iron);
        assertNull(p.equipped[0]);
        assertTrue(p.storedItems.contains(iron));
    }

    @Test
    public void aConsumableRestoresAndItsLastUnitLeavesTheBag() {
        Player p = new Player();
        Item potions = (Item) p.filterItems(1).elementAt(0);
        potions.count = 2;
        int hp = p.curHp;
        // Each use restores 50 hp and takes one unit from the stack.
        p.useConsumable(potions);
        assertEquals(hp + 50, p.curHp);
        assertEquals(1, potions.count);
        // 10 below max, so the second use is capped at maxHp, and the last unit leaves the bag.
        p.curHp = p.maxHp - 10;
        p.useConsumable(potions);
        assertEquals(p.maxHp, p.curHp);
        assertFalse(p.storedItems.contains(potions));
    }

    @Test
    public void sortingOrdersTheBagByTypeThenDefinition() {
        Player p = new Player();
        p.addItem(new Item(1, 2));
        p.addItem(new Item(0, 3));
        p.sortAll();
        int[] order = new int[p.storedItems.size()];
        for (int i = 0; i < order.length; ++i) {
            Item item = (Item) p.storedItems.elementAt(i);
            // This key orders by type, then definition, only while defId stays below 10.
            order[i] = item.typeId * 10 + item.defId;
        }
        // The two added items, 12 and 3, sort among the five a new player starts with.
        assertArrayEquals(new int[]{0, 3, 12, 50, 60, 70, 80}, order);
    }

    @Test
    public void gridNeighboursAndWhatCanBeLearned() {
        SkillNode first = SkillUtil.skillAt(0);
        // Slot 0's neighbour below is slot 3, a grid three wide.
        SkillNode below = SkillUtil.skillBelow(first);
        assertEquals(3, below.slot);
        assertSame(first, SkillUtil.skillAbove(below));
        assertNull(SkillUtil.skillAbove(first));
        assertNull(SkillUtil.skillAtGrid(2, 1));
        assertSame(SkillUtil.skillAt(1), SkillUtil.skillAtGrid(0, 1));
        // Slot 5 is column 2 of row 1 in that grid.
        assertArrayEquals(new int[]{SkillUtil.CELL_W * 2, SkillUtil.CELL_H}, SkillUtil.slotOffset(0, 5));
        Player p = new Player();
        // A new player can use skill 2 but not 3. Once skill 0 is learned, 3 opens, but 6 still
        // doesn't.
        assertTrue(SkillUtil.canUse(p, 2));
        assertFalse(SkillUtil.canUse(p, 3));
        p.skillItems[0] = new SkillItem(game, 0, 0, 1);
        assertTrue(SkillUtil.canUse(p, 3));
        assertFalse(SkillUtil.canUse(p, 6));
    }

    @Test
    public void saveThenLoadGivesBackTheSameState() {
        Player p = game.player;
        p.gold = 1234;
        p.equipItem(find(p, 0, 0));
        p.removeItem(find(p, 5, 0));
        p.adjustStat(2, 1);
        p.useSelected();
        p.shortcuts[1] = new int[]{5, 0};
        p.skillItems[1] = new SkillItem(game, 1, 1, 3);
        p.skillKeys[2] = 1;
        p.taskFlags[2] = 1;
        p.currentTask = 2;
        game.killCounts[1][1] = 4;
        p.refreshSkills();
        // Saves to slot 1. That label then matches the stored labels and loses the ending slot 0
        // still shows.
        new Chooser(game, canvas).choose(1);
        assertEquals(canvas.optionLabels[1], Chooser.readLabels()[1]);
        assertFalse(canvas.optionLabels[1].endsWith("Kh\u00f4ng"));
        assertTrue(Chooser.readLabels()[0].endsWith("Kh\u00f4ng"));

        // A new Engine given slot 1 loads that save.
        Player q = new Engine(canvas, 1).player;
        assertEquals(1234, q.gold);
        assertEquals(0, q.equipped[0].typeId);
        // Started at 5 potions; one was removed before the save.
        assertEquals(4, find(q, 5, 0).count);
        assertEquals(p.storedItems.size(), q.storedItems.size());
        assertEquals(6, q.stat(2));
        // One of the 5 free points was spent on stat 2, leaving 4.
        assertEquals(4, q.stat(9));
        assertArrayEquals(new int[]{5, 0}, q.shortcuts[1]);
        assertEquals(3, q.skillItems[1].level);
        assertNull(q.skillItems[0]);
        assertEquals(1, q.skillKeys[2]);
        assertArrayEquals(p.taskFlags, q.taskFlags);
        assertEquals(2, q.currentTask);
        assertEquals(p.maxMp, q.maxMp);
    }

}
