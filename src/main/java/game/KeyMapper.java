package game;

/**
 * Turns a device key code into the game's key char. KeyMapHolder keeps the one in use.
 */
public abstract class KeyMapper {
    /**
     * Game.keyIndex reads chars 0 to 6 and 9 as mapped keys.
     */
    public abstract char mapKey(int keyCode);
}
