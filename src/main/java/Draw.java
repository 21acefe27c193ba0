import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens.
 */
public class Draw {

    /** the glyphs of the bitmap number font, one cell each, left to right */
    static final String NUMBER_GLYPHS = "0123456789/+-";
    /**
     * One Random serves every caller.
     */
    private static final Random random = new Random();

    /** Returns old when it is loaded already, else the image at path (null when missing). */
    public static Image loadImage(Image old, String path) {
        if (old != null) {
            return old;
        }
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Draws cell index of an image cut into w x h cells, counted left to right, then top to
     * bottom.
     */
    public static void drawCell(Graphics g, Image img, int x, int y, int w, int h, int index) {
        // With an image 64 wide and 16 x 16 cells there are 4 columns, so cell 5 is read from (16,
        // 16).
        int cols = img.getWidth() / w;
        g.drawRegion(img, index % cols * w, index / cols * h, w, h, 0, x, y, 0);
    }

    /** A framed panel; filled paints the inside, style picks its colours. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
        if (filled) {
            // Style 3 uses the light colours, and any other style the dark ones.
            g.setColor(style == 3 ? 0xF5E2C1 : 0x493C33);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0);
        // drawRect covers w + 1 pixels, so w - 1 keeps the frame inside w. The inner frame is
        // inset by one pixel.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(style == 3 ? 0xD1C0A5 : 0x645247);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Text in a bitmap number font: one cell per glyph of NUMBER_GLYPHS. Anchor 0 puts x at the
     * left end, 1 at the right end; spaced leaves a pixel between glyphs.
     */
    public static void drawText(Graphics g, Image fontImage, int x, int y, String text, int anchor, boolean spaced) {
        // The font image holds 13 equal cells. An image 130 wide gives glyphs 10 wide.
        int w = fontImage.getWidth() / NUMBER_GLYPHS.length();
        int step = spaced ? w + 1 : w;
        if (anchor == 1) {
            // Right anchor: three spaced glyphs 10 wide step 11 each, so x moves left by 33.
            x -= text.length() * step;
        }
        for (int i = 0; i < text.length(); ++i) {
            int glyph = NUMBER_GLYPHS.indexOf(text.charAt(i));
            // A character that is not in NUMBER_GLYPHS leaves a blank cell.
            if (glyph >= 0) {
                g.drawRegion(fontImage, glyph * w, 0, w, fontImage.getHeight(), 0, x + i * step, y, 0);
            }
        }
    }

    /**
     * System-font text where '#' starts and '/' ends a highlighted part.
     */
    public static void drawString(GameCanvas canvas, Graphics g, String text, int x, int y, int anchor) {
        // The marker characters are not drawn and take no width. The starting colour is restored
        // at the end.
        int color = g.getColor();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '#') {
                g.setColor(0xFF0000);
            } else if (c == '/') {
                g.setColor(color);
            } else {
                g.drawChar(c, x, y, anchor);
                x += GameCanvas.font.charWidth(c);
            }
        }
        g.setColor(color);
    }

    /**
     * A list of lines in a box. With highlight the cursor row is marked and kept in view; without
     * it the cursor is the top line. Returns the cursor after it was kept in range.
     */
    public static int drawTextScroll(GameCanvas canvas, Graphics g, String[] lines, int cursor, int x, int y, int w, int h, boolean highlight) {
        int lineH = GameCanvas.fontHeight + 2;
        int rows = h / lineH;
        // With highlight the cursor may reach the last line. Without it, the top line stops at the
        // last full screen. 10 lines in 4 rows gives 6.
        int max = highlight ? lines.length - 1 : lines.length - rows;
        if (cursor > max) {
            cursor = max;
        }
        // This check runs after the max check, so a list shorter than the box, or empty, gives 0.
        if (cursor < 0) {
            cursor = 0;
        }
        int top = cursor;
        if (highlight) {
            // the highlighted row stays in view, on the last row once it is past the first screen
            top = cursor >= rows ? cursor - rows + 1 : 0;
        }
        int color = g.getColor();
        for (int i = 0; i < rows && top + i < lines.length; ++i) {
            if (highlight && top + i == cursor) {
                g.setColor(0xFF8A00);
                g.fillRect(x, y + i * lineH, w, lineH);
                g.setColor(color);
            }
            drawString(canvas, g, lines[top + i], x + 2, y + i * lineH + 1, 0);
        }
        return cursor;
    }

    /** Splits text at its line breaks and where a line would grow wider than width. */
    public static String[] wrapText(String text, int width, GameCanvas canvas) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // '\r' is skipped so "\r\n" splits like '\n'.
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                // Each line break adds a line, so consecutive breaks give empty lines.
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int cw = GameCanvas.font.charWidth(c);
            // A character wider than width still goes onto an empty line by itself.
            if (lineWidth + cw > width && line.length() > 0) {
                int space = line.toString().lastIndexOf(' ');
                String rest = "";
                // With no space, or only one at index 0, the line breaks mid-word and nothing
                // carries over.
                if (space > 0) {
                    rest = line.toString().substring(space + 1);
                    line.setLength(space);
                }
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(rest);
                // The carried-over word starts the new line's width.
                lineWidth = GameCanvas.font.stringWidth(rest);
            }
            line.append(c);
            lineWidth += cw;
        }
        // Text ending in a line break adds no empty last line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A box in the middle of the screen with the text wrapped in it and room for rows more lines
     * below it. Returns the top of the first of those rows.
     */
    public static int drawMessageBox(Graphics g, String text, int rows) {
        GameCanvas canvas = Engine.canvas;
        String[] lines = wrapText(text, canvas.screenWidth - 50, canvas);
        int lineH = GameCanvas.fontHeight + 2;
        // Two lines plus one row with fontHeight 14 gives 3 * 16 + 10 = 58.
        int h = (lines.length + rows) * lineH + 10;
        int y = (canvas.screenHeight - h) / 2;
        drawPanel(g, 20, y, canvas.screenWidth - 40, h, true, 3);
        g.setColor(0);
        for (int i = 0; i < lines.length; ++i) {
            drawString(canvas, g, lines[i], 25, y + 5 + i * lineH, 0);
        }
        return y + 5 + lines.length * lineH;
    }

    /**
     * A question box in the middle of the screen with the answers "Không" (0) and "Có" (1).
     * Returns where the arrow of the cursor's answer goes.
     */
    public static int[] drawDialog(Engine game, String text, Graphics g, int cursor) {
        int answerY = drawMessageBox(g, text, 1);
        int w = Engine.canvas.screenWidth - 40;
        // Answer 1, yes, stands on the left, where the left key picks it.
        String[] answers = {"Kh\u00f4ng", "C\u00f3"};
        for (int i = 0; i < 2; ++i) {
            // With w = 200, answer 1 is drawn at x 40 and answer 0 at x 140.
            g.drawString(answers[i], 40 + (1 - i) * w / 2, answerY, 0);
        }
        // The arrow sits 2 pixels right of the chosen answer, midway down its row.
        return new int[]{40 + (1 - cursor) * w / 2 + GameCanvas.font.stringWidth(answers[cursor]) + 2, answerY + (GameCanvas.fontHeight + 2) / 2 + 4};
    }

    /**
     * Reads a data file in the style of /option/npc.txt: one row per line that starts with '@',
     * holding the values of its "@key=value|" fields in order.
     */
    public static String[][] readTable(String path) {
        String text = Engine.canvas.readText(path);
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length()) {
            // Only "\r\n" ends a line. A bare '\n' does not split.
            int end = text.indexOf("\r\n", start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 2;
            if (!line.startsWith("@")) {
                continue;
            }
            Vector values = new Vector();
            // Keys are not read. Each value runs from '=' to the next '|' or the line's end, so
            // fields are known only by position.
            for (int i = line.indexOf('='); i >= 0; i = line.indexOf('=', i)) {
                int j = line.indexOf('|', i);
                if (j < 0) {
                    j = line.length();
                }
                values.addElement(line.substring(i + 1, j));
                // The next search starts after this value's '|'.
                i = j;
            }
            String[] row = new String[values.size()];
            values.copyInto(row);
            rows.addElement(row);
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** "1,2,3" as numbers; "-" is none. */
    public static int[] parseInts(String list) {
        // "-" gives an empty array rather than an error.
        if (list.equals("-")) {
            return new int[0];
        }
        Vector parts = new Vector();
        int start = 0;
        for (int i = list.indexOf(','); i >= 0; i = list.indexOf(',', start)) {
            parts.addElement(list.substring(start, i));
            start = i + 1;
        }
        parts.addElement(list.substring(start));
        int[] values = new int[parts.size()];
        for (int i = 0; i < values.length; ++i) {
            // Spaces around numbers are allowed. A non-number throws NumberFormatException.
            values[i] = Integer.parseInt(((String) parts.elementAt(i)).trim());
        }
        return values;
    }
}
