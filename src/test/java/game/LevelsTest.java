/*
 * Loads each of the eight level maps and item files. It checks that the count stored in the first
 * two bytes matches the units built, and that exactly one unit is a start point and one a level
 * end.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void everyLevelLoadsWholeWithOneStartAndOneEnd() throws Exception {
        for (int n = 0; n < 8; n++) {
            String name = "level" + n + ".map";
            new Tiles(name);
            byte[] file = ResourceLoader.getInstance().readBytes(name + ".items");
            Unit[] units = Tiles.loadItems(name + ".items");
            // A record a factory could not read is left out, so the counts would differ.
            assertEquals(name, file[0] << 8 | file[1] & 255, units.length);
            int starts = 0;
            int ends = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].mode == 3 && units[i].action == 17) {
                    starts++;
                }
                if (units[i].mode == 3 && units[i].action == 18) {
                    ends++;
                }
            }
            assertEquals(name + " start points", 1, starts);
            assertEquals(name + " level ends", 1, ends);
        }
    }
}
