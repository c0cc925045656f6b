/*
 * Fills the records with six players scoring 1000 to 6000, then plays as ABC with a score of 0 and
 * loses all three lives. After each of the first two losses FIRE answers the retry question and
 * the level restarts at full life. After the last, the game over screen leads to the records,
 * where ABC is selected.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

public class GameOverTest {
    @Test
    public void losingEveryLifeLeadsToGameOverAndTheRecords() {
        Host.start();
        // six players with better scores before this one
        for (int i = 1; i <= 6; i++) {
            GameMIDlet.playerName = "P" + i;
            Game.score = 1000 * i;
            Records.store(1L, 0, 0, 0);
        }
        // The loop left "P6" here; clearing it and the score puts this run below all six stored
        // players.
        GameMIDlet.playerName = "";
        Game.score = 0;
        Host.play("ABC");
        for (int life = 3; life > 0; life--) {
            assertEquals(life, Game.lives);
            // Each bounce must cost exactly one life, since the next pass expects Game.lives one
            // lower.
            GameWorld.player.bounce(-100);
            if (life > 1) {
                Host.await("the retry question", () -> Host.screenType() == 3);
                Host.press(Host.FIRE);
                Host.await("the level again", () -> GameWorld.player.life == 100);
            }
        }
        Host.await("game over", () -> Game.screenId == 10 && Host.screenType() == 5 && Host.game.screen.finished);
        Host.press(Host.FIRE);
        Host.await("the records", () -> Host.screenType() == 1);
        // With 6000 down to 1000 ahead of 0, ABC ranks seventh; the list keeps six rows, the sixth
        // holding rank 7.
        assertEquals(7, Game.selectedRecord);
        assertEquals(6, Game.records.length);
        assertEquals("P6", Game.records[0].player);
        assertEquals(7, Game.records[5].rank);
        assertEquals("ABC", Game.records[5].player);
        Host.press(Host.FIRE);
        Host.await("the main menu", Host::inMenu);
    }
}
