import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item tables of /option/item.txt (types with their definitions, then the shops) and the
 * drawing of items.
 */
public class ItemData {

    static ItemType[] itemTypes;
    /** per shop, the item types of its tabs */
    static int[][] shopTabs;
    static String[] shopNames;
    static final String[] STAT_NAMES = {"HP", "MP", "T\u1ea5n c\u00f4ng", "Ph\u00f2ng th\u1ee7", "Ch\u00ednh x\u00e1c", "N\u00e9 tr\u00e1nh"};
    private static Image icons;
    private static Image numbers;

    public static void load() {
        String[][] rows = Draw.readTable("/option/item.txt");
        int r = 0;
        // The first row holds the type count. r walks the rows strictly in order, so one row too
        // many or too few shifts everything after it.
        itemTypes = new ItemType[Integer.parseInt(rows[r++][0])];
        for (int t = 0; t < itemTypes.length; ++t) {
            // @type=name|@kind=k|@defs=n| then n rows @item=name|@price=p|@stack=s|@sale=0/1|@stats=..|
            ItemType type = new ItemType();
            // The type row holds kind in field 1 and the definition count in field 2. r then moves
            // past it.
            type.kind = Integer.parseInt(rows[r][1]);
            type.defs = new ItemDef[Integer.parseInt(rows[r++][2])];
            for (int d = 0; d < type.defs.length; ++d, ++r) {
                ItemDef def = new ItemDef();
                def.typeId = t;
                def.defId = d;
                def.name = rows[r][0];
                def.price = Integer.parseInt(rows[r][1]);
                def.stackSize = Integer.parseInt(rows[r][2]);
                // Only "1" marks a definition as for sale.
                def.forSale = rows[r][3].equals("1");
                def.stats = Draw.parseInts(rows[r][4]);
                type.defs[d] = def;
            }
            itemTypes[t] = type;
        }
        // After the types come a shop-count row, then one row per shop with its name and tab list.
        shopNames = new String[Integer.parseInt(rows[r++][0])];
        shopTabs = new int[shopNames.length][];
        for (int s = 0; s < shopNames.length; ++s, ++r) {
            shopNames[s] = rows[r][0];
            shopTabs[s] = Draw.parseInts(rows[r][1]);
        }
    }

    public static ItemDef getDef(Item item) {
        // Item ids index the tables in file order, so saved items depend on that order staying the
        // same.
        return itemTypes[item.typeId].defs[item.defId];
    }

    /** A new one-count item of the definition. */
    public static Item toItem(ItemDef def) {
        return new Item(def.typeId, def.defId);
    }

    /** The item's stats; those of type 6 grow by the definition's for each full stack. */
    public static int[] statsOf(Item item) {
        ItemDef def = getDef(item);
        int[] stats = new int[def.stats.length];
        for (int i = 0; i < stats.length; ++i) {
            // stackSize must not be 0 for type 6. With stats 5, stack 10 and count 25 the result
            // is 5 * (1 + 2) = 15.
            stats[i] = item.typeId == 6 ? def.stats[i] * (1 + item.count / def.stackSize) : def.stats[i];
        }
        return stats;
    }

    /** The one-line text of the tooltip and the details message: name, then the stats it has. */
    public static String describe(Item item) {
        // The '#' and '/' markers make drawString highlight the name.
        StringBuffer text = new StringBuffer("#").append(getDef(item).name).append("/");
        int[] stats = statsOf(item);
        for (int i = 0; i < stats.length; ++i) {
            if (stats[i] != 0) {
                // Stat i is named by STAT_NAMES[i], so stats may hold at most six entries.
                // Negative values bring their own '-'.
                text.append(' ').append(STAT_NAMES[i]).append(stats[i] > 0 ? "+" : "").append(stats[i]);
            }
        }
        return text.toString();
    }

    /** Draws the item's 16 x 16 icon, and its count when asked and above one. */
    public static void drawItem(Item item, Graphics g, int x, int y, boolean showCount) {
        // Both images load on first use and are kept until unload.
        icons = Draw.loadImage(icons, "/ui/items.png");
        numbers = Draw.loadImage(numbers, "/ui/num.png");
        // The icon is chosen by type, so all definitions of a type share one icon.
        Draw.drawCell(g, icons, x, y, 16, 16, item.typeId);
        if (showCount && item.count > 1) {
            // The count is right-anchored at the icon's right edge and aligned with its bottom.
            Draw.drawText(g, numbers, x + 16, y + 16 - numbers.getHeight(), String.valueOf(item.count), 1, false);
        }
    }

    /** Frees what drawing loaded; the tables stay. */
    public static void unload() {
        // The next drawItem loads them again.
        icons = null;
        numbers = null;
    }
}
