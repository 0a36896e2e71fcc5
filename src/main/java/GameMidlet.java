/*
 * Builds a single GameScreen on the first startApp, makes it current and starts
 * GameScreen.gameThread on it. Later startApp calls only make that screen current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one GameScreen and runs its thread. */
public class GameMidlet extends MIDlet {
    public static Display display;
    private GameScreen screen;
    private boolean exiting;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            display = Display.getDisplay(this);
            display.setCurrent(screen);
            if (GameScreen.gameThread == null) {
                GameScreen.gameThread = new Thread(screen);
            }
            GameScreen.gameThread.start();
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (exiting) {
            return;
        }
        // Set before shutting down, so a repeated destroyApp returns at once and
        // GameScreen.shutdown and notifyDestroyed run only once.
        exiting = true;
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
