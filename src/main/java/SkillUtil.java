import javax.microedition.lcdui.Graphics;

/**
 * The skill tree of /option/skill.txt: nodes on a grid, each hanging from the node above it.
 */
public class SkillUtil {

    static final int CELL_W = 28;
    static final int CELL_H = 26;
    static SkillNode[] nodes;

    public static void load() {
        String[][] rows = Draw.readTable("/option/skill.txt");
        // Row 0 holds the count. Node i comes from row i + 1 and gets slot i, matching
        // player.skillItems.
        nodes = new SkillNode[Integer.parseInt(rows[0][0])];
        for (int i = 0; i < nodes.length; ++i) {
            // @skill=name|@row=r|@col=c|@id=skill id|@level=tier|@item=type or -1|@pos=x,y|@desc=text|
            String[] row = rows[i + 1];
            SkillNode node = new SkillNode();
            node.slot = i;
            node.name = row[0];
            node.row = Integer.parseInt(row[1]);
            node.col = Integer.parseInt(row[2]);
            node.skillId = Integer.parseInt(row[3]);
            node.level = Integer.parseInt(row[4]);
            node.requiredItem = Integer.parseInt(row[5]);
            node.pos = Draw.parseInts(row[6]);
            node.description = row[7];
            nodes[i] = node;
        }
    }

    public static SkillNode skillAt(int slot) {
        return nodes[slot];
    }

    /**
     * Linear scan, where the first match wins; null for an empty cell.
     */
    public static SkillNode skillAtGrid(int row, int col) {
        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].row == row && nodes[i].col == col) {
                return nodes[i];
            }
        }
        return null;
    }

    public static SkillNode skillAbove(SkillNode node) {
        return skillAtGrid(node.row - 1, node.col);
    }

    public static SkillNode skillBelow(SkillNode node) {
        return skillAtGrid(node.row + 1, node.col);
    }

    /** The pixel step on the grid from node from to node to. */
    public static int[] slotOffset(int from, int to) {
        // From col 1 row 0 to col 2 row 1 gives {28, 26}.
        return new int[]{(nodes[to].col - nodes[from].col) * CELL_W, (nodes[to].row - nodes[from].row) * CELL_H};
    }

    /** Whether the node can be learned now: it is on the first row, or the node it hangs from is learned. */
    public static boolean canUse(Player player, int slot) {
        SkillNode above = skillAbove(nodes[slot]);
        // Row 0 is always open. Below it, the node above must be learned, so a node under an empty
        // cell can never be learned.
        return nodes[slot].row == 0 || above != null && player.skillItems[above.slot] != null;
    }

    public static String describe(Player player, SkillNode node) {
        SkillItem learned = player.skillItems[node.slot];
        StringBuffer text = new StringBuffer("#").append(node.name).append("/ C\u1ea5p ");
        text.append(learned == null ? 0 : learned.level).append(". ").append(node.description);
        return text.toString();
    }

    /**
     * Draws the grid clipped to the box, the cursor's node with its top left at pos; learned nodes
     * are filled, the cursor's is framed.
     */
    public static void drawGrid(Player player, int cursor, Graphics g, int x, int y, int w, int h, int[] pos) {
        // Restored below to the whole screen, not to the clip that was in force before.
        g.setClip(x, y, w, h);
        SkillNode current = nodes[cursor];
        for (int i = 0; i < nodes.length; ++i) {
            // A node one column right of the cursor's lands at pos[0] + 28.
            int nx = pos[0] + (nodes[i].col - current.col) * CELL_W;
            int ny = pos[1] + (nodes[i].row - current.row) * CELL_H;
            if (skillAbove(nodes[i]) != null) {
                g.setColor(0xD1C0A5);
                // Runs from this box's top up to the bottom of the box above, which starts 26 px
                // higher and is 16 tall, so the line ends at ny - 10.
                g.drawLine(nx + 8, ny, nx + 8, ny - CELL_H + 16);
            }
            g.setColor(player.skillItems[i] != null ? 0x4E8FD4 : 0x222222);
            g.fillRect(nx, ny, 16, 16);
            g.setColor(0xFFFFFF);
            g.drawChar(nodes[i].name.charAt(0), nx + 4, ny + 2, 0);
            if (i == cursor) {
                g.setColor(0xB6FF00);
                // 2 px outside the 16 px box.
                g.drawRect(nx - 2, ny - 2, 19, 19);
            }
        }
        g.setClip(0, 0, Engine.canvas.screenWidth, Engine.canvas.screenHeight);
    }
}
