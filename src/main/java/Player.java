import java.util.Vector;

/**
 * The player: gold and the bag.
 */
public class Player {

    int gold;
    /** the bag, a Vector of Item */
    Vector storedItems;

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
    }

    /** Puts the item in the bag, on the stack of the same definition where it stacks. */
    public void addItem(Item item) {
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
        if (ItemData.itemTypes[item.typeId].kind != 0 && item.count > 1) {
            --item.count;
        } else {
            this.storedItems.removeElement(item);
        }
    }

    /** The bag items whose type's kind is tab. */
    public Vector filterItems(int tab) {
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
