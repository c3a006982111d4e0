/*
 * Holds the now-playing queue for the whole process as one eagerly built singleton. mItems is the
 * ordered queue, and mNowPlayingCache keeps the current song's id, index and playback position.
 * The cache is saved to a private file with Java serialization, and the queue is copied to a
 * database table. Each change to the queue clears mNowPlayingDBSynced, and requestSyncNowPlayingDB
 * copies the list and writes it on a pool thread. Many getters and setters read mNowPlayingCache
 * without a null check. So loadSongs, readNowPlayingCache, updateNowPlayingCache or resetToFirst
 * must run before them.
 */
package com.jallevia.app.x.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.WorkerThread;

import app.util.SongUtils;
import app.util.CommonUtils;

import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.item.song.SongItem;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.db.DatabaseManager;
import app.db.QueueDao;
import app.db.SongDao;

import app.settings.IndexState;
import app.settings.AppSettings;

import model.ContentCounts;
import app.ui.ToggleState;

@Keep
public class SongManager {
    private static final String TAG = "SongManager";
    /**
     * Name of the file in the app's private storage that holds the serialized IndexState.
     */
    static final String F_PATH = "np_c";
    private static SongManager sInstance = new SongManager();
    /**
     * Stays null until the first add, load or setItems; list order is play order.
     */
    private List<Song> mItems;
    private IndexState mNowPlayingCache;
    /**
     * True while the queue table matches mItems. Adds, inserts, moves, removals and a new queue
     * clear it, and requestSyncNowPlayingDB sets it again.
     */
    private boolean mNowPlayingDBSynced;

    private SongManager() {
        mNowPlayingDBSynced = true;
    }

    /**
     * Returns the id of the first song at or after the current index that is not being deleted. If
     * every song from there to the end is deleted, it returns the current song's id. For example,
     * with A B C D, current B, deleting B and C gives D. Deleting B, C and D gives B, and
     * removeSongs then falls back to index 0.
     */
    private int findNextSongIdFilterByDeletedSongs(List<? extends Song> songs) {
        int nextSongId;

        Song currentSong = getCurrentSong();

        // When the current song survives, -1 tells removeSongs only to re-find its index.
        if (songs.contains(currentSong)) {
            nextSongId = currentSong.getId();

            // The loop starts at the current song itself, which is known to be in the deleted
            // list.
            for (int i = getCurrentSongIndex(); i < getCount(); i++) {
                if (!songs.contains(mItems.get(i))) {
                    nextSongId = mItems.get(i).getId();
                    break;
                }
            }
        } else {
            nextSongId = -1;
        }

        return nextSongId;
    }

    public static SongManager getInstance() {
        return sInstance;
    }

    /**
     * Songs already present by equals are skipped, so true means the song was appended.
     */
    public synchronized boolean addSong(Song song) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        boolean result = false;

        if (!mItems.contains(song)) {
            if (mItems.add(song)) {
                result = true;
            }
        }

        if (result) {
            mNowPlayingDBSynced = false;
        }

