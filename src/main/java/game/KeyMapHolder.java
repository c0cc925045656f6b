/*
 * Static entry point that forwards key code translation to a replaceable KeyMapper.
 */
package game;

public final class KeyMapHolder {
    public static KeyMapper keyMapper = new KeyCodeMapper();

    public static char mapKey(int keyCode){
        return keyMapper.mapKey(keyCode);
    }
}
