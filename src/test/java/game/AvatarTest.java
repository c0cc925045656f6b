package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AvatarTest {
    private static Avatar player;

    @BeforeClass
    public static void setUp() throws Exception {
        TestMaps.device();
        // 11x11 cells: floor rows 9 and 10 (y 144 up), walls in columns 0 and 10, a type 2 step
        // in row 8 over columns 7..9 (top y 128) and a pipe in row 4 over columns 2..4.
        byte[] base = new byte[121];
        byte[] top = new byte[121];
        for (int i = 0; i < 121; i++) {
            int col = i % 11;
            // With 16 px cells, row 9 starts at y 144, row 8 at y 128, and the column 0 wall ends
            // at x 16.
            base[i] = (byte) (i >= 99 ? 2 : col == 0 || col == 10 ? 7 : i / 11 == 8 && col >= 7 ? 3 : 1);
            top[i] = (byte) (i / 11 == 4 && col >= 2 && col <= 4 ? 1 : 0);
        }
        TestMaps.map("avatar.map", 0, 11, 11, base, top);
        Game.tiles = new Tiles("avatar.map");
        Game.tileSprites = new SpriteSheet[] {new SpriteSheet("tiles0"), new SpriteSheet("tiles1")};
    }

    /** A fresh level with these items and the player at (x, y), after its first step. */
    private static void start(int x, int y, byte[]... items) throws Exception {
        // Fresh keys each start, so a key one test left held cannot carry into the next.
        Game.keys = new boolean[20];
        TestMaps.items("avatar.items", items);
        Game.items = Tiles.loadItems("avatar.items");
        GameWorld.startX = x;
        GameWorld.startY = y;
        Game.world = new GameWorld();
        Game.world.gameState = 2;
        player = GameWorld.player;
        player.reset();
        // One step with no key lets the level settle before the test acts.
        hold(-1, 1);
    }

    /** Holds key index k (-1 none) for n 30 ms steps, then lets it go as Game does. */
    private static void hold(int k, int n) {
        if (k >= 0) {
            Game.keys[k] = true;
        }
        for (int i = 0; i < n; i++) {
            Game.world.update(30);
        }
        if (k >= 0) {
            Game.keys[k] = false;
            Game.world.onKeyAction(k);
        }
    }

    @Test
    public void walksOffTheStepLandsAndStopsAtTheWall() throws Exception {
        start(136, 128);
        // 70 steps of 30 ms is 2.1 s, enough to walk off the step's left edge at x 112 and reach
        // the wall.
        hold(3, 70);
        assertEquals(144, player.getY());
        assertEquals(26, player.getX());
    }

    @Test
    public void climbsTheStepAhead() throws Exception {
        // x 102 is in column 6, just left of the step that starts at x 112.
        start(102, 144);
        hold(0, 1);
        assertEquals(40, player.phase);
        // 14 more steps finish the climb on the step's top.
        hold(-1, 14);
        assertEquals(128, player.getY());
        assertEquals(0, player.phase);
    }

    @Test
    public void hangsUnderThePipeWhileUpIsHeldAndDropsWhenLetGo() throws Exception {
        start(56, 144);
        Game.keys[0] = true;
        // x 56 is in column 3, under the pipe at x 32..79. Up held through one step grabs it.
        hold(-1, 1);
        // The hands go 7 px below the pipe's cell.
        assertEquals(87, player.getTop());
        assertTrue(player.busy);
        // Letting up go drops the player, and ten steps bring them to the floor.
        hold(0, 1);
        hold(-1, 10);
        assertEquals(144, player.getY());
        assertFalse(player.busy);
    }

    @Test
    public void shotsHitASoldierAndSpendRoundsExceptWeaponZeros() throws Exception {
        Game.level = 1;
        start(40, 144, TestMaps.record("bbbbbbiiiib", 10, 0, 0, 0, 0, 1, 0, 0, 150, 144, 0));
        Unit soldier = Game.items[0];
        assertEquals(2, soldier.hitPoints);
        hold(7, 12);
        assertEquals(1, soldier.hitPoints);
        assertEquals(0, player.getAmmo());
        // Weapon 3's sight ends on the soldier, where its one round kills at once.
        player.activatePower((byte) 3);
        player.setPowerTimer((byte) 3, 1);
        hold(-1, 1);
        // 150 is the soldier's x.
        assertEquals(150, player.lastPos[0]);
        hold(7, 2);
        assertFalse(soldier.active);
        assertEquals(0, player.getAmmo());
        hold(7, 1);
        assertEquals(0, player.getAmmo());
    }

    @Test
    public void threeEnemyShotsKillAndTheLifeGoesFourSecondsLater() throws Exception {
        Game.lives = 1;
        start(80, 144);
        Game.world.moveSprite(130, 120, -8000, 0, (byte) 1);
        hold(-1, 8);
        assertEquals(66, player.life);
        assertEquals(99, player.healthWidth);
        Game.world.moveSprite(130, 120, -8000, 0, (byte) 1);
        Game.world.moveSprite(140, 120, -8000, 0, (byte) 1);
        hold(-1, 10);
        assertEquals(41, player.phase);
        long died = player.startTime;
        // The loop stops on the step that moves to screen 10. 200 steps cover 6 s, room enough
        // past the 4 s wait. 4000 is not a multiple of 30, so it is first passed at 134 * 30 =
        // 4020.
        for (int i = 0; i < 200 && Game.nextScreen != 10; i++) {
            hold(-1, 1);
        }
        // The first 30 ms step past 4 s.
        assertEquals(died + 4020, GameWorld.getGameTime());
    }

    @Test
    public void hidingInAnOpenDoorwayHidesFromSoldiers() throws Exception {
        start(60, 144, TestMaps.record("bbbii", 6, 1, 0, 60, 144));
        assertTrue(GameWorld.canAttack(150, 110, 176, 180));
        // Key 17 at the doorway hides the player, and pressing it again brings them out.
        hold(17, 1);
        assertFalse(GameWorld.canAttack(150, 110, 176, 180));
        hold(17, 1);
        assertTrue(GameWorld.canAttack(150, 110, 176, 180));
    }

    @Test
    public void aCameraBeamThroughThePlayerRaisesTheAlarm() throws Exception {
        // alarmActive is static, so an earlier test's alarm must not count here.
        GameWorld.alarmActive = false;
        // Looking right at y 120: the beam crosses only the player's left and right edges.
        start(80, 144, TestMaps.record("biiiiii", 7, 0, 0, 2000, 127, 24, 128));
        assertTrue(GameWorld.alarmActive);
    }

    @Test
    public void landingOnTheCommanderNeitherWakesHimNorDefeatsHimTwice() throws Exception {
        start(100, 120, TestMaps.record("bbbbbbiiiib", 10, 3, 0, 1, 0, 0, 0, 0, 100, 144, 0));
        Unit commander = Game.items[0];
        // Until the dialogue reveals him he takes no hit and keeps waiting.
        assertEquals(22, commander.phase);
        GameWorld.sequenceThreeSeen = true;
        // Landing twice from y 120 onto him at 144 checks that the defeat happens once.
        for (int landing = 0; landing < 2; landing++) {
            player.setPosition(100, 120);
            hold(-1, 1);
        }
        assertEquals(32, commander.phase);
        // One pickup, not one a landing.
        assertEquals(2, Game.items.length);
        // Restored, since the flag is static and later tests expect the commander unrevealed.
        GameWorld.sequenceThreeSeen = false;
    }

    @Test
    public void ridesTheElevatorAndStaysOnIt() throws Exception {
        // Its stops are 16 px below the floors, so the player steps on and off level.
        start(66, 144, TestMaps.record("biibii", 9, 100, 160, 1, 100, 112));
        hold(17, 1);
        assertEquals(100, player.getX());
        // 100 steps of 30 ms give the ride 3 s to reach its top stop.
        hold(-1, 100);
        assertEquals(96, player.getY());
        assertEquals(0, player.phase);
    }
}
