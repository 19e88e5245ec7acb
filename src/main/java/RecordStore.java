/*
 * Keeps string settings in a static Hashtable and stores them as a single record in the phone's
 * record store. load fills the table from that record, save writes the whole table back, and the
 * put and get methods touch only the table, so values read before load see only what put placed.
 * The record holds an int count followed by that many UTF key and value pairs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// The game's settings: key and value pairs kept in one record of the phone's record store.
public class RecordStore {

    private static final String STORE_NAME = "HugoBDF2";
    /**
     * Shared by every call; load adds pairs without clearing it, so a loaded key replaces a put
     * one and other keys stay.
     */
    private static Hashtable values = new Hashtable();

    // Opens the phone's record store and reads all pairs; false when there is none yet.
    public static boolean load() {
        try {
            // With false the open throws when no store exists yet; that lands in the catch and
            // load returns false. A short or damaged record also returns false, possibly after
            // some pairs were already put.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) values.put(in.readUTF(), in.readUTF());
            } finally {
                // Runs even when reading throws, so the store is not left open.
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Writes all pairs back.
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record; in a new store that record gets id 1, which load and
            // later saves address.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save only prints; the table keeps its values.
            System.out.println("Failed to save the record store");
        }
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static void put(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public static String getString(String key) {
        return (String) values.get(key);
    }

    public static int getInt(String key) {
        // A missing key or non-numeric text makes parseInt throw NumberFormatException.
        return Integer.parseInt((String) values.get(key));
    }
}
