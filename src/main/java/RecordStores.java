import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStores {

    /**
     * Opening with create true and closing at once leaves an empty store behind; any failure gives
     * false.
     */
    public static final boolean createStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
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
            RecordStore.openRecordStore(name, false).closeRecordStore();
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
        RecordStore rs = null;
        try {
            ret = (rs = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return ret;
        } catch (Exception ex) {
            closeAfterFailure(rs);
            return ret;
        }
    }

    public static final boolean setRecord(String name, int id, byte[] data) {
        RecordStore rs = null;
        try {
            (rs = RecordStore.openRecordStore(name, false)).setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            closeAfterFailure(rs);
            return false;
        }
    }

    /**
     * Failure returns the one-byte array {-1} rather than null, so a stored one-byte record
     * holding -1 reads the same as a failure.
     */
    public static final byte[] getRecord(String name, int id) {
        RecordStore rs = null;
        try {
            byte[] info = new byte[(rs = RecordStore.openRecordStore(name, false)).getRecordSize(id)];
            rs.getRecord(id, info, 0);
            rs.closeRecordStore();
            return info;
        } catch (Exception ex) {
            closeAfterFailure(rs);
            return new byte[]{-1};
        }
    }

    /**
     * A failed read or write skips the close that follows it, so the store is closed here; rs is
     * null when the open itself failed.
     */
    private static final void closeAfterFailure(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    public static final DataInputStream openResource(String path) {
        try {
            // Resolved through Object's class, so relative paths resolve against the java.lang
            // package and paths should start with "/". Returns null when the resource is missing
            // or building the stream throws.
            InputStream in = new Object().getClass().getResourceAsStream(path);
            return in == null ? null : new DataInputStream(in);
        } catch (Exception ex) {
            return null;
        }
    }

}
