import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player. Stat slots: 0 strength, 1 vitality, 2 agility, 3 intellect (these take points),
 * 4 level, 5 attack, 6 defence, 7 accuracy, 8 dodge (these follow from the first four and the
 * equipment), 9 free points.
 */
public class Player {

    int gold;
    int curHp, maxHp, curMp, maxMp, curSp, maxSp;
    int bodyType;
    int hairStyle;
    /** committed attribute points of stats 0 to 3 */
    int[] attributes = {5, 5, 5, 5};
    /** points allocated to stats 0 to 3 and not yet committed */
    int[] pending = new int[4];
    int level = 1;
    int freePoints = 5;
    /** the bag, a Vector of Item */
    Vector storedItems;
    /** types 0 to 4 in their own slot, the rest in slot 5 */
    Item[] equipped = new Item[6];
    /** item type and definition bound to * and # */
    int[][] shortcuts = {{-1, -1}, {-1, -1}};
    int skillPoints = 3;
    /** one per skill node, null until learned */
    SkillItem[] skillItems;
    /** the skill nodes bound to keys 1, 3, 7 and 9 */
    int[] skillKeys = {-1, -1, -1, -1};
    /** 1 where task i + TaskData.baseId is active */
    int[] taskFlags;
    int currentTask;
    /** the levels of all learned skills, added up */
    int skillLevels;

    /**
     * TaskData and SkillUtil must be loaded first, as the sizes of two arrays below come from
     * them.
     */
    public Player() {
        this.gold = 500;
        this.storedItems = new Vector();
        addItem(new Item(0, 0));
        for (int i = 0; i < 5; ++i) {
            addItem(new Item(5, 0));
        }
        Item darts = new Item(6, 0);
        darts.count = 45;
        addItem(darts);
        addItem(new Item(7, 0));
        addItem(new Item(8, 0));
        this.skillItems = new SkillItem[SkillUtil.nodes.length];
        this.taskFlags = new int[TaskData.tasks.length - TaskData.baseId];
        // Flags 0 and 1 start active, and the current task is flag 0's, TaskData.baseId.
        this.taskFlags[0] = 1;
        this.taskFlags[1] = 1;
        this.currentTask = TaskData.baseId;
        // Must run before the halving below, as the maxima are 0 until then. With all attributes
        // at 5 and no skills: hp 75 of 150, mp 50 of 100, sp 75 of 75.
        refreshSkills();
        this.curHp = this.maxHp / 2;
        this.curMp = this.maxMp / 2;
        this.curSp = this.maxSp;
    }

    /** The value of a stat slot. */
    public int stat(int slot) {
        // Slots 5 to 8 are worked out on each call; 5 strength and no equipment give attack 5 * 2
        // = 10.
        switch (slot) {
            case 4:
                return this.level;
            case 5:
                return this.attributes[0] * 2 + equipmentStat(2);
            case 6:
                return this.attributes[1] * 2 + equipmentStat(3);
            case 7:
                return this.attributes[2] * 2 + equipmentStat(4);
            case 8:
                // Dodge takes agility and intellect once each, with no doubling.
                return this.attributes[2] + this.attributes[3] + equipmentStat(5);
            case 9:
                // What is left to allocate: 5 free with 2 pending shows 3.
                return this.freePoints - pendingPoints();
            default:
                // Slots 0 to 3 give committed points only; pending ones are drawn apart.
                return this.attributes[slot];
        }
    }

