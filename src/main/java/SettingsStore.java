import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Key/value settings kept in one RMS record store, one record a key.
 */
public final class SettingsStore {

    /** Name of the record store */
    private String storeName;

    /** Record store opened by the last load or save, or null */
    private RecordStore recordStore;

    /** Values loaded or put */
    private Hashtable values = new Hashtable();

    public SettingsStore(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Reads every stored key into memory.
     */
    public void load() throws RecordStoreException {
        RecordEnumeration records = open().enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                values.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        } finally {
            records.destroy();
        }
    }

    /** @return the value of the key, or null when it is absent */
    public String get(String key) {
        return (String) values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Stores the values held here; stored keys that are not held here stay.
     *
     * @return 0 on success, 1 when the phone has no room left
     */
    public int save() throws RecordStoreException {
        return save(false);
    }

    /**
     * Stores the values held here.
     *
     * @param replace true drops the stored keys that are not held here
     * @return 0 on success, 1 when the phone has no room left
     */
    public int save(boolean replace) throws RecordStoreException {
        RecordStore store = open();
        Hashtable pending = new Hashtable();
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            pending.put(key, values.get(key));
        }
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                String key = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
                if (pending.containsKey(key)) {
                    byte[] record = toRecord(key, (String) pending.remove(key));
                    store.setRecord(id, record, 0, record.length);
                } else if (replace) {
                    store.deleteRecord(id);
                }
            }
            records.destroy();
            for (Enumeration keys = pending.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                byte[] record = toRecord(key, (String) pending.get(key));
                store.addRecord(record, 0, record.length);
            }
        } catch (RecordStoreFullException e) {
            return 1;
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        return 0;
    }

    /**
     * Loads the store and reads the hidden flag.
     *
     * @param absent the flag when the key is not stored
     * @return 1 when the flag is on, else 0
     */
    public int readFlag(boolean absent) throws RecordStoreException {
        String flag = loadSetting(FileExplorerMidlet.HIDDEN_KEY);
        return (flag == null ? absent : flag.equalsIgnoreCase("On")) ? 1 : 0;
    }

    /** Loads the store and returns the value of the key, or null */
    public String loadSetting(String key) throws RecordStoreException {
        load();
        return get(key);
    }

    /** Closes the record store; the loaded values stay readable. */
    public void close() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /** Opens the store afresh, so it shows what other SettingsStores have saved meanwhile. */
    private RecordStore open() throws RecordStoreException {
        close();
        recordStore = RecordStore.openRecordStore(storeName, true);
        return recordStore;
    }

    private static byte[] toRecord(String key, String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeUTF(value);
        out.close();
        return bytes.toByteArray();
    }
}
