/*
 * Starts on the main menu and checks that GameMIDlet is the running MIDlet. It then picks EXIT and
 * waits until the emulator no longer runs it.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.alexa.GameMIDlet;

public class StartTest {
    @Test
    public void startsOnTheMainMenuAndExitEndsTheMidlet() {
        Host.start();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        Host.choose(2);
        Host.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
