package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level's map. The file holds the level's look (Game.levelStyle), the size in cells, the cell
 * size, then one byte a cell for layer 0 (base) and layer 1 (top), row by row. A cell keeps the
 * tile frame + 1 in its low 6 bits (0 is empty) and the draw flags in the top 2.
 */
public final class Tiles {
    public int cols;
    public int rows;
    public byte cellWidth;
    public byte cellHeight;
    private byte[][] cells;

    public Tiles(String name) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(name)));
        // Loading a map also sets the level's look.
        Game.levelStyle = in.readByte();
        cols = in.readShort();
        rows = in.readShort();
        cellWidth = in.readByte();
        cellHeight = in.readByte();
        // A cell's index is row * cols + col, as the cells run row by row.
        cells = new byte[2][cols * rows];
        // A file shorter than both layers throws EOFException here.
        in.readFully(cells[0]);
        in.readFully(cells[1]);
        in.close();
        // GameWorld's bounds follow the last map loaded.
        GameWorld.setBounds(cols, rows, cellWidth, cellHeight);
    }

    public final byte cellAt(int layer, int index) {
        // An index outside the map reads as an empty cell.
        if (index < 0 || index >= cells[layer].length) {
            return 0;
        }
        return cells[layer][index];
    }

    public static final byte frameOf(byte cell) {
        return (byte) (cell & 0x3f);
    }

    public static final byte flagsOf(byte cell) {
        // cell is a signed byte and >> 6 copies the sign bit, so & 3 keeps just the two flag bits.
        // Cell 0x85 gives flags 2 and frame 5.
        return (byte) ((cell >> 6) & 3);
    }

    /**
     * A count, then records that each start with a type byte naming Unit's factory. A record the
     * factory cannot read is left out.
     */
    public static final Unit[] loadItems(String name) {
        // Reset before reading, so each load counts from 0 again.
        Unit.spawnCountA = 0;
        Unit.spawnCountB = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(name)));
            Unit[] units = new Unit[in.readShort()];
            int count = 0;
            for (int i = 0; i < units.length; i++) {
                Unit unit = null;
                // A type outside 0..10 adds nothing and reads only its type byte.
                switch (in.readByte()) {
                    case 0:
                        unit = Unit.readPickup(in);
                        break;
                    case 1:
                        unit = Unit.readDecor(in);
                        break;
                    case 2:
                        unit = Unit.readMine(in);
                        break;
                    case 3:
                        unit = Unit.readTrigger(in);
                        break;
                    case 4:
                        unit = Unit.readProp(in);
                        break;
                    case 5:
                        unit = Unit.readCrate(in);
                        break;
                    case 6:
                        unit = Unit.readDoor(in);
                        break;
                    case 7:
                        unit = Unit.readCamera(in);
                        break;
                    case 8:
                        unit = Unit.readBarrel(in);
                        break;
                    case 9:
                        unit = Unit.readElevator(in);
                        break;
                    case 10:
                        unit = Unit.readSoldier(in);
                        break;
                }
                if (unit != null) {
                    units[count++] = unit;
                }
            }
            in.close();
            // Trimmed to the units actually read.
            Unit[] loaded = new Unit[count];
            System.arraycopy(units, 0, loaded, 0, count);
            return loaded;
        } catch (IOException e) {
            e.printStackTrace();
            return new Unit[0];
        }
    }
}
