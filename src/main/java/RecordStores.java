import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStores {

    /**
     * Opening with create true and closing at once leaves an empty store behind; any failure gives
     * false.
     */
    public static final boolean createStore(String name) {
        try {
            RecordStore rs;
            (rs = RecordStore.openRecordStore(name, true)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens without creating, so a missing store gives false instead of a new store.
     */
    public static final boolean storeExists(String name) {
        try {
            RecordStore rs;
            (rs = RecordStore.openRecordStore(name, false)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the new record id, or -1 when the store is missing or the write fails.
     */
    public static final int addRecord(String name, byte[] data) {
        int ret = -1;
        try {
            RecordStore rs;
            ret = (rs = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return ret;
        } catch (Exception ex) {
            return ret;
        }
    }

    public static final boolean setRecord(String name, int id, byte[] data) {
        int ret = 0;
        try {
            RecordStore rs;
            (rs = RecordStore.openRecordStore(name, false)).setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Failure returns the one-byte array {-1} rather than null, so a stored one-byte record
     * holding -1 reads the same as a failure.
     */
    public static final byte[] getRecord(String name, int id) {
        try {
            RecordStore rs;
            byte[] info = new byte[(rs = RecordStore.openRecordStore(name, false)).getRecordSize(id)];
            rs.getRecord(id, info, 0);
            rs.closeRecordStore();
            return info;
        } catch (Exception ex) {
            return new byte[]{-1};
        }
    }

    public static final DataInputStream openResource(String path) {
        try {
            // Resolved through Object's class, so relative paths resolve against the java.lang
            // package and paths should start with "/". Returns null if building the stream throws.
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception ex) {
            return null;
        }
    }

}
