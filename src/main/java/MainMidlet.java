/*
 * Application entry point: the constructor opens the save store and builds the game canvas, and
 * each startApp marks the menu as active before starting the game.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    static MainMidlet instance;
    static ZombieDefenseCanvas engine;

    public MainMidlet() {
        instance = this;
        SaveStorage.init();
        engine = new ZombieDefenseCanvas();
    }

    public void destroyApp(final boolean b) {
        notifyDestroyed();
    }

    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Shuts the save store down before destroying the MIDlet, then drops the static reference to
     * it.
     */
    public static void exitGame() {
        SaveStorage.shutdown();
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance.notifyDestroyed();
        MainMidlet.instance = null;
    }

    public void startApp() {
        ZombieDefenseCanvas.inMenu = true;
        MainMidlet.engine.startGame();
    }
}
