/*
 * Loads sounds from resources into Mobile Media API players and plays them by slot number through
 * one shared instance. loadSound maps a file extension to a content type, checks it against the
 * types the platform reports, reads the file into memory and keeps a realized player in one of 24
 * slots, returning its index or -1. startSound walks a player to the started state, stopAll stops
 * every started player, and playerUpdate stops a player at end of media.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private boolean[] typeSupported = new boolean[4];

    /**
     * Field initializers run before the constructor body, so this list is ready when
     * initSupportedTypes checks it.
     */
    private String[] supportedTypes = Manager.getSupportedContentTypes(null);

    private byte lastIndex = -1;

    /**
     * Slots filled in order by loadSound; lastIndex is the last slot used, and -1 when none is.
     */
    private Player[] players = new Player[24];

    /**
     * When false, startSound does nothing; the menu toggle keeps it equal to the sound setting.
     */
    public boolean enabled = true;

    private static SoundPlayer instance;

    /** Creates a new instance of SoundPlayer */
    public SoundPlayer() {
      initSupportedTypes();
    }

    public static final SoundPlayer getInstance(){
      if(instance == null){
        instance = new SoundPlayer();
      }
      return instance;
    }

    /**
     * Cargar audio.<br>
     */
     public final byte loadSound(String fileName){
       if(fileName == null){
         return -1;
       }
       String type = typeForFileName(fileName);
       if(type == null || !isSupportedType(type)){
         return -1;
       }
       //Crear el objeto Player a partir del nombre de archivo
       Player player = createPlayer(fileName, type);
       //Si el objeto Player es nulo, retornar -1
       if(player == null){
         return -1;
       }
       // The slot index only grows, up to the last slot, so once 24 sounds are loaded, later loads
       // close their player and return -1.
       if(lastIndex < 23){
         lastIndex++;
         players[lastIndex] = player;
         // Each start plays the sound once.
         players[lastIndex].setLoopCount(1);
       }
       else {
         player.close();
         return -1;
       }
       return lastIndex;
     }

    private final boolean isSupportedType( String type ) {
        int length = supportedTypes.length;
        for (int i = 0; i < length; ++i) {
            // An exact, case-sensitive match against the platform list.
            if (type.equals(supportedTypes[i])) {
                return true;
            }
        }
        return false;
    }

    private final void initSupportedTypes(){
      for(int i = 0; i < 4; i++){
        String type = null;
        switch(i){
          case 0:
            type = "audio/midi";
            break;
          case 1:
            type = "audio/wav";
            break;
          case 2:
            type = "audio/mp3";
            break;
          default:
            type = "audio/amr";
            break;
        }
        // Records which of the four listed formats the platform reports.
        typeSupported[i] = isSupportedType(type);
      }
    }

    /**
     * Takes the text from the last dot and lower-cases it, so "Theme.MID" gives ".mid" and
     * audio/midi; any other extension gives null, which loadSound rejects.
     */
    private static String typeForFileName(String fileName) {
        String type = null;

        // extrae la extensión del nombre de archivo e intenta determinar el tipo
        String extension = fileName.substring( fileName.lastIndexOf('.') );
        extension = extension.toLowerCase();
        if (extension.equals( ".mid" )) {
            type = "audio/midi";
        } else if (extension.equals( ".wav" )) {
            type = "audio/wav";
        } else if (extension.equals( ".amr" )) {
            type = "audio/amr";
        } else if (extension.equals( ".mp3" )) {
            type = "audio/mp3";
        } else if (extension.equals( ".mp4" )) {
            type = "audio/mp4";
        }

        return type;
    }

    public final void startSound(int id) {
        // Negative ids are ignored, and so is every call while sound is disabled.
        if(!enabled || id < 0 || id > 24){
          return;
        }
        advancePlayer(players[id]);
    }

    /**
     * Realizes and prefetches the player as needed, recursing until PREFETCHED, then starts it.
     * A player that is already STARTED is left alone. Any exception is dropped and the sound
     * simply does not play.
     */
    private final void advancePlayer(Player player) {
        if (player != null) {
            try {
                switch (player.getState()) {
                    case Player.UNREALIZED:
                        player.realize();
                        player.prefetch();
                        advancePlayer(player);
                        break;

                    case Player.REALIZED:
                        player.prefetch();
                        advancePlayer(player);
                        break;

                    case Player.PREFETCHED:
                        player.start();
                        break;
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls stop until the player leaves the started state, dropping any exception that stop
     * throws.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            while (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch ( Exception e ) {
                }
            }
        }
    }

    public final void stopAll(){
      for(int i = 0; i < 24; i++){
        stopPlayer(players[i]);
      }
    }

    /**
     * Reads the whole resource into memory and creates the player from that byte stream, realizing
     * it at once so startSound usually needs only prefetch and start. On any failure the partly
     * built player is closed and null is returned.
     */
    private static Player createPlayer(String soundFile, String type) {
        Player player = null;

        try {
            byte[] data = ResourceLoader.getInstance().readBytes(soundFile);
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            player = Manager.createPlayer(is, type);
            player.realize();
        } catch ( Exception e ) {
            if (player != null) {
                player.close();
                player = null;
            }
        }

        return player;
    }

    /**
     * Stops the player when it reports end of media; other events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                player.stop();
            } catch( Exception e ) {
            }
        }
    }
}
