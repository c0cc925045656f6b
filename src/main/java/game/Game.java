/*
 * Runs the whole game on the canvas's own thread: init loads texts, sprite sheets and the world,
 * restores the saved run and starts the music, then run alternates showScreen and play. Key events
 * arrive on the UI thread: they set keys, count presses in keyPresses and report releases to the
 * world, and tick hands the counted presses to each 30 ms step through keyStates. Progress is
 * written to the "session" record store with updateSession whenever a level or the name or sound
 * choice changes, and readSession restores it at start.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

/**
 * The canvas and the game's own thread. The thread opens each screen through GameScreen, which
 * blocks until the screen is left, and between screens it runs the level in fixed 30 ms steps.
 * GameWorld asks for the next screen with nextScreen and screenDirty.
 */
public final class Game extends Canvas implements Runnable {
    /** Screen ids: 0 main menu, 1 playing, 10 game over, 12 level complete. */
    private static final byte PLAYING = 1;

    /**
     * When this is set, paint clears the canvas and draws this screen instead of the level.
     */
    public GameScreen screen;

    /** Held keys by key index; GameWorld clears the one-shot ones it has used. */
    public static boolean[] keys = new boolean[20];
    /** Presses of each key, latched for one 30 ms step by tick(). */
    public static byte[] keyStates = new byte[20];
    /**
     * Presses counted since the last tick; keyPressed adds to it and tick moves it into keyStates
     * and zeroes it.
     */
    private static byte[] keyPresses = new byte[20];
    /**
     * elapsed moves this forward; play resets it so time spent on screens is not run as game time.
     */
    public static long lastTime;
    /**
     * Time not yet run, spent 30 ms per step by play.
     */
    public static long timeAccum;
    public static boolean repaintNeeded;
    public static int tickScale = 1;

    public static String[] texts;
    public static TextRenderer textRenderer;
    public static Records[] records = new Records[0];
    public static int selectedRecord;
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * While set, keyPressed turns letter keys into name characters instead of key indices.
     */
    public static boolean nameInput;
    public static String musicFile = "music.mid";

    public static Unit[] items;
    public static byte level;
    public static byte lives = 3;
    public static long score;
    public static long lastScore;
    public static long recordKey;
    /**
     * The run loop opens this screen on its next pass; it stays 0 after the first start, so the
     * menu is shown again when a screen sets screenDirty without changing it.
     */
    public static byte nextScreen;
    /**
     * Non-zero ends play and, when set by a screen, skips play so the run loop goes straight to
     * nextScreen.
     */
    public static byte screenDirty;
    public static byte screenId;
    /**
     * Saved with the session together with achievements.
     */
    public static byte unlocked = 1;
    public static boolean[] achievements = new boolean[2];

    public static GameWorld world;
    public static byte levelStyle;
    public static SpriteSheet animations;
    public static SpriteSheet effects;
    public static SpriteSheet hudAnim;
    public static SpriteSheet portraits;
    public static SpriteSheet strikeAnimation;
    public static SpriteSheet chaseAnimation;
    public static SpriteSheet[] tileSprites = new SpriteSheet[2];
    public static Tiles tiles;
    public static Image tileImage;
    public static Graphics tileGraphics;
    /**
     * Size of the tile buffer in cells, set for each level in startLevel.
     */
    public static int bufferCols;
    public static int bufferRows;

    private final GameMIDlet midlet;
    private boolean running = true;
    /**
     * Filled by computeDirection and handed to moveTileCursor when the view has moved.
     */
    private final byte[] scroll = new byte[2];

