/*
 * Saves and loads byte-array records in a named MIDP RecordStore. Each method opens the store
 * (creating it if needed) into the shared recordStore field, works on it, then closes it and
 * clears the field. Records shorter than 8 bytes count as cleared slots: readRecords skips them,
 * writeRecord fills the first one, and writeRecords blanks every slot before rewriting. Record ids
 * are read as 1 to getNumRecords().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
    /**
     * Set only while a method is using the store; it is cleared after each close or failure.
     */
    public RecordStore recordStore = null;

    /**
     * Returns the stored records of at least 8 bytes in id order. An empty store gives an empty
     * Vector and sets FavoritesList.reloadNeeded false. Any failure returns null.
     */
    public final Vector readRecords(String rsName) {
        Vector records = null;

        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(rsName, true);
            }

            int count;
            if ((count = recordStore.getNumRecords()) == 0) {
                records = new Vector<>();
                FavoritesList.reloadNeeded = false;
            } else {
                records = new Vector<>();
                for (int index = 0; index < count; index++) {
                    byte[] data;
                    // Record ids start at 1, so slot index i is record i + 1.
                    if ((data = recordStore.getRecord(index + 1)).length >= 8) {
                        records.addElement(data);
                    }
                }
            }

            // Each open must be matched by a close, or MIDP keeps the store open.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
            recordStore = null;
            FavoritesList.reloadNeeded = false;
            ex.printStackTrace();
        }

        return records;
    }

    /**
     * Reuses the first cleared slot if there is one, otherwise appends. Returns false when the
     * write fails.
     */
    public final boolean writeRecord(String rsName, byte[] data) {
        try {
            int count;
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(rsName, true);
            }

            if ((count = recordStore.getNumRecords()) != 0) {
                // Reuse the first cleared slot (shorter than 8 bytes) if there is one
                for (int index = 0; index < count; index++) {
                    byte[] stored = recordStore.getRecord(index + 1);
                    if (stored.length < 8) {
                        recordStore.setRecord(index + 1, data, 0, data.length);
                        recordStore.closeRecordStore();
                        recordStore = null;
                        return true;
                    }
                }

                // No cleared slot was found, so the data goes in a new record at the end.
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
            recordStore = null;
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public final boolean deleteStore(String rsName) {
        boolean ok = true;

        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(rsName, true);
            }

            // Closed first because MIDP will not delete a record store that is still open.
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(rsName);
            if (recordStore != null) {
                recordStore = null;
            }
        } catch (Exception ex) {
            recordStore = null;
            ok = false;
            ex.printStackTrace();
        }

        return ok;
    }

    /**
     * Replaces the store's contents with records, in order, and returns false on any failure. An
     * empty list removes the store when it has two or more records.
     */
    public final boolean writeRecords(String rsName, Vector records) {
        boolean ok = true;

        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(rsName, true);
            }

            int count;
            if ((count = recordStore.getNumRecords()) == 0) {
                if (records.size() == 0) {
                    return true;
                }
                for (int index = 0; index < records.size(); index++) {
                    byte[] data = (byte[]) records.elementAt(index);
                    recordStore.addRecord(data, 0, data.length);
                }
            } else if (count == 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(rsName);
                recordStore = null;
                return writeRecords(rsName, records);
            } else {
                if (records.size() == 0) {
                    return deleteStore(rsName);
                }
                // Clear every slot before writing the new records
                for (int index = 0; index < count; index++) {
                    // Each slot is set to the one byte "0", shorter than 8, so readRecords skips
                    // leftovers and writeRecord can reuse them.
                    recordStore.setRecord(index + 1, "0".getBytes("UTF-8"), 0, "0".getBytes("UTF-8").length);
                }

                // Records past the last existing slot are appended
                for (int index = 0; index < records.size(); index++) {
                    byte[] data = (byte[]) records.elementAt(index);
                    // Existing slots are overwritten first and extra records are appended. With 5
                    // slots and 3 records, slots 4 and 5 stay cleared. With 2 slots and 4 records,
                    // records 3 and 4 are added.
                    if (index < count) {
                        recordStore.setRecord(index + 1, data, 0, data.length);
                    } else {
                        recordStore.addRecord(data, 0, data.length);
                    }
                }
            }

            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
            ok = false;
            recordStore = null;
            ex.printStackTrace();
        }

        return ok;
    }
}