        return result;
    }

    public synchronized boolean addSong(Song song, int index) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        boolean result = false;

        if (!mItems.contains(song)) {
            // The index is clamped to 0..size. With 3 songs, 7 becomes 3 (append) and -2 becomes
            // 0.
            if (index > mItems.size()) {
                index = mItems.size();
            } else if (index < 0) {
                index = 0;
            }
            mItems.add(index, song);
            result = true;
        }

        if (result) {
            mNowPlayingDBSynced = false;
        }

        return result;
    }

    /**
     * If the song is already queued, nothing is added and the counts stay zero.
     */
    public ContentCounts addSongNextToTheCurrent(Song song) {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new IndexState();
        }

        final ContentCounts contentCounts = new ContentCounts();

        int currentSongIndex = mNowPlayingCache.getSongIndex();

        // With no current song (index -1), the song is appended and recorded as current at index
        // 0. Otherwise it goes right after the current index, which leaves the current index
        // unchanged.
        if (currentSongIndex == -1) {
            if (addSong(song)) {
                contentCounts.incrementAdded();
            }
            mNowPlayingCache.setSongId(song.getId());
            mNowPlayingCache.setSongIndex(0);
        } else {
            if (addSong(song, currentSongIndex + 1)) {
                contentCounts.incrementAdded();
            }
        }

        return contentCounts;
    }

    public ContentCounts addSongs(List<? extends Song> songs) {
        // A negative startAt makes addSongs insert at the end of the queue.
        return addSongs(songs, -1);
    }

    public void appendSongs(List<? extends Song> songs) {
        appendSongs(songs, -1);
    }

    /**
     * Check if the song is in the list and return its index
     *
     * @param song - song to check
     * @return song's index in the list. -1 if song does not exist in the list
     */
    public int checkSongInPlayingQueue(Song song) {
        if (song == null) {
            return -1;
        }

        return findSongIndexById(song.getId());
    }

    public void clear() {
        // Does not touch the cache or the sync flag.
        if (CommonUtils.isNotEmpty(mItems)) {
            mItems.clear();
        }
    }

    /**
     * Returns null, not an empty list, when the queue is null or empty. The new list holds the
     * same Song objects.
     */
    public List<Song> copyItems() {
        List<Song> songList = null;

        if (CommonUtils.isNotEmpty(mItems)) {
            songList = new ArrayList<>();
            songList.addAll(mItems);
        }

        return songList;
    }

    public List<Song> copyItems(boolean needSort) {
        List<Song> songList = copyItems();

        if (!needSort || songList == null) {
            return songList;
        }

        Collections.sort(songList, new Comparator<Song>() {
            @Override
            public int compare(Song first, Song second) {
                // The sort order is read from AppSettings on each comparison.
                return first.compareBySort(second, AppSettings.getInstance().getSortOrder());
            }
        });

        return songList;
    }

    public Song findSongById(int songId) {
        if (CommonUtils.isNotEmpty(mItems)) {
            for (Song song : mItems) {
                if (songId == song.getId()) {
                    return song;
                }
            }
        }

        return null;
    }

    /**
     * Find song by its index in the list
     *
     * @param songIndex - song index
     * @return found song
     */
    public Song findSongByIndex(int songIndex) {
        return SongUtils.getSongAt(mItems, songIndex);
    }

    /**
     * Find song index by song id
     *
     * @param songId - song id to find
     * @return song index. -1 if song not found
     */
    public int findSongIndexById(int songId) {
        // index counts positions as the loop goes, so it equals the list index of the first song
        // whose id matches.
        int index = 0;
        int result = -1;

        if (CommonUtils.isNotEmpty(mItems)) {
            for (Song song : mItems) {
                if (songId == song.getId()) {
                    result = index;
                    break;
                }

                index++;
            }
        }

        return result;
    }

    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public int getCurrentSongPosition() {
        // Throws if mNowPlayingCache is still null; the same holds for getCurrentSongId and
        // getCurrentSongIndex.
        return mNowPlayingCache.getPosition();
    }

    public Song getCurrentSong() {
        // No queue was read (storage permission denied at start): there is no current song.
        return mNowPlayingCache == null ? null : findSongByIndex(mNowPlayingCache.getSongIndex());
    }

    /**
     * Get current songId in Now playing
     *
     * @return current song id in Now playing
     */
    public int getCurrentSongId() {
        return mNowPlayingCache.getSongId();
    }

    /**
     * Get current song index
     *
     * @return current song index in Now playing. -1 if no song has been chosen for Now playing
     */
    public int getCurrentSongIndex() {
        return mNowPlayingCache.getSongIndex();
    }

    /**
     * Get true data object list that hold Now playing items
     *
     * @return Now playing item list
     */
    public List<Song> getItems() {
        return mItems;
    }

    /**
     * Get Now playing cache
     *
     * @return Now playing cache, which includes songId of current song, current playing duration and
     * current song index in the list
     */
    public IndexState getNowPlayingCache() {
        return mNowPlayingCache;
    }

    public Song getSong(int index) {
        // Checks the bounds but needs mItems to be non-null.
        return (index < 0 || index >= mItems.size()) ? null : mItems.get(index);
    }

    public int getSongCountInDB() {
        int count = 0;

        SongDao songDao = DatabaseManager.getInstance().getSongDao();
        if (songDao != null) {
            // Stays 0 when no SongDao is available.
            count = songDao.getSongCount();
        }

        return count;
    }

    public List<Song> getUnresolvedSongs() {
        List<Song> unresolvedSongs = null;

        // Returns null when the queue is empty, or an empty list when every song's metadata is
        // complete.
        if (CommonUtils.isNotEmpty(mItems)) {
            unresolvedSongs = new ArrayList<>();

            for (Song song : mItems) {
                if (song.isMetadataIncomplete()) {
                    unresolvedSongs.add(song);
                }
            }
        }

        return unresolvedSongs;
    }

    public boolean hasSong() {
        return CommonUtils.isNotEmpty(mItems);
    }

    @WorkerThread
    public void loadSongs(Context context) {
        SongDao songDao = DatabaseManager.getInstance().getSongDao();
        if (songDao != null) {
            // The queue is filled before the cache is read, so readNowPlayingCache can fall back
            // to the first loaded song.
            final List<Song> songList = songDao.getQueueSongs();
            addSongs(songList);
        }

        DatabaseManager.getInstance().getQueueDao();

        readNowPlayingCache(context);
        Log.e(TAG, "loadLibraryItems: " + mNowPlayingCache);
    }

    public void notifyNowPlayingSorted(Song currentSong) {
        int index;

        if (currentSong != null) {
            // After a reorder, the current index is found again by id. A missing song gives -1,
            // and a null song gives 0.
            index = findSongIndexById(currentSong.getId());
        } else {
            index = 0;
        }

        mNowPlayingCache.setSongIndex(index);
    }

    public void notifySongIndexChanged(int fromIndex, int targetIndex) {
        // Both indexes must be valid for the current list, or nothing changes.
        if (!CommonUtils.isValidIndex(mItems, fromIndex)
                || !CommonUtils.isValidIndex(mItems, targetIndex)) {
            return;
        }

        final Song song = mItems.get(fromIndex);
        // addSong keeps duplicates out, so removing by equals takes out the element at fromIndex.
        mItems.remove(song);
        mItems.add(targetIndex, song);

        // The current index is re-found by id instead of by arithmetic. For example, with A B C D
        // and current C at 2, moving 0 to 3 gives B C D A, and C is now at 1.
        int currentSongIndex = findSongIndexById(mNowPlayingCache.getSongId());
        Log.e(TAG, "notifySongIndexChanged: new song index" + currentSongIndex);

        mNowPlayingCache.setSongIndex(currentSongIndex);

        mNowPlayingDBSynced = false;
    }

    @WorkerThread
    public void readNowPlayingCache(Context context) {
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = context.openFileInput(F_PATH);
            in = new ObjectInputStream(fileIn);
            // A missing file, unreadable data or an object of another class lands in the catch.
            // The field then keeps its earlier value.
            mNowPlayingCache = (IndexState) in.readObject();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The file stream is closed on its own when the object stream could not be made.
            Closeable stream = in != null ? in : fileIn;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs after any failure, so the cache is never left null here. It points at the first
            // song when the queue has songs.
            if (mNowPlayingCache == null) {
                mNowPlayingCache = new IndexState();

                if (CommonUtils.isNotEmpty(mItems)) {
                    mNowPlayingCache.setSongIndex(0);
                    mNowPlayingCache.setSongId(mItems.get(0).getId());
                }
            }
        }
    }

    public void removeSong(Song song) {
        if (CommonUtils.isNotEmpty(mItems) && song != null) {
            // The old index is kept because the song after the removed one slides into it.
            int nextSong = getCurrentSongIndex();
            boolean songChanged = song.equals(getCurrentSong());

            mItems.remove(song);
            mNowPlayingDBSynced = false;

            if (songChanged) {
                ToggleState.getInstance().set(true);

                // Removing the last song moves back one place. For example, with A B C and current
                // C, the current song becomes B at index 1. Emptying the queue gives -1.
                if (nextSong >= getCount()) {
                    nextSong = getCount() - 1;
                }

                Log.e(TAG, "You deleted the current song. Next song to play: " + nextSong);
                setCurrentSongIndex(nextSong);
                // The list may be empty now, leaving no song to point at
                if (nextSong >= 0) {
                    setCurrentSongId(mItems.get(nextSong).getId());
                }
                setCurrentSongPosition(0);
            } else {
                // A removal before the current song shifts it; its index follows its id.
                setCurrentSongIndex(findSongIndexById(getCurrentSongId()));
            }
        }
    }

    public void removeSongs(List<? extends Song> songs) {
        if (CommonUtils.isNotEmpty(mItems) && CommonUtils.isNotEmpty(songs)) {
            int nextSongId = findNextSongIdFilterByDeletedSongs(songs);
            mItems.removeAll(songs);
            mNowPlayingDBSynced = false;

            if (nextSongId != -1) {
                ToggleState.getInstance().set(true);

                int nextSongIndex = findSongIndexById(nextSongId);
                // When the chosen next id was deleted too, playback falls back to the first
                // remaining song.
                if (nextSongIndex == -1 && mItems.size() > 0) {
                    nextSongIndex = 0;
                }

                Log.e(TAG, "You deleted the current song. Next song to play: " + nextSongIndex);
                setCurrentSongIndex(nextSongIndex);
                if (nextSongIndex >= 0) {
                    setCurrentSongId(mItems.get(nextSongIndex).getId());
                }
                setCurrentSongPosition(0);
            } else {
                setCurrentSongIndex(findSongIndexById(getCurrentSongId()));
            }
        }
    }

    /**
     * The task saves whatever the cache holds when it runs on the pool thread.
     */
    public synchronized void requestSyncNowPlayCache(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                saveNowPlayingCache(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void requestSyncNowPlayingDB() {
        if (mNowPlayingDBSynced) {
            Log.e(TAG, "requestSyncNowPlayingDB ignored. No changed to the now playing");
            return;
        }

        Log.e(TAG, "requestSyncNowPlayingDB start");

        // The flag is set before the write starts, so a change made during the write clears it
        // again and forces another sync.
        mNowPlayingDBSynced = true;
        // The task writes a copy taken now, so edits made meanwhile wait for the next sync.
        final List<Song> items = mItems == null ? null : new ArrayList<>(mItems);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return syncNowPlayingDB(items);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void resetToFirst() {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new IndexState();
        }

        // With an empty queue, the cache keeps its current values.
        if (CommonUtils.isNotEmpty(mItems)) {
            final Song song = mItems.get(0);
            mNowPlayingCache.setSongId(song.getId());
            mNowPlayingCache.setSongIndex(0);
            mNowPlayingCache.setPosition(0);
        }
    }

    /**
     * Save to Now playing cache
     *
     * @param position - playback position in the song
     */
    public void setCurrentSongPosition(int position) {
        // These setters need mNowPlayingCache to be non-null.
        mNowPlayingCache.setPosition(position);
    }

    public void setCurrentSongId(int songId) {
        mNowPlayingCache.setSongId(songId);
    }

    public void setCurrentSongIndex(int songIndex) {
        mNowPlayingCache.setSongIndex(songIndex);
    }

    public void setItems(List<Song> songs) {
        // Stores the caller's list itself and leaves the sync flag as it is.
        mItems = songs;
    }

    public void setNewNowPlaying(List<? extends Song> songs) {
        setNewNowPlaying(songs, false);
    }

    public void setNewNowPlaying(List<? extends Song> songs, boolean needSort) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        if (CommonUtils.isNotEmpty(mItems)) {
            mItems.clear();
        }

        // An empty or null input leaves an empty queue and does not change the cache.
        if (CommonUtils.isNotEmpty(songs)) {
            if (needSort) {
                // Sorting works on a new list, so the caller's list keeps its order.
                List<Song> sortedItems = new ArrayList<>();
                sortedItems.addAll(songs);

                Collections.sort(sortedItems, new Comparator<Song>() {
                    @Override
                    public int compare(Song first, Song second) {
                        return first.compareBySort(second, AppSettings.getInstance().getSortOrder());
                    }
                });

                mItems.addAll(sortedItems);
            } else {
                mItems.addAll(songs);
            }

            // The cache must already exist, because it is set here without a null check; the first
            // song becomes current from the start.
            mNowPlayingCache.setPosition(0);
            mNowPlayingCache.setSongIndex(0);
            mNowPlayingCache.setSongId(mItems.get(0).getId());
        }
        // The replaced queue is written to the database at the next sync.
        mNowPlayingDBSynced = false;
    }

    public void updateNowPlayingCache(IndexState indexState) {
        // The first call adopts the given object. Later calls copy into the existing one, so
        // references from getNowPlayingCache see the update.
        if (mNowPlayingCache == null) {
            mNowPlayingCache = indexState;
        } else {
            mNowPlayingCache.copyFrom(indexState);
        }
    }

    public List<SongItem> wrapSongItems(int viewType) {
        List<SongItem> items = null;

        // Returns null when the queue is empty. Each SongItem wraps one queued Song with the given
        // view type.
        if (CommonUtils.isNotEmpty(mItems)) {
            items = new ArrayList<>();

            for (Song song : mItems) {
                final SongItem songItem = new SongItem();
                songItem.setViewType(viewType);
                songItem.setSong(song);

                items.add(songItem);
            }
        }

        return items;
    }

    public ContentCounts addSongs(List<? extends Song> songs, int startAt) {
        final ContentCounts contentCounts = new ContentCounts();

        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        // The insert point is fixed once before the loop.
        if (startAt < 0) {
            startAt = mItems.size();
        }

        if (CommonUtils.isNotEmpty(songs)) {
            // Each song is inserted at the same startAt, going backwards, so the final order
            // matches the input. For example, with X Y, startAt 1 and songs A B C, the queue
            // becomes X C Y, then X B C Y, then X A B C Y. Duplicates are skipped and counted as
            // skipped.
            for (int i = songs.size() - 1; i >= 0; i--) {
                if (addSong(songs.get(i), startAt)) {
                    contentCounts.incrementAdded();
                } else {
                    contentCounts.incrementSkipped();
                }
            }
        }

        if (contentCounts.getAddedCount() > 0) {
            mNowPlayingDBSynced = false;
        }

        return contentCounts;
    }

    public void appendSongs(List<? extends Song> songs, int startAt) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        // No duplicate check is made. A startAt above the list size makes ArrayList.addAll throw.
        if (CommonUtils.isNotEmpty(songs)) {
            if (startAt < 0) {
                mItems.addAll(songs);
            } else {
                mItems.addAll(startAt, songs);
            }
            mNowPlayingDBSynced = false;
        }
    }

    public ContentCounts addSongNextToTheCurrent(List<? extends Song> songs) {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new IndexState();
        }

        if (!CommonUtils.isNotEmpty(songs)) {
            return new ContentCounts();
        }

        final ContentCounts contentCounts;
        int currentIndex = mNowPlayingCache.getSongIndex();

        // With no current song, the songs go to the front and the first given song becomes
        // current.
        if (currentIndex == -1) {
            contentCounts = addSongs(songs, 0);
            mNowPlayingCache.setSongId(songs.get(0).getId());
            mNowPlayingCache.setSongIndex(0);
        } else {
            contentCounts = addSongs(songs, currentIndex + 1);

            // Re-aligns the cached index with the position of the cached song id.
            // notifySongIndexChanged does nothing when either index is out of range.
            final int songIndex = findSongIndexById(mNowPlayingCache.getSongId());
            notifySongIndexChanged(mNowPlayingCache.getSongIndex(), songIndex);
        }

        return contentCounts;
    }

    @WorkerThread
    private void saveNowPlayingCache(Context context) {
        // Nothing is written until a cache exists.
        if (mNowPlayingCache == null) {
            return;
        }

        ObjectOutputStream out = null;
        FileOutputStream fileOut;
        try {
            // MODE_PRIVATE replaces the file's earlier contents.
            fileOut = context.openFileOutput(F_PATH, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);

            out.writeObject(mNowPlayingCache);
            out.flush();

            Log.e(TAG, "Now playing cache synced");
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (out != null) {
                try {
                    // Closing the object stream also closes the file stream under it.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @WorkerThread
    private boolean syncNowPlayingDB(List<Song> items) {
        QueueDao queueDao = DatabaseManager.getInstance().getQueueDao();

        if (queueDao != null) {
            // The whole queue table is replaced with the list's order at the request.
            queueDao.replaceAll(items);

            Log.e(TAG, "Now playing db has been sync");
        }

        return false;
    }
}
