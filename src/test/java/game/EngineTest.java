/*
 * Exercises the engine's smaller pieces: item loading through Tiles.loadItems, SpritePool reuse,
 * SpriteSheet animation timing, TextRenderer layout, scrolling and typewriter panel, and a shot
 * stopping at a wall inside a live GameWorld. setUp prepares the device and writes the engine
 * sprite sheet once for all tests. The wall test sets Game's static tiles, sheets, buffers and
 * items before building the world, since the world reads them. Helpers draw to off-screen images
 * and compare pixels, or print layout rows as strings.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void setUp() throws Exception {
        TestMaps.device();
        // tiles0's types (frame 6 is a wall), then HUD frames up to 11; anim 0 has two steps.
        TestMaps.sheet("engine", new byte[] {0, 1, 2, 3, 0, 9, 12, 0, 0, 0, 0, 0},
                new short[][] {{0, 100, 1, 100}, {0, 100}, {0, 100}, {0, 100}});
    }

    @Test
    public void itemsLoadIntoTheirModesAndActions() throws Exception {
        TestMaps.items("engine.items", new byte[][] {
            TestMaps.record("bbii", 0, 1, 10, 20),
            TestMaps.record("bbbii", 1, 2, 0, 10, 20),
            TestMaps.record("bbiii", 2, 3, 0, 10, 20),
            TestMaps.record("bbii", 3, 0, 10, 20),
            TestMaps.record("bbii", 3, 1, 10, 20),
            TestMaps.record("bbii", 4, 1, 10, 20),
            TestMaps.record("bbbii", 5, 1, 0, 10, 20),
            TestMaps.record("bbbii", 6, 0, 0, 10, 20),
            TestMaps.record("biiiiii", 7, 30, 60, 1, 1, 10, 20),
            TestMaps.record("bbbii", 8, 1, 0, 10, 20),
            TestMaps.record("biibii", 9, 10, 20, 1, 50, 20),
            TestMaps.record("bbbbbbiiiibii", 10, 1, 0, 0, 0, 0, 0, 0, 10, 20, 1, 50, 20)});
        // Expected mode and action per record in file order; loadItems keeps that order because it
        // packs the non-null units from index 0.
        byte[] modes = {9, 5, 4, 3, 3, 6, 1, 0, 2, 8, 7, 10};
        byte[] actions = {32, 23, 70, 15, 16, 25, 14, 10, 70, 30, 70, 38};
        // Loading twice shows that loadItems resets both spawn counters to 0 before each load
        // instead of letting them grow.
        for (int load = 0; load < 2; load++) {
            Unit[] units = Tiles.loadItems("engine.items");
            // All 12 records are readable, so the null check in loadItems drops none.
            assertEquals(12, units.length);
            for (int i = 0; i < 12; i++) {
                assertEquals(modes[i], units[i].mode);
                assertEquals(actions[i], units[i].action);
            }
            // Each load numbers its triggers 15 and 16 from 0 again.
            assertEquals(1, Unit.spawnCountA);
            assertEquals(1, Unit.spawnCountB);
        }
    }

    @Test
    public void poolHandsOutReusesAndRunsOut() {
        SpritePool pool = new SpritePool(new Sprite[] {new Sprite(), new Sprite()});
        Sprite first = pool.obtain();
        assertNotNull(pool.obtain());
        // Both sprites are out, so freeCount is 0 and obtain returns null.
        assertNull(pool.obtain());
        pool.release(first);
        // release pushes onto the free stack and obtain pops its top, so the released sprite comes
        // back first.
        assertSame(first, pool.obtain());
    }

    @Test
    public void releaseDuringAWalkKeepsTheWalkGoing() {
        SpritePool pool = new SpritePool(new Sprite[] {new Sprite(), new Sprite(), new Sprite()});
        pool.obtain();
        Sprite kept = pool.obtain();
        pool.obtain();
        kept.active = true;
        int visited = 0;
        // As GameWorld.releaseInactiveSprites walks.
        for (Entity entity = pool.head; entity != null; entity = entity.next) {
            visited++;
            if (!entity.active) {
                pool.release((Sprite) entity);
            }
        }
        // All three are visited because release leaves each released sprite's next link untouched.
        assertEquals(3, visited);
        assertSame(kept, pool.head);
        assertNull(kept.next);
    }

    @Test
    public void onlyANonLoopingAnimationEnds() throws Exception {
        SpriteSheet sheet = new SpriteSheet("engine");
        Graphics g = Image.createImage(16, 16).getGraphics();
        // Anim 0 is frame 0 for 100 ms then frame 1 for 100 ms: 150 - 100 = 50 is not below 0, 50
        // - 100 is, so step 1.
        assertEquals(1, sheet.drawAnimated(g, 0, 150, 8, 16, (byte) 0, false));
        // 200 - 100 - 100 = 0 never goes below 0, so a non-looping run returns -1 with the last
        // frame drawn.
        assertEquals(-1, sheet.drawAnimated(g, 0, 200, 8, 16, (byte) 0, false));
        // Looping takes 200 % 200 = 0, and 0 - 100 < 0 gives step 0.
        assertEquals(0, sheet.drawAnimated(g, 0, 200, 8, 16, (byte) 0, true));
        // 350 % 200 = 150 gives step 1; dir 1 only mirrors the drawing.
        assertEquals(1, sheet.drawAnimated(g, 0, 350, 8, 16, (byte) 1, true));
    }

    @Test
    public void layoutWrapsAtTheWidthKeepingWordsWhole() {
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("aaa bbb ");
        // "aaa bbb " fills the width exactly, 'c' at 8 passes it, so row 0 breaks at the space at
        // 7; "ccc" ends at the '\n' at 11 and "d" starts at 12.
        assertEquals("0+7 8+3 12+1", rows("aaa bbb ccc\nd", width));
    }

    @Test
    public void layoutCutsAWordWiderThanTheWidthAndEndsAtWidthZero() {
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("www");
        // The fourth 'w' passes the width with no space in the row, so the word is cut after three
        // characters.
        assertEquals("0+3 3+3", rows("wwwwww", width));
        // Width 0: 'a' already passes it, so each row is forced to one character.
        assertEquals("0+1 1+1", rows("ab", 0));
    }

    @Test
    public void scrollingFromARowBelowZeroLeavesThoseLinesBlank() {
        TextRenderer text = new TextRenderer();
        char[] chars = "ab".toCharArray();
        int line = text.cellSize + text.spacing;
        // With firstRow -3 and 9 rows, indexes -3 to -1 draw blank but each still moves y down a
        // line, so row 0 lands 3 lines down as in the first call; indexes past the single row stop
        // the loop.
        assertArrayEquals(scrolled(text, chars, 3 * line, 0, 2), scrolled(text, chars, 0, -3, 9));
    }

    @Test
    public void typewriterFinishesAfterTheHold() {
        TextRenderer panel = panel();
        // 4 characters at 40 ms plus the 1500 ms hold ends the panel at 1660 ms.
        assertTrue(panel.drawFade(Image.createImage(1, 1).getGraphics(), 4 * 40 + 1499));
        assertFalse(panel.drawFade(Image.createImage(1, 1).getGraphics(), 4 * 40 + 1500));
    }

    @Test
    public void skipShowsAllAtOnceAndTheHoldCountsFromIt() {
        // At 160 ms the limit is 160 / 40 = 4, every character of "abcd".
        int[] all = fade(panel(), 160);
        TextRenderer panel = panel();
        // At 40 ms the limit is 1, so only 'a' shows.
        assertFalse(Arrays.equals(all, fade(panel, 40)));
        // skip sets fadeStart to 40 - 160 = -120, so the limit is 4 at once and the hold ends at
        // -120 + 1660 = 1540.
        panel.skip(40);
        assertArrayEquals(all, fade(panel, 40));
        assertTrue(panel.drawFade(Image.createImage(1, 1).getGraphics(), 40 + 1499));
        assertFalse(panel.drawFade(Image.createImage(1, 1).getGraphics(), 40 + 1500));
    }

    @Test
    public void shotStopsAtAWall() throws Exception {
        // 11x11 cells: background, a floor row at the bottom and a wall in column 6 (x 96..111).
        byte[] base = new byte[121];
        for (int i = 0; i < 121; i++) {
            // A cell holds its frame + 1, so 7 is frame 6, the wall type in setUp's sheet; 2 is
            // the floor and 1 the background.
            base[i] = (byte) (i >= 110 ? 2 : i % 11 == 6 ? 7 : 1);
        }
        TestMaps.map("engine.map", 0, 11, 11, base, new byte[121]);
        Game.tiles = new Tiles("engine.map");
        // One sheet serves as both tile sets, the effects and the HUD, so the world draws with
        // just the engine sheet.
        Game.tileSprites[0] = Game.tileSprites[1] = Game.effects = Game.hudAnim = new SpriteSheet("engine");
        Game.textRenderer = new TextRenderer();
        // 12 cells of 16 px make the 192 x 192 tile buffer created next.
        Game.bufferCols = 12;
        Game.bufferRows = 12;
        Game.tileImage = Image.createImage(192, 192);
        Game.tileGraphics = Game.tileImage.getGraphics();
        Game.items = new Unit[0];
        GameWorld.startX = 24;
        GameWorld.startY = 160;
        GameWorld world = Game.world = new GameWorld();
        world.gameState = 2;
        world.update(30);
        world.moveSprite(40, 100, 8000, 0, (byte) 0);
        // After three updates the shot is still short of the wall and shows.
        run(world, 3);
        assertTrue(shotShows(world));
        // Without the wall it would now be at x 118, still in view.
        run(world, 7);
        assertFalse(shotShows(world));
    }

    private static void run(GameWorld world, int updates) {
        for (int i = 0; i < updates; i++) {
            world.update(30);
        }
    }

    /** Whether the shot's yellow shows right of the player, as Game draws the world. */
    private static boolean shotShows(GameWorld world) {
        Image image = Image.createImage(176, 208);
        // Draws the world as Game does, shifted by the world's offsets and viewTop.
        world.render(image.getGraphics(), -world.getOffsetX(), GameWorld.viewTop - world.getOffsetY());
        int[] rgb = new int[136 * 208];
        // The scan skips the 40 leftmost columns and looks for 0xffff00, the yellow Sprite.render
        // uses for a player shot.
        image.getRGB(rgb, 0, 136, 40, 0, 136, 208);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffff00) {
                return true;
            }
        }
        return false;
    }

    private static String rows(String text, int width) {
        short[][] rows = new TextRenderer().layout(text.toCharArray(), width);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            // Each row prints as start+length, space separated, such as "0+7 8+3 12+1".
            out.append(i == 0 ? "" : " ").append(rows[i][0]).append('+').append(rows[i][1]);
        }
        return out.toString();
    }

    private static int[] scrolled(TextRenderer text, char[] chars, int y, int firstRow, int rowCount) {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        // Black first, so two draws can be compared pixel for pixel.
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        text.drawScrollingText(g, chars, text.layout(chars, 60), 0, y, 60, 1, firstRow, rowCount);
        int[] rgb = new int[60 * 60];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 60);
        return rgb;
    }

    private static TextRenderer panel() {
        TextRenderer panel = new TextRenderer();
        // start(0) makes the limit at time t equal to t / 40 characters.
        panel.start(0);
        panel.setText("abcd", 0, 0, 60, 20, Graphics.TOP | Graphics.LEFT);
        return panel;
    }

    /** The panel drawn at a time over black. */
    private static int[] fade(TextRenderer panel, long time) {
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        panel.drawFade(g, time);
        int[] rgb = new int[60 * 20];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
        return rgb;
    }
}
