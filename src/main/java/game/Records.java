package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

/**
 * One row of the high-score table, which is kept in the "records" record store: each player's
 * best score and the level it was reached on.
 */
public final class Records {
    /** Rows shown before the player's own row. */
    private static final int TOP = 5;

    public int rank;
    /** The level the score was reached on, as shown in the table. */
    public String level;
    public String player;
    public long score;

    /**
     * Closes the open attempt, keeping its score for the player when it beats the player's best,
     * and with begin set opens a new one (Game.recordKey). An attempt of 0 is none. A level or
     * score of 0 takes Game's current one.
     */
    public static final void store(long attempt, int begin, int level, int score) {
        if (attempt != 0L) {
            keep(level != 0 ? level : Game.level, score != 0 ? score : Game.score);
        }
        if (begin != 0) {
            Game.recordKey = System.currentTimeMillis();
        }
    }

    private static void keep(int level, long score) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameMIDlet.playerName);
            out.writeLong(score);
            // The level is stored as is; read adds 1, so level 0 shows as "L1".
            out.writeByte(level);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("records", true);
            int own = 0;
            // Ids are tried from 1 up to the next id; read returns null for a removed id.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                Records row = read(store, id);
                if (row != null && row.player.equals(GameMIDlet.playerName)) {
                    // -1 marks a best that is not beaten (equal counts as not beaten), so nothing
                    // is written.
                    own = row.score < score ? id : -1;
                    break;
                }
            }
            if (own == 0) {
                store.addRecord(data, 0, data.length);
            } else if (own > 0) {
                store.setRecord(own, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Records read(RecordStore store, int recordId) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            Records row = new Records();
            row.player = in.readUTF();
            row.score = in.readLong();
            row.level = "L" + (in.readByte() + 1);
            return row;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills Game.records with the best rows, then the player's own row at its rank when it is
     * lower; Game.selectedRecord is the player's rank (0 without a row).
     */
    public static final void load() {
        Records[] all = new Records[0];
        try {
            RecordStore store = RecordStore.openRecordStore("records", true);
            int count = 0;
            all = new Records[store.getNumRecords()];
            // count caps the rows at the number the store reported.
            for (int id = 1; id < store.getNextRecordID() && count < all.length; id++) {
                Records row = read(store, id);
                if (row != null) {
                    // insertion by score, best first
                    int at = count;
                    // The strict < keeps equal scores in store order.
                    while (at > 0 && all[at - 1].score < row.score) {
                        all[at] = all[at - 1];
                        at--;
                    }
                    all[at] = row;
                    count++;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.selectedRecord = 0;
        // At most 5 rows are shown before the player's own.
        int shown = Math.min(TOP, all.length);
        for (int i = 0; i < all.length; i++) {
            all[i].rank = i + 1;
            if (all[i].player.equals(GameMIDlet.playerName)) {
                Game.selectedRecord = i + 1;
            }
        }
        // Example: the player ranked 8th gives 6 rows, the last one rank 8.
        boolean ownBelow = Game.selectedRecord > shown;
        Game.records = new Records[shown + (ownBelow ? 1 : 0)];
        System.arraycopy(all, 0, Game.records, 0, shown);
        if (ownBelow) {
            Game.records[shown] = all[Game.selectedRecord - 1];
        }
    }
}
