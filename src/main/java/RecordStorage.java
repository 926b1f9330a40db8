/*
 * Saves and loads byte records in one named record store, opening and closing the store around
 * each call.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	public RecordStore store;
	public String name;

	public RecordStorage(String rsName) {
		name = rsName;
	}

	public final int saveRecord(int id, byte[] data) {
		try {
			store = RecordStore.openRecordStore(name, true);
			try {
				// An unknown id makes getRecord throw, so a new record is added and its new id
				// returned.
				store.getRecord( id );
				store.setRecord( id, data, 0, data.length );
			} catch(InvalidRecordIDException reuse) {
				id = store.addRecord( data, 0, data.length );
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception ex) {
		}
		return id;
	}

	public final byte[] loadRecord(int id) {
		try {
			store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord( id );
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception ex) {
			// A missing store, missing record or other failure yields null.
			return null;
		}
	}
}
