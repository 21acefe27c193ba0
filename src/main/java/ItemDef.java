/**
 * One item definition. stats: 0 hp, 1 mp, then 2 to 5 add to the player's stats 5 to 8.
 */
public class ItemDef {

    int typeId;
    int defId;
    String name;
    int price;
    /**
     * Above 1, Player.addItem adds new units to the bag's entry of this definition.
     */
    int stackSize;
    boolean forSale;
    int[] stats;
}
