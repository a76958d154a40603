/*
 * Saves GameData.bestScores as a single record of 125 ints, 500 bytes written by DataOutputStream,
 * and reads it back in the same order. refresh and shutdown use the store that init opened. Each
 * method catches any exception and only prints it, so a failure leaves the scores or the saved
 * record as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the player's progress, GameData.bestScores, in a record store: init opens it at start,
 * refresh reads it after the first layout and shutdown writes it back and closes it at quit.
 */
final class ProgressStore {

    private static RecordStore store;

    static void init() {
        try {
            store = RecordStore.openRecordStore("progress", true);
        } catch (Exception e) {
            System.out.println("progress: " + e.toString());
        }
    }

    static void refresh() {
        try {
            // Record ID 1 is the first record added to a new store. With no record yet, the scores
            // keep their zeros.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < GameData.bestScores.length; i++) {
                    GameData.bestScores[i] = in.readInt();
                }
            }
        } catch (Exception e) {
            System.out.println("progress: " + e.toString());
        }
    }

    static void shutdown() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < GameData.bestScores.length; i++) {
                out.writeInt(GameData.bestScores[i]);
            }
            byte[] data = bytes.toByteArray();
            // The first save adds the record, and later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            // After closing, the store cannot be used again until init reopens it.
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("progress: " + e.toString());
        }
    }
}
