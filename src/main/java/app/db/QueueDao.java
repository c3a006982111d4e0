/*
 * Stores the now-playing queue as rows of item id, item type and position, each keyed by its own
 * np_id. save asks exists whether the item's np_id is stored, then updates or inserts, writing a
 * new row id back into the item. replaceAll clears the queue and rebuilds it from a song list,
 * saving each song as a new item inside one transaction.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.CommonUtils;

import com.jallevia.app.x.item.queue.NowPlayingItem;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class QueueDao extends BaseDao {
	
	private SQLiteDatabase database;
	
	public QueueDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	private long insertItem(NowPlayingItem item) {
		ContentValues values = toContentValues(item);
		return database.insert(DatabaseHelper.TBL_QUEUE, null, values);
	}
	
	private ContentValues toContentValues(NowPlayingItem item) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_PLAYABLE_ITEM_ID, item.getPlayableItemId());
		values.put(DatabaseHelper.COL_ITEM_TYPE, item.getItemType());
		// Written as text, but the column's integer affinity stores numeric text such as "2" as an
		// integer.
		values.put(DatabaseHelper.COL_ORDER, String.valueOf(item.getOrder()));
		
		return values;
	}
	
	private ContentValues toUpdateValues(NowPlayingItem item) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_PLAYABLE_ITEM_ID, item.getPlayableItemId());
		values.put(DatabaseHelper.COL_ITEM_TYPE, item.getItemType());
		values.put(DatabaseHelper.COL_ORDER, String.valueOf(item.getOrder()));
		
		return values;
	}
	
	private long updateItem(NowPlayingItem item) {
		ContentValues values = this.toUpdateValues(item);
		// Returns the count of rows whose np_id matches.
		return database.update(DatabaseHelper.TBL_QUEUE, values, DatabaseHelper.COL_NP_ID + "=?", new String[] { String.valueOf(item.getNpId()) });
	}
	
	public void clear() {
		database.delete(DatabaseHelper.TBL_QUEUE, "1", null);
	}
	
	public void clearAll() {
		// Same statement as clear: both delete every queue row.
		database.delete(DatabaseHelper.TBL_QUEUE, "1", null);
	}
	
	public boolean exists(NowPlayingItem item) {
		if (item == null) {
			return false;
		}
		
		String query = "select " + DatabaseHelper.COL_NP_ID + " from " + DatabaseHelper.TBL_QUEUE + " where " + DatabaseHelper.COL_NP_ID + "=" + item.getNpId();
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(query, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				// Copies the id back only when the item has none. With id 0 the query seeks np_id
				// 0, which an autoincrement key never assigns on its own.
				if (item.getNpId() == 0) {
					item.setNpId(cursor.getInt(0));
				}
				
				return true;
			}
		} catch (Exception e) {
			// A failed query reports the item as existing, so save takes the update path.
			return true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}
	
	public int deleteBySong(Song song) {
		// Matches playable_item_id only, so it removes the song's rows whatever their item_type.
		return database.delete(DatabaseHelper.TBL_QUEUE, DatabaseHelper.COL_PLAYABLE_ITEM_ID + "=?", new String[] { String.valueOf(song.getId()) });
	}
	
	public void replaceAll(List<? extends Song> songs) {
		// The clear runs before and outside the transaction, so a later failure leaves the queue
		// empty rather than restoring the old items.
		this.clear();
		
		if (!CommonUtils.isNotEmpty(songs)) {
			return;
		}
		
		try {
			database.beginTransaction();
			int count = 0;
			
			for (Song song : songs) {
				NowPlayingItem item = new NowPlayingItem();
				item.setItemType(1);
				item.setPlayableItemId(song.getId());
				// Positions run 0, 1, 2 in list order; each new item has np_id 0, so save inserts
				// it.
				item.setOrder(count++);
				
				this.save(item);
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// When an exception skipped setTransactionSuccessful, this rolls back every item
			// inserted so far; the empty catch above swallows the exception.
			database.endTransaction();
		}
	}
	
	/**
	 * Synchronized on this DAO so the exists check and the write that follows are not interleaved
	 * between threads. Returns an update count for a stored item but the row id for a new one: an
	 * item inserted as row 7 returns 7 and gets np_id 7, while re-saving it returns 1.
	 */
	public synchronized long save(NowPlayingItem item) {
		if (item == null) {
			return 0;
		}
		
		if (this.exists(item)) {
			return this.updateItem(item);
		} else {
			long result = this.insertItem(item);
			if (result > 0) {
				item.setNpId((int) result);
			}
			
			return result;
		}
	}
}
