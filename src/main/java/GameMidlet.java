import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: MIDP creates this MIDlet, which shows the one GameCanvas and starts its loop.
 */
public class GameMidlet extends MIDlet {

    GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. The canvas and its thread are created only on the
        // first call.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            this.canvas.screen.onResume();
        }
    }

    protected void pauseApp() {
        this.canvas.screen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop stops after the frame in progress.
        this.canvas.running = false;
    }
}
