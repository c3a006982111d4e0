/*
 * Defines the SQLite schema for the music library: table and column name constants shared by the
 * DAOs, and the create statements run when the database file is first made. onCreate builds the
 * song, queue, playlist, playlist_detail, artist and lyrics tables plus a trigger on song that
 * removes a deleted song's playlist links and queue rows. onUpgrade drops every table and the
 * trigger and then calls onCreate, so any version change discards all stored data instead of
 * migrating it.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	static final String TBL_SONG = "song";
	static final String TBL_QUEUE = "queue";
	static final String TBL_PLAYLIST = "playlist";
	static final String TBL_PLAYLIST_DETAIL = "playlist_detail";
	static final String TBL_ARTIST = "artist";
	static final String TBL_LYRICS = "lyrics";
	
	static final String COL_ID = "id";
	static final String COL_TITLE = "title";
	static final String COL_SOURCE = "source";
	static final String COL_FOLDER = "folder";
	static final String COL_ALBUM = "album";
	static final String COL_ARTIST = "artist";
	static final String COL_GENRE = "genre";
	static final String COL_ART_PATH = "art_path";
	static final String COL_BIT_RATE = "bit_rate";
	static final String COL_DURATION = "duration";
	static final String COL_ADDED_DATE = "added_date";
	static final String COL_UPDATED_DATE = "updated_date";
	static final String COL_PLAYED_TIMES = "played_times";
	static final String COL_TITLE_ALIAS = "title_alias";
	static final String COL_FAV = "fav";
	static final String COL_TRACK_NUMBER = "track_number";
	static final String COL_YEAR = "year";
	static final String COL_SAMPLE_RATE = "sample_rate";
	static final String COL_CHANNEL = "channel";
	
	/**
	 * Queue columns: np_id is the row's own key, and _order is the position QueueDao assigns.
	 */
	static final String COL_NP_ID = "np_id";
	static final String COL_PLAYABLE_ITEM_ID = "playable_item_id";
	static final String COL_ITEM_TYPE = "item_type";
	static final String COL_ORDER = "_order";
	
	static final String COL_CREATED_DATE = "created_date";
	
	static final String COL_SONG_ID = "song_id";
	static final String COL_PLAYLIST_ID = "playlist_id";
	
	static final String COL_NAME = "name";
	
	static final String COL_PUBLISHED_DATE = "published_date";
	static final String COL_THUMB_SMALL = "thumb_small";
	static final String COL_THUMB_MED = "thumb_med";
	static final String COL_THUMB_BIG = "thumb_big";
	static final String COL_BIO = "bio";
	static final String COL_LYRICS = "lyrics";
	
	public DatabaseHelper(Context context) {
		// Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which wipes and
		// rebuilds everything.
		super(context, "x_db", null, 1);
	}
	
	private String createArtistTable() {
		// SQLite gives nvarchar columns TEXT affinity and ignores the bracketed length, so these
		// sizes are not enforced.
		return String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s nvarchar[50], %4$s nvarchar[30],%5$s nvarchar[100], %6$s nvarchar[100],%7$s nvarchar[100],%8$s text)",
				TBL_ARTIST, COL_ID, COL_NAME, COL_PUBLISHED_DATE, COL_THUMB_BIG, COL_THUMB_MED, COL_THUMB_SMALL, COL_BIO);
	}
	
	private String createQueueTable() {
		// playable_item_id is what the delete trigger compares with a deleted song's id.
		return String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s integer, %4$s integer, %5$s integer)",
				TBL_QUEUE, COL_NP_ID, COL_PLAYABLE_ITEM_ID, COL_ITEM_TYPE, COL_ORDER);
	}
	
	private String createPlaylistDetailTable() {
		// No key or unique constraint: each song appears once per playlist only because
		// PlaylistDao.addSongs checks for the pair before inserting.
		return String.format("create table %1$s(%2$s integer, %3$s integer)", 
				TBL_PLAYLIST_DETAIL, COL_SONG_ID, COL_PLAYLIST_ID);
	}
	
	private String createPlaylistTable() {
		return String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s nvarchar(50), %4$s long, %5$s long)",
				TBL_PLAYLIST, COL_ID, COL_NAME, COL_CREATED_DATE, COL_UPDATED_DATE);
	}
	
	private String createLyricsTable() {
		return String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s integer, %4$s text)",
				TBL_LYRICS, COL_ID, COL_SONG_ID, COL_LYRICS);
	}
	
	private String createSongTable() {
		// Twenty placeholders: the table name, then nineteen columns in argument order. Adding a
		// column needs a placeholder and an argument at matching positions.
		return String.format(
				"create table %1$s(%2$s integer primary key autoincrement, %3$s text, %4$s text,%5$s text, %6$s nvarchar(100), %7$s nvarchar(100), %8$s nvarchar(100), %9$s text, %10$s integer, %11$s long, %12$s long,%13$s long, %14$s integer, %15$s text, %16$s short, %17$s integer, %18$s integer, %19$s integer, %20$s integer)",
				TBL_SONG, COL_ID, COL_TITLE, COL_SOURCE, COL_FOLDER, COL_ALBUM, COL_ARTIST, COL_GENRE, COL_ART_PATH,
				COL_BIT_RATE, COL_DURATION, COL_ADDED_DATE, COL_UPDATED_DATE, COL_PLAYED_TIMES, COL_TITLE_ALIAS,
				COL_FAV, COL_TRACK_NUMBER, COL_YEAR, COL_SAMPLE_RATE, COL_CHANNEL);
	}
	
	private String createDeleteTrigger() {
		// For each deleted song row, deletes playlist_detail rows whose song_id and queue rows
		// whose playable_item_id equal old.id; %4$s is reused for both. Queue rows match whatever
		// their item_type.
		return String.format("create trigger if not exists  delete_np_pl_by_song after delete on %1$s for each row begin " +
				"delete from %2$s where %3$s=old.%4$s; delete from %5$s where %6$s=old.%4$s; end;", 
				TBL_SONG, TBL_PLAYLIST_DETAIL, COL_SONG_ID, COL_ID, TBL_QUEUE, COL_PLAYABLE_ITEM_ID);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The song table is created before the trigger, since the trigger is declared on it.
		db.execSQL(this.createSongTable());
		db.execSQL(this.createQueueTable());
		db.execSQL(this.createPlaylistTable());
		db.execSQL(this.createPlaylistDetailTable());
		db.execSQL(this.createDeleteTrigger());
		db.execSQL(this.createArtistTable());
		db.execSQL(this.createLyricsTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and rebuilds instead of migrating, so songs, playlists, queue, artists and lyrics
		// are all lost on any upgrade.
		db.execSQL("drop table if exists " + TBL_SONG);
		db.execSQL("drop table if exists " + TBL_QUEUE);
		db.execSQL("drop table if exists " + TBL_PLAYLIST);
		db.execSQL("drop table if exists " + TBL_PLAYLIST_DETAIL);
		db.execSQL("drop trigger if exists delete_np_pl_by_song");
		db.execSQL("drop table if exists " + TBL_ARTIST);
		db.execSQL("drop table if exists " + TBL_LYRICS);
		this.onCreate(db);
	}
}
