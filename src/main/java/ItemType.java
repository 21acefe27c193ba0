/**
 * A type of items. Kind 0 and 2 can be equipped (0 sells by full stacks), 1 is consumable, 3 is a
 * quest item, 4 anything else.
 */
public class ItemType {

    /**
     * Player.filterItems matches a bag tab against this, and removeItem drops kind 0 entries
     * whole.
     */
    int kind;
    ItemDef[] defs;
}
