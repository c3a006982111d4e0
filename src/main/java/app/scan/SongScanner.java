/*
 * Finds audio files under the folders listed by the app's storage scanner settings and records
 * each as a song, on a background task. Each configured folder is walked recursively; every audio
 * file becomes a Song that is saved through the song DAO, added to the song manager and, once the
 * storage scanner reports it has scanned, written to the play queue. Found songs and the final
 * result code go to one listener, either straight from the worker or via the UI thread, as chosen
 * by setOnUiThread. Calling startScan again cancels a scan still running, and release stops all
 * further listener callbacks.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.db.DatabaseManager;
import app.db.QueueDao;
import app.db.SongDao;
import app.settings.AppSettings;
import app.settings.StorageScanner;
import app.util.CommonUtils;

import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.item.queue.NowPlayingItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to scan for songs in the local device in background
 */
public class SongScanner {
    /**
     * Weak so the scanner does not keep the context alive; when onUiThread is true it is cast to
     * Activity in onPostExecute, so it must then be an Activity.
     */
    private WeakReference<Context> contextRef;
    /**
     * Kept so a later startScan can cancel this run; onPostExecute clears it when a run finishes.
     */
    private AsyncTask<Void, Song, Integer> scanTask;
    private ScanListener listener;

    /**
     * When true, found songs go through publishProgress and completion through runOnUiThread; when
     * false, onSongFound is called directly on the worker thread.
     */
    private boolean onUiThread;

    public SongScanner(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * After this, onPostExecute finds a null context reference and skips onScanComplete, and the
     * worker stops notifying; the running task itself is not cancelled and keeps saving songs.
     */
    public void release() {
        contextRef = null;
        listener = null;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setOnUiThread(boolean onUiThread) {
        this.onUiThread = onUiThread;
    }

    /**
     * Depth-first: the filter keeps non-hidden directories and files the storage scanner calls
     * audio, and each kept directory is expanded in place. With a.mp3 and sub/b.mp3 under path the
     * result holds both files, in the order listFiles returns, unsorted. A hidden directory is
     * skipped whole, and an unreadable path (listFiles gives null) yields an empty list.
     */
    private List<File> listAudioFiles(String path) {
        List<File> songList = new ArrayList<>();
        File[] files = new File(path).listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory() && !file.isHidden())
                    return true;

                StorageScanner scanner = AppSettings.getInstance().getStorageScanner();
                return scanner != null && scanner.isAudioFile(file);
            }
        });

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory())
                    songList.addAll(listAudioFiles(file.getAbsolutePath()));
                else
                    songList.add(file);
            }
        }

        return songList;
    }

    /**
     * Writes a queue entry only once the storage scanner reports isScanned; otherwise the song is
     * saved but not queued, though the caller's order counter still advances.
     */
    private void enqueueSong(Song song, int order) {
        StorageScanner scanner = AppSettings.getInstance().getStorageScanner();
        if (scanner.isScanned()) {
            NowPlayingItem item = new NowPlayingItem();
            item.setItemType(1);
            item.setPlayableItemId(song.getId());
            item.setOrder(order);

            QueueDao dao = DatabaseManager.getInstance().getQueueDao();
            if (dao != null)
                dao.save(item);
        }
    }

    // Start scanning for audio files in the local device in background
    public void startScan() {
        // Cancelling with interrupt lets the older run see isCancelled at its next file and stop.
        if (scanTask != null)
            scanTask.cancel(true);

        scanTask = new AsyncTask<Void, Song, Integer>() {
            @Override
            protected Integer doInBackground(Void... args) {
                // Result codes: -2 when there is no storage scanner or no folder yields any file,
                // -1 when no folders are configured or the run is cancelled, 1 when at least one
                // folder yields files.
                StorageScanner scanner = AppSettings.getInstance().getStorageScanner();
                if (scanner == null) {
                    return -2;
                }

                boolean empty = true;
                List<FolderItem> folders = scanner.getFolders();
                if (CommonUtils.isNotEmpty(folders)) {
                    SongDao songDao = DatabaseManager.getInstance().getSongDao();
                    // Shared across folders so queue orders run on: a first folder of 3 files
                    // takes orders 0 to 2 and the next folder starts at 3.
                    int counter = 0;

                    for (FolderItem folderItem : folders) {
                        List<File> fileList = listAudioFiles(folderItem.getPath());
                        if (CommonUtils.isNotEmpty(fileList)) {
                            for (File file : fileList) {
                                // A scan cancelled by a newer one saves no more songs; its
                                // result is dropped.
                                if (isCancelled())
                                    return -1;

                                Song song = new Song();
                                song.setTitle(file.getName());
                                song.setSource(file.getAbsolutePath());
                                song.setFolder(file.getParent());

                                if (songDao != null) {
                                    songDao.saveSong(song);
                                }

                                SongManager.getInstance().addSong(song);
                                enqueueSong(song, counter++);
                                // Read once: release may clear the field meanwhile.
                                ScanListener scanListener = listener;
                                if (scanListener != null) {
                                    if (onUiThread)
                                        publishProgress(song);
                                    else
                                        scanListener.onSongFound(song);
                                }
                            }

                            // Set only for folders that gave files, so two configured but empty
                            // folders end with -2.
                            empty = false;
                        }
                    }

                    return empty ? -2 : 1;
                }
                else
                    return -1;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // Cleared here so the next startScan has nothing to cancel; a cancelled task never
                // reaches this method, as AsyncTask then calls onCancelled instead.
                scanTask = null;

                Context context = contextRef != null ? contextRef.get() : null;
                if (context != null && result != null && listener != null) {
                    if (onUiThread) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onScanComplete(result);
                            }
                        });
                    }
                    else
                        listener.onScanComplete(result);
                }
            }

            @Override
            protected void onProgressUpdate(Song... songs) {
                // Each publishProgress call passes a single song, so only the first element is
                // delivered.
                if (songs != null && songs.length > 0 && listener != null) {
                    listener.onSongFound(songs[0]);
                }
            }
        };
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
