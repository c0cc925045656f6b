/*
 * Plays as ABC and checks that level 0 starts with the player at the level start. Holding RIGHT
 * for 600 ms, about twenty 30 ms steps, must move the player right.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

public class PlayTest {
    @Test
    public void playLoadsLevelZeroAndPlayBegins() {
        Host.start();
        Host.play("ABC");
        assertEquals("ABC", GameMIDlet.playerName);
        assertEquals(0, Game.level);
        assertEquals(GameWorld.startX, GameWorld.player.getX());
        int x = GameWorld.player.getX();
        Host.hold(Host.RIGHT, 600);
        assertTrue(GameWorld.player.getX() > x);
    }
}
