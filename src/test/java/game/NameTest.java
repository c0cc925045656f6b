/*
 * Opens name entry from PLAY and shows that FIRE after only "AB" keeps the name screen and buffer.
 * Three CLEAR presses, enough to empty "AB" and press once more, return to the main menu with no
 * player name.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

public class NameTest {
    @Test
    public void nameEntryRefusesFewerThanThreeLettersAndAnEmptyOneGoesBack() {
        Host.start();
        Host.choose(0);
        Host.await("name entry", () -> Host.screenType() == 2 && Game.nameInput);
        Host.type("AB");
        Host.press(Host.FIRE);
        assertEquals(2, Host.screenType());
        assertEquals("AB", Game.nameBuffer.toString());
        Host.press(Host.CLEAR);
        Host.press(Host.CLEAR);
        Host.press(Host.CLEAR);
        Host.await("the main menu", Host::inMenu);
        assertEquals("", GameMIDlet.playerName);
    }
}
