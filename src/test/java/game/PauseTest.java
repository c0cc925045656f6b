/*
 * Finishes level 0, starts level 1, then pauses with the right soft key and picks the third pause
 * item to reach the main menu. After a restart, level 1 and score 950 remain, and PLAY resumes
 * level 1 without name entry.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseAndQuitReturnToTheMenuWithProgressKept() {
        Host.start();
        Host.play("ABC");
        GameWorld.events[0] = true;
        Host.await("the summary", () -> Host.screenType() == 0);
        Host.press(Host.FIRE);
        Host.awaitPlay();
        Host.press(Host.RIGHT_SOFT);
        Host.await("the pause menu", () -> Host.screenType() == 6);
        Host.choose(2);
        Host.await("the main menu", Host::inMenu);
        Host.restart();
        assertEquals(1, Game.level);
        assertEquals(950, Game.score);
        Host.choose(0);
        Host.awaitPlay();
        assertEquals(1, Game.level);
    }
}
