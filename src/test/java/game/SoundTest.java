/*
 * Turns sound off with the menu's second item, which leaves the menu open. After a restart that
 * sets soundEnabled back to true, both the flag and the SoundPlayer must be off again.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

public class SoundTest {
    @Test
    public void theSoundChoiceIsKeptAcrossARestart() {
        Host.start();
        assertTrue(GameMIDlet.soundEnabled);
        Host.choose(1);
        assertFalse(GameMIDlet.soundEnabled);
        assertTrue(Host.inMenu());
        Host.restart();
        assertFalse(GameMIDlet.soundEnabled);
        assertFalse(SoundPlayer.getInstance().enabled);
    }
}