    /**
     * index is into ItemDef.stats, so 2 to 5 feed stat slots 5 to 8; empty slots add nothing.
     */
    int equipmentStat(int index) {
        int sum = 0;
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] != null) {
                sum += ItemData.statsOf(this.equipped[i])[index];
            }
        }
        return sum;
    }

    int pendingPoints() {
        return this.pending[0] + this.pending[1] + this.pending[2] + this.pending[3];
    }

    public void drawSlotNumber(Graphics g, Image font, int slot, int x, int y, int anchor) {
        Draw.drawText(g, font, x, y, String.valueOf(stat(slot)), anchor, false);
    }

    /** The pending points of stat slot 0 to 3, as "+n", when there are any. */
    public void drawAllocatedPoints(Graphics g, Image font, int slot, int x, int y) {
        if (this.pending[slot] > 0) {
            Draw.drawText(g, font, x, y, "+" + this.pending[slot], 0, false);
        }
    }

    /** Moves one free point into (+1) or out of (-1) the pending allocation of stat slot 0 to 3. */
    public void adjustStat(int slot, int delta) {
        // Raising needs a free point that is not yet pending, so slot 9 stays at 0 or above;
        // lowering only takes back this slot's own pending points.
        if (delta > 0 && pendingPoints() < this.freePoints || delta < 0 && this.pending[slot] > 0) {
            this.pending[slot] += delta;
        }
    }

    public boolean canSpend() {
        return pendingPoints() > 0;
    }

    /** Commits the pending points. */
    public void useSelected() {
        // Must come before the loop clears pending, or pendingPoints would read 0 and no free
        // points would be spent.
        this.freePoints -= pendingPoints();
        for (int i = 0; i < 4; ++i) {
            this.attributes[i] += this.pending[i];
            this.pending[i] = 0;
        }
        // The maxima follow the new attributes; current hp, mp and sp are left as they are.
        refreshSkills();
    }

    /** Gives the pending points back. */
    public void cancelSelected() {
        // freePoints is untouched, as pending points were never taken from it.
        this.pending = new int[4];
    }

    /** Recomputes what the attributes and the learned skills give: the maxima of hp, mp and sp. */
    public void refreshSkills() {
        this.skillLevels = 0;
        for (int i = 0; i < this.skillItems.length; ++i) {
            if (this.skillItems[i] != null) {
                this.skillLevels += this.skillItems[i].level;
            }
        }
        // Vitality 7 gives 100 + 70 = 170 hp. Mp gets 5 per learned skill level, so intellect 5
        // with levels 2 and 1 gives 50 + 50 + 15 = 115.
        this.maxHp = 100 + this.attributes[1] * 10;
        this.maxMp = 50 + this.attributes[3] * 10 + this.skillLevels * 5;
        this.maxSp = 50 + this.attributes[2] * 5;
    }

    /** Moves a bag item into its slot; what was there goes back to the bag. */
    public void equipItem(Item item) {
        // Types 5 and above share slot 5, so equipping one sends any other back to the bag.
        int slot = item.typeId < 5 ? item.typeId : 5;
        this.storedItems.removeElement(item);
        if (this.equipped[slot] != null) {
            // Through addItem, the displaced item may merge into a bag stack of its definition.
            addItem(this.equipped[slot]);
        }
        this.equipped[slot] = item;
    }

    /**
     * Matches by identity; an item that is in no slot changes nothing.
     */
    public void unequipItem(Item item) {
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] == item) {
                this.equipped[i] = null;
                addItem(item);
            }
        }
    }

    /** Spends one unit of a consumable: its stats 0 and 1 restore hp and mp. */
    public void useConsumable(Item item) {
        int[] stats = ItemData.statsOf(item);
        // Capped at the maxima; removeItem then takes one unit, or the whole entry if it is the
        // last.
        this.curHp = Math.min(this.maxHp, this.curHp + stats[0]);
        this.curMp = Math.min(this.maxMp, this.curMp + stats[1]);
        removeItem(item);
    }

    /** Orders the bag by type, then definition. */
    public void sortAll() {
        // Insertion sort. The break on equal type and definition keeps such entries in their
        // order, and j never exceeds i, so removing at i first leaves index j where it was.
        for (int i = 1; i < this.storedItems.size(); ++i) {
            Item item = (Item) this.storedItems.elementAt(i);
            int j = i;
            for (; j > 0; --j) {
                Item before = (Item) this.storedItems.elementAt(j - 1);
                if (before.typeId < item.typeId || before.typeId == item.typeId && before.defId <= item.defId) {
                    break;
                }
            }
            this.storedItems.removeElementAt(i);
            this.storedItems.insertElementAt(item, j);
        }
    }

    /** Puts the item in the bag, on the stack of the same definition where it stacks. */
    public void addItem(Item item) {
        // On a merge the caller's object is not stored; only the stored entry's count grows, with
        // no cap at stackSize.
        if (ItemData.getDef(item).stackSize > 1) {
            for (int i = 0; i < this.storedItems.size(); ++i) {
                Item stored = (Item) this.storedItems.elementAt(i);
                if (stored.typeId == item.typeId && stored.defId == item.defId) {
                    stored.count += item.count;
                    return;
                }
            }
        }
        this.storedItems.addElement(item);
    }

    /** Kind 0 leaves the bag whole; any other kind loses one unit. */
    public void removeItem(Item item) {
        // A kind 0 entry leaves whole, whatever its count; others lose one unit, and the last unit
        // removes the entry.
        if (ItemData.itemTypes[item.typeId].kind != 0 && item.count > 1) {
            --item.count;
        } else {
            this.storedItems.removeElement(item);
        }
    }

    /** The bag items whose type's kind is tab. */
    public Vector filterItems(int tab) {
        // A new Vector on each call, in bag order, holding the bag's own items.
        Vector items = new Vector();
        for (int i = 0; i < this.storedItems.size(); ++i) {
            Item item = (Item) this.storedItems.elementAt(i);
            if (ItemData.itemTypes[item.typeId].kind == tab) {
                items.addElement(item);
            }
        }
        return items;
    }
}
