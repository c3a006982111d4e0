/*
 * Exercises the song, playlist and queue DAOs of DatabaseManager on a fresh app for each test.
 * setUp seeds three songs: Apple (Ann, First, Pop, 100) in folder Pop, Banana (Ann, Second, Rock,
 * 200) and Cherry (Ben, Second, Rock, 300), both in folder Rock. Results are read back as lists of
 * titles or name:count strings, so one assertion checks both order and contents.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ContentCounts;
import testsupport.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class LibraryDaoTest {
    private SongDao songs;
    private PlaylistDao playlists;
    private Song a;
    private Song b;
    private Song c;
    private File rock;

    @Before
    public void setUp() {
        // A fresh app before each test keeps one test's rows out of the next, so every count below
        // starts from these three songs only.
        TestLibrary.freshApp();
        songs = DatabaseManager.getInstance().getSongDao();
        playlists = DatabaseManager.getInstance().getPlaylistDao();
        rock = TestLibrary.musicFolder("Rock");
        File pop = TestLibrary.musicFolder("Pop");
        a = save("Apple", "Ann", "First", "Pop", pop, 100);
        b = save("Banana", "Ann", "Second", "Rock", rock, 200);
        c = save("Cherry", "Ben", "Second", "Rock", rock, 300);
    }

    /**
     * Returns the same object it saved. The tests then use its id, so saveSong is relied on to set
     * the id on the song passed in.
     */
    private Song save(String title, String artist, String album, String genre, File folder, long duration) {
        Song song = new Song();
        song.setTitle(title);
        song.setArtist(artist);
        song.setAlbum(album);
        song.setGenre(genre);
        song.setFolder(folder.getAbsolutePath());
        song.setSource(new File(folder, title + ".mp3").getAbsolutePath());
        song.setDuration(duration);
        songs.saveSong(song);
        return song;
    }

    private static List<String> titles(List<? extends Song> list) {
        List<String> titles = new ArrayList<>();
        for (Song song : list) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Joins name and count, as in Ann:2, so one list equality checks both the grouping and each
     * group's size.
     */
    private static List<String> names(List<? extends LibraryItem> list) {
        List<String> names = new ArrayList<>();
        for (LibraryItem item : list) {
            names.add(item.getName() + ":" + item.getCount());
        }
        return names;
    }

    @Test
    public void groupingsAndTheSongsOfEachGroup() {
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles(songs.getAllSongs()));
        // Albums are grouped by name and artist. Banana and Cherry share Second but not their
        // artist, so Second appears twice with one song each, and getSongsByAlbum(Second, Ann)
        // returns only Banana.
        assertEquals(Arrays.asList("First:1", "Second:1", "Second:1"), names(songs.getAlbums()));
        assertEquals(Arrays.asList("Ann:2", "Ben:1"), names(songs.getArtists()));
        assertEquals(Arrays.asList("Pop:1", "Rock:2"), names(songs.getGenres()));
        assertEquals(2, songs.getFolders().size());
        assertEquals("Rock", songs.getFolder(rock.getAbsolutePath()).getName());

        assertEquals(Arrays.asList("Banana"), titles(songs.getSongsByAlbum("Second", "Ann")));
        assertEquals(Arrays.asList("Apple", "Banana"), titles(songs.getSongsByArtist("Ann")));
        assertEquals(Arrays.asList("Banana", "Cherry"), titles(songs.getSongsByFolder(rock.getAbsolutePath())));
        assertEquals(Arrays.asList("Banana", "Cherry"), titles(songs.getSongsByGenre("Rock")));
        assertEquals(Arrays.asList("Cherry"), titles(songs.searchSongs("Ben")));
        // All three songs saved in setUp count as recent for the 60_000 argument.
        assertEquals(3, songs.getRecentSongs(60_000).size());
    }

    @Test
    public void savingAKnownFileUpdatesItsRowInsteadOfAddingOne() {
        // The new song shares only its source with Banana. saveSong reuses Banana's id for it, so
        // the total stays at three and the new title takes Banana's place.
        Song again = new Song();
        again.setSource(b.getSource());
        again.setTitle("Banana (live)");
        songs.saveSong(again);

        assertEquals(b.getId(), again.getId());
        assertEquals(Arrays.asList("Apple", "Banana (live)", "Cherry"), titles(songs.getAllSongs()));
    }

    @Test
    public void favouritesAndPlayCounts() {
        songs.setFavorite(b.getId(), true);
        assertEquals(Arrays.asList("Banana"), titles(songs.getFavoriteSongs()));
        songs.setFavorite(b.getId(), false);
        assertTrue(songs.getFavoriteSongs().isEmpty());

        songs.incrementPlayedTimes(a.getId());
        songs.incrementPlayedTimes(c.getId());
        songs.incrementPlayedTimes(c.getId());
        // Cherry has two plays and Apple one. Banana, never played, is left out, and the argument
        // caps the length, so 1 keeps only Cherry.
        assertEquals(Arrays.asList("Cherry", "Apple"), titles(songs.getMostPlayedSongs(20)));
        assertEquals(Arrays.asList("Cherry"), titles(songs.getMostPlayedSongs(1)));
    }

    @Test
    public void playlistsAreCreatedFilledRenamedAndDeleted() {
        Playlist created = new Playlist();
        created.setName("Road");
        assertTrue(playlists.save(created));
        Playlist road = playlists.getAll().get(0);
        assertEquals("Road", road.getName());

        // The second call holds Cherry, already present, and Banana, which is new: one added and
        // one existing. The songs went in as Apple, Cherry, Banana, yet the list reads Apple,
        // Banana, Cherry, and road reflects the additions without being reloaded.
        ContentCounts counts = playlists.addSongs(Arrays.asList(a, c), road);
        assertEquals(2, counts.getAddedCount());
        counts = playlists.addSongs(Arrays.asList(c, b), road);
        assertEquals(1, counts.getAddedCount());
        assertEquals(1, counts.getExistingCount());
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles(road.toList()));

        road.setName("Trip");
        playlists.save(road);
        Playlist trip = playlists.getAll().get(0);
        assertEquals("Trip", trip.getName());
        assertEquals(3, trip.getCount());
        // The playlist's duration is the sum of its songs: 100 + 200 + 300 = 600.
        assertEquals(600, trip.getDuration());

        // Deleting a song also removes it from the playlist, so the count falls from 3 to 2.
        songs.deleteByItem(b);
        assertEquals(2, playlists.getAll().get(0).getCount());

        playlists.delete(trip);
        assertTrue(playlists.getAll().isEmpty());
        // Adding to a deleted playlist returns null instead of counts.
        assertNull(playlists.addSongs(Arrays.asList(a), trip));
    }

    @Test
    public void theQueueIsSavedAndReadBackInOrder() {
        QueueDao queue = DatabaseManager.getInstance().getQueueDao();
        // The queue keeps the order given rather than title order, and a second replaceAll
        // replaces the whole queue instead of appending to it.
        queue.replaceAll(Arrays.asList(c, a, b));
        assertEquals(Arrays.asList("Cherry", "Apple", "Banana"), titles(songs.getQueueSongs()));

        queue.replaceAll(Arrays.asList(b));
        assertEquals(Arrays.asList("Banana"), titles(songs.getQueueSongs()));
        assertFalse(songs.getQueueSongs().isEmpty());
    }
}
