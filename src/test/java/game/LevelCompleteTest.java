/*
 * Ends level 0 by raising the first world event, then checks the summary. Its total is 500 plus
 * three GameWorld bonuses; it ends the summary text after text 13 and becomes the score. FIRE then
 * loads level 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelCompleteTest {
    @Test
    public void aCompletedLevelShowsTheSummaryAndOpensTheNextLevel() {
        Host.start();
        Host.play("ABC");
        // what the level-end trigger does when the player reaches it
        GameWorld.events[0] = true;
        Host.await("the summary", () -> Game.screenId == 12 && Host.screenType() == 0);
        int total = 500 + GameWorld.getStealthBonus() + GameWorld.getHealthBonus() + GameWorld.getBonus();
        // 950 minus 500 leaves 450 for the three bonuses together on a fresh level-0 run.
        assertEquals(950, total);
        assertTrue(new String(Host.game.screen.text).endsWith(Game.texts[13] + " " + total));
        assertEquals(total, Game.score);
        Host.press(Host.FIRE);
        Host.awaitPlay();
        assertEquals(1, Game.level);
    }
}
