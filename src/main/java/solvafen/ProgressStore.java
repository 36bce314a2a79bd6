/*
 * Each call opens the "progress" store, creating it if absent, reads or writes record 1 and closes
 * it; a RecordStoreException is swallowed, so loadLevel falls back to 0 and saveLevel returns
 * without reporting.
 */
package solvafen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record 1, byte 0, of record store "progress" holds the highest stage index reached.
 */
public final class ProgressStore {

	public static final int loadLevel() {
		int level = 0;

		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);

			if (store.getNumRecords() > 0) {
				level = store.getRecord(1)[0];
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		return level;
	}

	public static final void saveLevel(byte level) {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			byte[] record = new byte[1];
			record[0] = level;

			// The first save adds the record, which a new store numbers 1; later saves overwrite
			// record 1.
			if (store.getNumRecords() <= 0) {
				store.addRecord(record, 0, 1);
			} else {
				store.setRecord(1, record, 0, 1);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
