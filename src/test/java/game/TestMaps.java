package game;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Writes game resources into the test classpath root, where ResourceLoader finds them. Use names
 * of your own (not the game's): the files stay there for every later test class.
 */
public final class TestMaps {
    /** A map in the Tiles format with 16x16 cells. */
    public static void map(String name, int levelStyle, int cols, int rows, byte[] base, byte[] top) throws Exception {
        // Header: style byte, columns and rows as shorts, cell width and height as bytes; nothing
        // checks base and top against columns and rows.
        DataOutputStream out = open(name);
        out.writeByte(levelStyle);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeByte(16);
        out.writeByte(16);
        out.write(base);
        out.write(top);
        out.close();
    }

    /** An items file: the count, then the records, each starting with its type byte. */
    public static void items(String name, byte[][] records) throws Exception {
        DataOutputStream out = open(name);
        // The count goes as a big-endian short, only its low 16 bits kept, as LevelsTest reads it
        // back.
        out.writeShort(records.length);
        for (int i = 0; i < records.length; i++) {
            out.write(records[i]);
        }
        out.close();
    }

    /** One record: layout has a letter a value, b byte, s short, i int. */
    public static byte[] record(String layout, int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The values drive the loop: layout needs a letter for each, extra letters are ignored,
        // and any letter but b or s writes an int.
        for (int i = 0; i < values.length; i++) {
            switch (layout.charAt(i)) {
                case 'b':
                    // Only the low 8 bits are written; record("bs", 1, 300) gives the bytes 01 01
                    // 2C.
                    out.writeByte(values[i]);
                    break;
                case 's':
                    out.writeShort(values[i]);
                    break;
                default:
                    out.writeInt(values[i]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A sheet of flags.length 16x16 green frames side by side, anchored bottom-centre, with the
     * given tile types; anims[a] holds frame, duration pairs.
     */
    public static void sheet(String name, byte[] flags, short[][] anims) throws Exception {
        // Each frame takes 16 pixels of width, so three flags make a 48x16 image.
        BufferedImage image = new BufferedImage(16 * flags.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < 16; y++) {
                // TYPE_INT_RGB has no alpha, so every frame is fully opaque.
                image.setRGB(x, y, 0x00ff00);
            }
        }
        // The PNG shares its base name with the .spr file.
        ImageIO.write(image, "png", file(name + ".png"));
        DataOutputStream out = open(name + ".spr");
        out.writeShort(flags.length);
        for (int i = 0; i < flags.length; i++) {
            // Frame i sits at x 16*i, y 0, is 16 by 16 and anchored at 8, 16, its bottom centre;
            // frame 2 starts at x 32.
            out.write(record("ssssssb", 16 * i, 0, 16, 16, 8, 16, flags[i]));
        }
        out.writeShort(anims.length);
        for (int i = 0; i < anims.length; i++) {
            // The count byte is the number of pairs, so {0, 5, 1, 5} writes 2 and then four
            // shorts.
            out.writeByte(anims[i].length / 2);
            for (int j = 0; j < anims[i].length; j++) {
                out.writeShort(anims[i][j]);
            }
        }
        out.close();
    }

    /** A headless MicroEmulator device, so that Image and Font work outside the emulator. */
    public static void device() throws Exception {
        // Nothing is shown or typed here, so there is no display component or input method.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestMaps.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are always refused.
                return false;
            }
        };
        // Sets the device for the whole JVM, so later Image and Font calls in any test use it.
        DeviceFactory.setDevice(DeviceImpl.create(context, TestMaps.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    private static File file(String name) throws Exception {
        // Works only while the classpath root is a directory, not a jar.
        return new File(new File(TestMaps.class.getResource("/").toURI()), name);
    }

    private static DataOutputStream open(String name) throws Exception {
        // An existing file of that name is truncated and replaced; callers close the stream.
        return new DataOutputStream(new FileOutputStream(file(name)));
    }
}
