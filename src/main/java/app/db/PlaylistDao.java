/*
 * Persists playlists and their membership: playlist rows hold a name and two timestamps, and
 * playlist_detail rows link a song id to a playlist id. addSongs and delete wrap their multi-step
 * writes in a transaction, and addSongs refreshes the playlist's modified time through save on
 * each added song. getAll returns every playlist with its link count and total song duration from
 * one query, most recently modified first. Songs can only be added to a playlist that already has
 * a stored id.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.CommonUtils;

import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;

import model.ContentCounts;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao extends BaseDao {
	
	private SQLiteDatabase database;
	
	public PlaylistDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * The id is omitted so SQLite assigns it; save does not copy that new id back into the
	 * Playlist.
	 */
	private ContentValues toContentValues(Playlist playlist) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_NAME, playlist.getName());
		values.put(DatabaseHelper.COL_CREATED_DATE, playlist.getDateAdded());
		values.put(DatabaseHelper.COL_UPDATED_DATE, playlist.getDateModified());
		
		return values;
	}
	
	private ContentValues toDetailValues(Song song, Playlist playlist) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_SONG_ID, song.getId());
		values.put(DatabaseHelper.COL_PLAYLIST_ID, playlist.getId());
		
		return values;
	}
	
	/**
	 * created_date is left out, so re-saving a playlist never changes when it was created.
	 */
	private ContentValues toUpdateValues(Playlist playlist) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_NAME, playlist.getName());
		values.put(DatabaseHelper.COL_UPDATED_DATE, playlist.getDateModified());
		
		return values;
	}
	
	private Playlist cursorToPlaylist(Cursor cursor) {
		Playlist playlist = new Playlist();
		
		playlist.setId(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COL_ID)));
		playlist.setName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_NAME)));
		playlist.setDateAdded(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COL_CREATED_DATE)));
		playlist.setDateModified(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COL_UPDATED_DATE)));
		// count and duration are computed by getAll's query, so this mapper only fits cursors from
		// that query.
		playlist.setCount(cursor.getInt(cursor.getColumnIndex("count")));
		playlist.setDuration(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COL_DURATION)));
		
		return playlist;
	}
	
	public ContentCounts addSongs(List<? extends Song> songs, Playlist playlist) {
		// Returns null, not empty counts, for no songs, a null playlist, an unsaved playlist (id
		// 0) or an id with no row.
		if (!CommonUtils.isNotEmpty(songs) || playlist == null || playlist.getId() == 0
				|| !DbUtils.rowExists(database, DatabaseHelper.TBL_PLAYLIST, DatabaseHelper.COL_ID + "=" + playlist.getId())) {
			return null;
		}
		
		ContentCounts counts = new ContentCounts();
		
		try {
			database.beginTransaction();
			
			for (Song song : songs) {
				// An existing pair counts as skipped. Adding songs 3, 5, 3 to a playlist already
				// holding 5 gives one added and two skipped.
				if (DbUtils.rowExists(database, DatabaseHelper.TBL_PLAYLIST_DETAIL, DatabaseHelper.COL_SONG_ID + "="
						+ song.getId() + " and " + DatabaseHelper.COL_PLAYLIST_ID + "=" + playlist.getId())) {
					counts.incrementSkipped();
					continue;
				}
				
				boolean result = database.insert(DatabaseHelper.TBL_PLAYLIST_DETAIL, null, this.toDetailValues(song, playlist)) != -1;
				
				if (result) {
					counts.incrementAdded();
					// Each successful insert re-saves the playlist with a fresh modified time on
					// the same connection, inside this transaction.
					playlist.setDateModified(System.currentTimeMillis());
					this.save(playlist);
				}
			}
			
			// If anything in the loop throws, this is never reached, so endTransaction rolls back
			// all links and timestamps and the exception propagates.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return counts;
	}
	
	/**
	 * Empties the playlist, keeping the playlist itself. Returns the number of songs taken out.
	 */
	public int removeAllSongs(Playlist playlist) {
		return database.delete(DatabaseHelper.TBL_PLAYLIST_DETAIL, DatabaseHelper.COL_PLAYLIST_ID + "=?",
				new String[] { String.valueOf(playlist.getId()) });
	}
	
	public void clearAll() {
		// Deletes every playlist row; the playlist_detail rows are left in place.
		database.delete(DatabaseHelper.TBL_PLAYLIST, "1", null);
	}

	public List<Playlist> getAll() {
		String query = String.format(
				"select t1.%1$s, t1.%2$s, t1.%3$s, t1.%4$s, (select count(*) from %5$s where t1.%1$s=%6$s) as count, " +
						"sum(%7$s) as duration from playlist t1 left join (select * from playlist_detail t2 inner join song t3 on t3.id=t2.song_id) on t1.id=playlist_id group by t1.id " +
						"order by t1.updated_date desc", 
				DatabaseHelper.COL_ID, DatabaseHelper.COL_NAME, DatabaseHelper.COL_CREATED_DATE, 
				DatabaseHelper.COL_UPDATED_DATE, 
				DatabaseHelper.TBL_PLAYLIST_DETAIL, DatabaseHelper.COL_PLAYLIST_ID, DatabaseHelper.COL_DURATION);
		
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(query, null);
			
			if (cursor == null) {
				return null;
			}
			
			List<Playlist> playlists = new ArrayList<Playlist>();
			
			// An empty table gives an empty list; a null cursor or any exception gives null.
			while (cursor.moveToNext()) {
				Playlist pl = this.cursorToPlaylist(cursor);
				pl.setType(6);
				playlists.add(pl);
			}
			
			return playlists;
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	public int delete(Playlist playlist) {
		if (playlist == null) {
			return 0;
		}
		
		// The early return inside try still reaches endTransaction, which commits nothing because
		// success was never marked.
		database.beginTransaction();
		
		try {
			int result = database.delete(DatabaseHelper.TBL_PLAYLIST, DatabaseHelper.COL_ID + "=?",
					new String[] { String.valueOf(playlist.getId()) });
			
			if (result <= 0) {
				return result;
			}
			
			int count = database.delete(DatabaseHelper.TBL_PLAYLIST_DETAIL, DatabaseHelper.COL_PLAYLIST_ID + "=?",
					new String[] { String.valueOf(playlist.getId()) });
			
			database.setTransactionSuccessful();
			
			// Returns the number of links removed, or the playlist-row count when there were none:
			// a four-song playlist yields 4, an empty one yields 1.
			return (count > 0) ? count : result;
		} finally {
			database.endTransaction();
		}
	}
	
	public boolean save(Playlist playlist) {
		if (playlist == null) {
			return false;
		}
		
		boolean result = false;
		// Id 0, or an id with no stored row, inserts a new playlist; otherwise only the name and
		// modified date are updated.
		if (playlist.getId() != 0 && DbUtils.rowExists(database, DatabaseHelper.TBL_PLAYLIST, DatabaseHelper.COL_ID + "=" + playlist.getId())) {
			result = database.update(DatabaseHelper.TBL_PLAYLIST, this.toUpdateValues(playlist), DatabaseHelper.COL_ID + "=?",
					new String[] { String.valueOf(playlist.getId()) }) > 0;
		} else {
			result = database.insert(DatabaseHelper.TBL_PLAYLIST, null, this.toContentValues(playlist)) != -1;
		}
		
		return result;
	}
}
