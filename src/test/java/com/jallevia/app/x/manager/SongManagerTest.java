/*
 * Checks SongManager's queue bookkeeping on plain Song objects: removals keep the current song's
 * index, id and object in step, a sorted queue starts at its new first song, and each queue change
 * reaches the stored queue once a sync is requested. setUp builds five songs with ids 1 to 5,
 * loads the now-playing cache and installs them as the queue. current() sets index, id and a
 * position together, since the manager holds them as separate values.
 */
package com.jallevia.app.x.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jallevia.app.x.item.song.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;
import testsupport.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongManagerTest {
    private SongManager manager;
    private List<Song> songs;

    @Before
    public void setUp() {
        Application app = TestLibrary.freshApp();
        manager = SongManager.getInstance();
        songs = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            Song song = new Song();
            song.setId(id);
            songs.add(song);
        }
        manager.readNowPlayingCache(app);
        manager.setNewNowPlaying(songs);
    }

    /**
     * The position 1234 is non-zero so that resetToFirst can be seen to clear it.
     */
    private void current(int index) {
        manager.setCurrentSongIndex(index);
        manager.setCurrentSongId(songs.get(index).getId());
        manager.setCurrentSongPosition(1234);
    }

    @Test
    public void removalsKeepTheCurrentSong() {
        current(3);
        manager.removeSong(songs.get(0));
        // Removing a song before the current one shifts it down: index 3 becomes 2, and the song
        // stays the same.
        assertEquals(2, manager.getCurrentSongIndex());
        assertEquals(songs.get(3), manager.getCurrentSong());

        // The current song goes with others: the next survivor becomes current, index and id.
        manager.removeSongs(Arrays.asList(songs.get(1), songs.get(3)));
        // The queue was 0, 2, 3, 4 with song 3 current; removing 1 and 3 leaves 0, 2, 4, and the
        // current moves to song 4 in both object and id.
        assertEquals(songs.get(4), manager.getCurrentSong());
        assertEquals(songs.get(4).getId(), manager.getCurrentSongId());

        manager.removeSongs(Arrays.asList(songs.get(2)));
        assertEquals(0, manager.getCurrentSongIndex());
        assertEquals(songs.get(4), manager.getCurrentSong());
    }

    @Test
    public void aSortedQueueStartsAtItsFirstSongAndSortsSongsWithoutASortName() {
        AppSettings.getInstance().setSortOrder(9);
        for (Song song : songs) {
            // Each song gets a distinct duration, its id times 1000 ms, and no title.
            song.setDuration(song.getId() * 1000L);
        }
        manager.setNewNowPlaying(songs, true);
        // songs.get(4) must come first after sorting, and the current song follows that new first
        // item rather than the old index.
        assertEquals(songs.get(4), manager.getItems().get(0));
        assertEquals(songs.get(4), manager.getCurrentSong());
        assertEquals(songs.get(4).getId(), manager.getCurrentSongId());
    }

    @Test
    public void eachQueueChangeIsWrittenAtTheNextSync() {
        // Songs are saved through the DAO first, because the synced queue is read back from the
        // same DAO.
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        List<Song> saved = new ArrayList<>();
        for (String title : Arrays.asList("A", "B", "C", "D")) {
            Song song = new Song();
            song.setTitle(title);
            song.setSource("/music/" + title + ".mp3");
            dao.saveSong(song);
            saved.add(song);
        }
        manager.setNewNowPlaying(saved);
        assertSynced(dao, "A", "B", "C", "D");
        manager.removeSong(saved.get(1));
        assertSynced(dao, "A", "C", "D");
        manager.removeSongs(Arrays.asList(saved.get(0), saved.get(3)));
        assertSynced(dao, "C");
    }

    private void assertSynced(SongDao dao, String... titles) {
        // The sync is requested and settled before reading, so the pending write has landed when
        // the stored order is compared.
        manager.requestSyncNowPlayingDB();
        TestLibrary.settle();
        List<String> stored = new ArrayList<>();
        dao.getQueueSongs().forEach(song -> stored.add(song.getTitle()));
        assertEquals(Arrays.asList(titles), stored);
    }

    @Test
    public void resetToFirstStartsAtZero() {
        current(2);
        manager.resetToFirst();
        assertEquals(songs.get(0), manager.getCurrentSong());
        // The playback position is cleared along with the index.
        assertEquals(0, manager.getCurrentSongPosition());
    }
}
