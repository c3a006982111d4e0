/*
 * Stores and reads artist rows, using the artist name rather than the id column to find a row.
 * save looks the name up and then either updates that row or inserts a new one. findByName reads
 * the first matching row back into an Artist. Both directions map fields column by column, using
 * DatabaseHelper's names, on a database handle supplied by the caller.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Artist;

public class ArtistDao extends BaseDao {
	private SQLiteDatabase database;
	
	public ArtistDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Insert mapping; the id column is left out so SQLite's autoincrement assigns it.
	 */
	private ContentValues toContentValues(Artist artist) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_NAME, artist.getName());
		values.put(DatabaseHelper.COL_PUBLISHED_DATE, artist.getPublishedDate());
		values.put(DatabaseHelper.COL_BIO, artist.getBio());
		
		values.put(DatabaseHelper.COL_THUMB_BIG, artist.getThumbBig());
		values.put(DatabaseHelper.COL_THUMB_MED, artist.getThumbMed());
		values.put(DatabaseHelper.COL_THUMB_SMALL, artist.getThumbSmall());
		
		return values;
	}
	
	/**
	 * Writes the same six columns as the insert mapping, so an update overwrites every stored
	 * field, with null wherever a getter returns null.
	 */
	private ContentValues toUpdateValues(Artist artist) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COL_NAME, artist.getName());
		values.put(DatabaseHelper.COL_PUBLISHED_DATE, artist.getPublishedDate());
		values.put(DatabaseHelper.COL_BIO, artist.getBio());
		
		values.put(DatabaseHelper.COL_THUMB_BIG, artist.getThumbBig());
		values.put(DatabaseHelper.COL_THUMB_MED, artist.getThumbMed());
		values.put(DatabaseHelper.COL_THUMB_SMALL, artist.getThumbSmall());
		
		return values;
	}
	
	/**
	 * The id column is not copied, so the returned Artist carries no row id; columns are found by
	 * name, which suits select *.
	 */
	private Artist cursorToArtist(Cursor cursor) {
		Artist artist = new Artist();
		
		artist.setName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_NAME)));
		artist.setPublishedDate(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_PUBLISHED_DATE)));
		
		artist.setThumbBig(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_THUMB_BIG)));
		artist.setThumbMed(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_THUMB_MED)));
		artist.setThumbSmall(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_THUMB_SMALL)));
		
		artist.setBio(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_BIO)));
		
		return artist;
	}
	
	public void deleteAll() {
		// The where clause "1" is always true, so every artist row is deleted.
		database.delete(DatabaseHelper.TBL_ARTIST, "1", null);
	}
	
	public Artist findByName(String name) {
		// Doubles each single quote so the name stays one SQL literal: O'Neil becomes O''Neil. A
		// null name becomes the text 'null' and matches only a row literally named so.
		name = (name == null) ? null : name.replaceAll("'", "''");
		String query = "select * from " + DatabaseHelper.TBL_ARTIST + " where " + DatabaseHelper.COL_NAME + "='" + name + "'";
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(query, null);
			
			// Only the first match is used; no match or any exception ends in the null return once
			// the cursor is closed.
			if ((cursor != null) && cursor.moveToNext()) {
				return this.cursorToArtist(cursor);
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	public boolean save(Artist artist) {
		if (artist == null)
			return false;
		
		boolean result = false;
		// A null name skips the lookup and always inserts. The lookup escapes quotes while the
		// update binds the raw name, so both address the same rows.
		if (artist.getName() != null && DbUtils.rowExists(database, DatabaseHelper.TBL_ARTIST, DatabaseHelper.COL_NAME + "=" + "'" + artist.getName().replace("'", "''") + "'"))
			result = database.update(DatabaseHelper.TBL_ARTIST, this.toUpdateValues(artist), DatabaseHelper.COL_NAME + "=?", new String[] { artist.getName() }) > 0;
		else
			result = database.insert(DatabaseHelper.TBL_ARTIST, null, this.toContentValues(artist)) != -1;
		
		return result;
	}
}
