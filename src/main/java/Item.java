/**
 * One item stack in the bag or an equipment slot.
 */
public class Item {

    int typeId;
    int defId;
    int count;

    public Item(int typeId, int defId) {
        this.typeId = typeId;
        this.defId = defId;
        // A new item is a stack of one. Callers set any other count.
        this.count = 1;
    }
}
