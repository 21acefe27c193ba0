import javax.microedition.lcdui.Graphics;

/**
 * What the canvas calls on its current screen: MenuScreen before play, Engine during it.
 */
public interface GameScreen {

    /**
     * Called once per frame from GameCanvas.step, before the repaint.
     */
    void update();

    void render(Graphics g);

    void onPause();

    void onResume();

    void onPointerPressed(int x, int y);

    void onPointerDragged(int x, int y);
}
