package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The bookmarks, one StoredRecord each, in the record store "bookmarks".
 */
public final class BookmarkStore {

	private RecordStore store;

	public BookmarkStore() throws RecordStoreException {
		store = RecordStore.openRecordStore("bookmarks", true);
	}

	/**
	 * The bookmarks in the order they were added.
	 */
	public final Vector getBookmarks() throws RecordStoreException {
		Vector bookmarks = new Vector();
		for (int id = 1; id < store.getNextRecordID(); id++) {
			StoredRecord record = read(id);
			if (record != null) {
				bookmarks.addElement(record);
			}
		}
		return bookmarks;
	}

	/**
	 * Returns null for the id of a deleted bookmark.
	 */
	private StoredRecord read(int id) throws RecordStoreException {
		try {
			return new StoredRecord(store.getRecord(id));
		} catch (InvalidRecordIDException e) {
			return null;
		}
	}

	public final void add(String category, String recordId, String name) throws RecordStoreException {
		byte[] bytes = new StoredRecord(category, recordId, name, 0).serialize();
		store.addRecord(bytes, 0, bytes.length);
	}

	/**
	 * Deletes the bookmark of that name; names are unique.
	 */
	public final void delete(StoredRecord record) throws RecordStoreException {
		for (int id = 1; id < store.getNextRecordID(); id++) {
			StoredRecord stored = read(id);
			if (stored != null && stored.getName().equals(record.getName())) {
				store.deleteRecord(id);
				return;
			}
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
