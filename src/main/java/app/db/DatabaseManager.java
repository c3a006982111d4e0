/*
 * Holds one process-wide instance that opens the writable database once and hands out four DAOs
 * built on that single connection. init must run before getInstance, which returns null until
 * then; later init calls keep the first instance and ignore their context.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
	private SongDao songDao;
	private PlaylistDao playlistDao;
	private QueueDao queueDao;
	private ArtistDao artistDao;

	private static DatabaseManager instance;
	
	public static DatabaseManager getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
	}
	
	private DatabaseManager(Context context) {
		// All four DAOs share this one SQLiteDatabase, so their transactions run on the same
		// connection.
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		songDao = new SongDao(db);
		queueDao = new QueueDao(db);
		playlistDao = new PlaylistDao(db);
		artistDao = new ArtistDao(db);
	}
	
	/**
	 * Empties songs, queue, playlists and artists in that order, each as its own statement with no
	 * enclosing transaction; the lyrics table is not touched.
	 */
	public void clearAll() {
		if (songDao != null) {
			songDao.deleteAll();
		}
		
		if (queueDao != null) {
			queueDao.clearAll();
		}
		
		if (playlistDao != null) {
			playlistDao.clearAll();
		}
		
		if (artistDao != null) {
			artistDao.deleteAll();
		}
	}
	
	public ArtistDao getArtistDao() {
		return artistDao;
	}

	public QueueDao getQueueDao() {
		return queueDao;
	}

	public PlaylistDao getPlaylistDao() {
		return playlistDao;
	}

	public SongDao getSongDao() {
		return songDao;
	}
}
