/*
 * Starts the game by showing one GameCanvas, and keeps static handles to itself and the canvas so
 * that exitGame can end the MIDlet from any class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet midlet;
    public static GameCanvas canvas;
    private boolean firstStart = true;
    public static boolean paused = false;

    public GameMIDlet() {
        midlet = this;
    }

    public static final void exitGame() {
        midlet.destroyApp(false);
    }

    protected final void destroyApp(boolean unconditional) {
        canvas = null;

        notifyDestroyed();
    }

    protected final void pauseApp() {
        paused = true;
    }

    protected final void startApp() {
        // Only the first start creates the canvas; later starts, such as after a pause, just set
        // the paused flag.
        if (firstStart) {
            firstStart = false;
            canvas = new GameCanvas();

            Display.getDisplay(midlet).setCurrent(canvas);
        } else {
            paused = true;
        }
    }
}
