package z.playw.alexa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.Game;

/**
 * Starts the game's canvas once; the canvas's own thread runs the game from there.
 */
public final class GameMIDlet extends MIDlet {
    public static Game instance;
    public static boolean soundEnabled = true;
    /** The name the player entered; empty until the first PLAY asks for it. */
    public static String playerName = "";

    protected final void startApp() {
        // startApp runs again after every pause. Only the first call builds the game and starts
        // its thread; later calls just show it again.
        if (instance == null) {
            instance = new Game(this);
            Display.getDisplay(this).setCurrent(instance);
            new Thread(instance).start();
        } else {
            Display.getDisplay(this).setCurrent(instance);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        // notifyDestroyed does not call destroyApp, so exit calls it first.
        destroyApp(true);
        notifyDestroyed();
    }
}
