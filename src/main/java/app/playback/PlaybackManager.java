package app.playback;

import app.db.DatabaseManager;

import com.jallevia.app.x.item.song.Song;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves scanned songs one at a time off the main thread: reads the file's tags (title,
 * artist, album, genre, duration ...) and saves the song to the library.
 */
public class PlaybackManager {
    public interface PlaybackListener {
        /**
         * The song is resolved and saved; it leaves the caller's list of unresolved songs.
         * Called on the worker thread.
         */
        void onSongResolved(Song song);
    }

    private static final PlaybackManager instance = new PlaybackManager();

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static PlaybackManager getInstance() {
        return instance;
    }

    /**
     * Hands a song over for resolving; the listener may be null. Returns false when the song
     * can't be handed over.
     */
    public synchronized boolean resolve(final Song song, final PlaybackListener listener) {
        if (song == null || song.getSource() == null) {
            return false;
        }
        executor.execute(() -> {
            song.loadMetadata();
            DatabaseManager.getInstance().getSongDao().saveSong(song);
            if (listener != null) {
                listener.onSongResolved(song);
            }
        });
        return true;
    }

    /**
     * Drops the songs still waiting to be resolved.
     */
    public synchronized void reset() {
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }
}
