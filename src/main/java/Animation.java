import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite animation read from a .ani file: the first line names the frame image, then one line
 * per action gives "frames,width,height". Action n's frames lie side by side in the image, in the
 * band below the bands of actions 0 to n-1.
 */
public class Animation {

    Image image;
    /** per action: frame count, frame width, frame height, top of its band */
    int[][] actions;

    public Animation(String path) {
        // A width of Integer.MAX_VALUE means the text is split only at line breaks, and '\r' is
        // dropped. So each line of the file becomes one entry.
        String[] lines = Draw.wrapText(Engine.canvas.readText(path).trim(), Integer.MAX_VALUE, Engine.canvas);
        this.image = Draw.loadImage(null, lines[0].trim());
        // Every line after the image line is one action. Each line needs two commas, or substring
        // or parseInt throws.
        this.actions = new int[lines.length - 1][4];
        int top = 0;
        for (int i = 1; i < lines.length; ++i) {
            String line = lines[i];
            int a = line.indexOf(',');
            int b = line.indexOf(',', a + 1);
            this.actions[i - 1][0] = Integer.parseInt(line.substring(0, a).trim());
            this.actions[i - 1][1] = Integer.parseInt(line.substring(a + 1, b).trim());
            this.actions[i - 1][2] = Integer.parseInt(line.substring(b + 1).trim());
            this.actions[i - 1][3] = top;
            // The bands stack downward. With heights 32 and 40, action 2's band starts at 72.
            top += this.actions[i - 1][2];
        }
    }

    public static int frameCount(Animation anim, int action) {
        return anim.actions[action][0];
    }

    /** Draws a frame of the action with its bottom centre at x, y; flip mirrors it. */
    public static void draw(Animation anim, Graphics g, int x, int y, int action, int frame, boolean flip) {
        int[] a = anim.actions[action];
        // The frame wraps within the action. Frame 7 of a 3-frame action 24 wide reads from x = 1
        // * 24 = 24.
        g.drawRegion(anim.image, frame % a[0] * a[1], a[3], a[1], a[2], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
