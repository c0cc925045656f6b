package game;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import z.playw.alexa.GameMIDlet;

/**
 * Runs GameMIDlet in a headless MicroEmulator with in-memory record stores, as the host does, and
 * presses its keys the way the host's key events reach the canvas.
 */
final class Host {
    /**
     * Device keys arrive as negative codes; typed letters are passed as their positive char
     * values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    static Game game;

    static void start() {
        // The system class loader lets the tests read and set the same statics the MIDlet uses.
        Headless.main(new String[] {"--usesystemclassloader", "z.playw.alexa.GameMIDlet"});
        await("the main menu", Host::inMenu);
    }

    /** EXIT, then the MIDlet starts again in the same emulator, its record stores kept, with fresh statics. */
    static void restart() {
        choose(2);
        await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        // Statics outlive the MIDlet in this JVM, so they are reset here and only what the record
        // stores keep carries over.
        GameMIDlet.instance = null;
        GameMIDlet.soundEnabled = true;
        GameMIDlet.playerName = "";
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the main menu", Host::inMenu);
    }

    static boolean inMenu() {
        // Refreshes game, so after start or restart every helper talks to the current instance.
        game = GameMIDlet.instance;
        // Type 6 is also the pause menu; screenId 0 tells the main menu apart.
        return game != null && Game.screenId == 0 && screenType() == 6;
    }

    static int screenType() {
        GameScreen screen = game.screen;
        // -1 while no screen is open, as during play.
        return screen == null ? -1 : screen.type;
    }

    static void await(String what, BooleanSupplier done) {
        // Polls every 10 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A press long enough for one 30 ms step to see it. */
    static void press(int keyCode) {
        hold(keyCode, 80);
        // The gap lets a step see the release, so two presses in a row are not taken as one hold.
        sleep(80);
    }

    static void hold(int keyCode, long ms) {
        game.keyPressed(keyCode);
        sleep(ms);
        game.keyReleased(keyCode);
    }

    static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            press(text.charAt(i));
        }
    }

    /** PLAY from the main menu on a first run: the name, the story, then level 0 loads. */
    static void play(String name) {
        choose(0);
        await("name entry", () -> screenType() == 2 && Game.nameInput);
        type(name);
        press(FIRE);
        await("the story", () -> screenType() == 4 && game.screen.finished);
        press(FIRE);
        awaitPlay();
    }

    static void awaitPlay() {
        // Play means screenId 1, no screen over the level, and world state 2.
        await("play", () -> Game.screenId == 1 && game.screen == null && Game.world.gameState == 2);
    }

    /** Chooses item i (0 PLAY, 1 SOUND, 2 EXIT) of the open menu. */
    static void choose(int item) {
        // Three UPs reach item 0 from any of the three, provided UP stops at the top.
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