    public Game(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public final void run() {
        try {
            init();
            // screenDirty is cleared first, so a screen that leaves it at 0 (startLevel) is
            // followed by play.
            while (running) {
                screenDirty = 0;
                showScreen(nextScreen);
                if (screenDirty == 0 && running) {
                    play();
                }
            }
        } catch (Exception e) {
            // Any exception ends the thread after it is printed.
            e.printStackTrace();
        }
    }

    private void init() throws Exception {
        texts = readTexts("texts.txt");
        textRenderer = new TextRenderer();
        animations = new SpriteSheet("animations");
        effects = new SpriteSheet("effects");
        hudAnim = new SpriteSheet("hud");
        portraits = new SpriteSheet("portraits");
        strikeAnimation = new SpriteSheet("strike");
        chaseAnimation = new SpriteSheet("chase");
        tileSprites[0] = new SpriteSheet("tiles0");
        tileSprites[1] = new SpriteSheet("tiles1");
        world = new GameWorld();
        // Must come before the sound set-up, since it restores GameMIDlet.soundEnabled.
        readSession();
        SoundPlayer sound = SoundPlayer.getInstance();
        sound.enabled = GameMIDlet.soundEnabled;
        if (GameMIDlet.soundEnabled) {
            sound.startSound(sound.loadSound(musicFile));
        }
        // Whatever level was restored, the first screen is the main menu.
        nextScreen = 0;
    }

    /**
     * One text a line, UTF-8; the line number is the text's index.
     */
    private static String[] readTexts(String name) throws Exception {
        String all = new String(ResourceLoader.getInstance().readBytes(name), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Going to i == length catches a last line with no newline; a trailing newline adds an
        // empty last text, so "A\r\nB\n" gives "A", "B" and "".
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                // A line ending in "\r\n" loses its '\r'.
                int end = i > start && all.charAt(i - 1) == '\r' ? i - 1 : i;
                lines.addElement(all.substring(start, end));
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void showScreen(byte id) throws Exception {
        screenId = id;
        switch (id) {
            case 0:
                // Choice 0 starts or continues the run, 2 exits, and any other choice shows the
                // menu again.
                int choice = GameScreen.runScreen(5, 6, null, texts[0].toCharArray(), textRenderer, this, 1);
                // Keeps the sound choice made in the menu.
                updateSession();
                switch (choice) {
                    case 0:
                        if (GameMIDlet.playerName.length() == 0) {
                            String name = GameScreen.inputName(texts[5].toCharArray(), texts[6].toCharArray(), textRenderer, this);
                            // An entry left empty goes back to the menu.
                            if (name.length() < 3) {
                                screenDirty = 1;
                                return;
                            }
                            GameMIDlet.playerName = name;
                            updateSession();
                        }
                        // The opening story only at the very start of a run, with no level done
                        // and no score.
                        if (level == 0 && score == 0) {
                            showStory(texts[15]);
                        }
                        startLevel();
                        return;
                    case 2:
                        running = false;
                        midlet.exit();
                        return;
                    default:
                        screenDirty = 1;
                        return;
                }
            case 10:
                GameScreen.runScreen(0, 5, "".toCharArray(), null, textRenderer, this, 1, Image.createImage("/gameover.png"));
                Records.load();
                // Records.load fills Game.records just before the table screen shows it.
                GameScreen.runScreen(1, 1, null, texts[14].toCharArray(), textRenderer, this, 4);
                nextScreen = 0;
                screenDirty = 1;
                return;
            case 12:
                showSummary();
                // Levels run from 0; after the summary of level 7 the run ends with the closing
                // story and the game-over screen.
                if (level == 7) {
                    showStory(texts[16]);
                    // The game is won: the next PLAY starts over.
                    level = 0;
                    score = 0;
                    updateSession();
                    nextScreen = 10;
                    screenDirty = 1;
                    return;
                }
                // The new level is saved before it loads, so a restart resumes there.
                level++;
                updateSession();
                startLevel();
                return;
        }
    }

    private void showStory(String text) throws Exception {
        GameScreen.runScreen(0, 4, text.toCharArray(), null, textRenderer, this, 1, Image.createImage("/story.png"));
    }

    private void showSummary() {
        int stealth = GameWorld.getStealthBonus();
        int health = GameWorld.getHealthBonus();
        int bonus = GameWorld.getBonus();
        StringBuffer text = new StringBuffer();
        text.append(texts[9]).append(' ').append(500).append('\n');
        text.append(texts[10]).append(' ').append(stealth).append('\n');
        text.append(texts[11]).append(' ').append(health).append('\n');
        text.append(texts[12]).append(' ').append(bonus).append('\n');
        // Total is 500 plus the three bonuses; with 120, 90 and 0 it shows 710.
        text.append(texts[13]).append(' ').append(500 + stealth + health + bonus);
        GameScreen.runScreen(0, 0, text.toString().toCharArray(), texts[72].toCharArray(), textRenderer, this, 1);
    }

    /**
     * Loads the level on a worker while the loading screen shows, then play begins.
     */
    private void startLevel() throws Exception {
        Thread worker = new Thread() {
            public void run() {
                try {
                    // Drops the previous map before the next one is read.
                    tiles = null;
                    tiles = new Tiles("level" + level + ".map");
                    // One column more than fits across the 176 px screen, and two rows more than
                    // the view; with 16 px cells that is 176 / 16 + 1 = 12 columns.
                    bufferCols = 176 / tiles.cellWidth + 1;
                    bufferRows = GameWorld.viewHeight / tiles.cellHeight + 2;
                    tileImage = Image.createImage(bufferCols * tiles.cellWidth, bufferRows * tiles.cellHeight);
                    tileGraphics = tileImage.getGraphics();
                    world.loadLevel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        worker.start();
        GameScreen.runLoading(texts[7].toCharArray(), textRenderer, worker, this);
        // Attempt 0 closes nothing; begin 1 opens a new attempt, so Game.recordKey becomes the
        // current time.
        Records.store(0L, 1, 0, 0);
        world.gameState = 2;
        screenId = PLAYING;
    }

    /**
     * Runs the level in fixed 30 ms steps until GameWorld asks for another screen.
     */
    private void play() {
        lastTime = System.currentTimeMillis();
        timeAccum = 0;
        while (screenDirty == 0 && running) {
            repaintNeeded = false;
            timeAccum += elapsed();
            // Fixed steps: with 75 ms gathered, two steps run and 15 ms wait for the next pass;
            // exactly 30 ms waits too, since the test is strict.
            while (timeAccum > 30 && screenDirty == 0) {
                tick();
                world.update(30);
                world.recenterView();
                if (world.computeDirection(scroll) != 0) {
                    world.moveTileCursor(scroll);
                }
                repaintNeeded = true;
                timeAccum -= 30;
            }
            // Drawn only after at least one step; serviceRepaints waits for paint, so drawing
            // never overlaps the next update.
            if (repaintNeeded) {
                repaint();
                serviceRepaints();
            }
            try {
                // A short sleep lets the UI thread deliver key events between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final void paint(Graphics g) {
        // Read once, so the screen cannot change between the null check and the paint.
        GameScreen open = screen;
        if (open != null) {
            // Text panels draw only their frame and text, so the canvas is cleared under them.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            open.paint(g);
        } else if (screenId == PLAYING && world != null) {
            world.render(g, -world.getOffsetX(), GameWorld.viewTop - world.getOffsetY());
        }
    }

    /**
     * Milliseconds since the last call, which moves lastTime.
     */
    public static final long elapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        lastTime = now;
        return delta;
    }

    public static final void tick() {
        // A press made between two steps is seen by exactly the next step, then cleared.
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = keyPresses[i];
            keyPresses[i] = 0;
        }
    }

    /**
     * The key index of a mapped key: Up 0, Down 1, Right 2, Left 3, Fire 4, left soft 5, right
     * soft 6, clear 19; any other key by its code: digit d is 7 + d, '*' 17, '#' 18. -1 for none.
     */
    private static int keyIndex(int keyCode) {
        // mapKey returns a char, so these cases compare its numeric value.
        switch (KeyMapHolder.mapKey(keyCode)) {
            case 5:
                return 0;
            case 6:
                return 1;
            case 4:
                return 2;
            case 3:
                return 3;
            case 2:
                return 4;
            case 0:
                return 5;
            case 1:
                return 6;
            case 9:
                return 19;
        }
        // Raw digit, '*' and '#' codes are tried only after the mapping, so a digit mapped to a
        // game key gets the game key's index.
        if (keyCode >= '0' && keyCode <= '9') {
            return 7 + keyCode - '0';
        }
        if (keyCode == '*') {
            return 17;
        }
        if (keyCode == '#') {
            return 18;
        }
        return -1;
    }

    protected final void keyPressed(int keyCode) {
        // Letters are kept upper case, at most 8 of them, and never reach keys.
        if (nameInput && (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z')) {
            if (nameBuffer.length() < 8) {
                nameBuffer.append(Character.toUpperCase((char) keyCode));
            }
            return;
        }
        int index = keyIndex(keyCode);
        if (index >= 0) {
            keys[index] = true;
            keyPresses[index]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            // Only releases are passed on to the world; presses reach it through keyStates.
            keys[index] = false;
            if (world != null) {
                world.onKeyAction(index);
            }
        }
    }

    /**
     * The soft-key labels named by the overlay's bits: 1 OK on the left; on the right 2 NO, 4 BACK
     * or 8 DELETE.
     */
    public static final void drawSoftKeys(Graphics g, int overlay) {
        // Draws on a fixed 176 x 208 screen: the labels sit on the bottom text line with a 2 px
        // margin.
        g.setClip(0, 0, 176, 208);
        int y = 208 - textRenderer.cellSize - 2;
        if ((overlay & 1) != 0) {
            textRenderer.drawText(g, texts[1], 2, y, Graphics.TOP | Graphics.LEFT);
        }
        String right = null;
        // One right label at most, NO before BACK before DELETE; overlay 5 shows OK and BACK.
        if ((overlay & 2) != 0) {
            right = texts[2];
        } else if ((overlay & 4) != 0) {
            right = texts[3];
        } else if ((overlay & 8) != 0) {
            right = texts[4];
        }
        if (right != null) {
            textRenderer.drawText(g, right, 174, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static final void resetLives() {
        lives = 3;
    }

    public static final void resetEvents() {
        for (int i = 0; i < GameWorld.events.length; i++) {
            GameWorld.events[i] = false;
        }
    }

    /**
     * Keeps the run in the "session" record store, so the next start goes on from here.
     */
    public static final void updateSession() {
        // The fields are written in the order readSession reads them, so both must change
        // together.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level);
            out.writeLong(score);
            out.writeByte(lives);
            out.writeByte(unlocked);
            for (int i = 0; i < achievements.length; i++) {
                out.writeBoolean(achievements[i]);
            }
            out.writeBoolean(GameMIDlet.soundEnabled);
            out.writeUTF(GameMIDlet.playerName);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("session", true);
            // The run is kept in record 1 only: the first save adds it, later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readSession() {
        try {
            // Opening creates the store when missing; an empty store leaves every field at its
            // default.
            RecordStore store = RecordStore.openRecordStore("session", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                level = in.readByte();
                score = in.readLong();
                lives = in.readByte();
                unlocked = in.readByte();
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = in.readBoolean();
                }
                GameMIDlet.soundEnabled = in.readBoolean();
                GameMIDlet.playerName = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Fields read before a failure keep their read values; the rest keep their defaults.
            e.printStackTrace();
        }
    }
}
