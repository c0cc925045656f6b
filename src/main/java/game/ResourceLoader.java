/*
 * Loads a named resource whole into a byte array through one lazily created shared loader;
 * SpriteSheet and Tiles read their .png, .spr and map files this way.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JAR's resources whole. Names are taken from the JAR's root, with or without the
 * leading slash.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static final ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final byte[] readBytes(String name) throws IOException {
        // Without the added slash the lookup would be relative to this class's package, game.
        InputStream in = getClass().getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name);
        if (in == null) {
            // A missing resource surfaces as an IOException whose message is the name.
            throw new IOException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
