/*
 * Runs SongScanner over real files in temporary music folders and checks what it stores in the
 * database and which result code it reports. Each scan gets a new scanner whose listener adds
 * result codes to the shared results list and passes found songs to a consumer the test chooses.
 * The test then polls with waitFor until a result code arrives.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static testsupport.TestLibrary.addSong;
import static testsupport.TestLibrary.musicFolder;
import static testsupport.TestLibrary.waitFor;
import static testsupport.TestLibrary.writeFile;

import android.app.Application;

import app.db.DatabaseManager;
import app.playback.PlaybackManager;
import app.settings.AppSettings;

import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.item.song.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import testsupport.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongScannerTest {
    private Application app;
    /**
     * Counts PlaybackManager resolve callbacks across every scan of a test.
     */
    private final AtomicInteger resolved = new AtomicInteger();
    /**
     * Result codes from onScanComplete; scan clears the list first, so index 0 holds the code of
     * the latest scan.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
    }

    /** A scanner as the library settings page makes one: each found song goes to onFound. */
    private SongScanner scanner(Consumer<Song> onFound) {
        SongScanner scanner = new SongScanner(app);
        scanner.setListener(new ScanListener() {
            @Override
            public void onScanComplete(int resultCode) {
                results.add(resultCode);
            }

            @Override
            public void onSongFound(Song song) {
                onFound.accept(song);
            }
        });
        return scanner;
    }

    /** Scans the way the library settings page does: each found song is handed on for its tags. */
    private int scan() {
        results.clear();
        // Each found song goes to PlaybackManager.resolve, whose callback increments resolved; the
        // code is returned as soon as onScanComplete fires, which can be before resolving ends.
        scanner(song -> PlaybackManager.getInstance().resolve(song, s -> resolved.incrementAndGet())).startScan();
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private static FolderItem folder(File path) {
        FolderItem item = new FolderItem();
        item.setPath(path.getAbsolutePath());
        return item;
    }

    /**
     * Only the chosen Music folder and its Live subfolder count: the 100-byte tiny.mp3, cover.jpg
     * and three.mp3 under Other are all expected to be left out, which leaves two songs.
     */
    @Test
    public void scanStoresTheAudioFilesOfTheChosenFoldersWithTheirTagsOnce() {
        File music = musicFolder("Music");
        File sub = new File(music, "Live");
        sub.mkdirs();
        addSong(music, "one.mp3", "One", "Ann", "First", "Pop", 180_000);
        addSong(sub, "two.flac", "Two", "Ben", "Second", "Rock", 200_000);
        writeFile(music, "tiny.mp3", 100);
        writeFile(music, "cover.jpg", 4096);
        addSong(musicFolder("Other"), "three.mp3", "Three", "Cid", "Third", "Jazz", 90_000);
        AppSettings.getInstance().getStorageScanner().setFolders(Collections.singletonList(folder(music)));

        assertEquals(1, scan());
        // Two resolve callbacks, one for each stored song, must arrive before the database is
        // read.
        waitFor(() -> resolved.get() == 2);

        List<Song> songs = DatabaseManager.getInstance().getSongDao().getAllSongs();
        assertEquals(2, songs.size());
        Song one = songs.get(0);
        assertEquals("One", one.getTitle());
        assertEquals("Ann", one.getArtist());
        assertEquals("First", one.getAlbum());
        assertEquals("Pop", one.getGenre());
        assertEquals(180_000, one.getDuration());
        assertEquals(sub.getAbsolutePath(), songs.get(1).getFolder());

        // Scanning again resolves both songs once more, which takes the counter from 2 to 4, yet
        // the song count stays at 2, so no rows are duplicated.
        assertEquals(1, scan());
        waitFor(() -> resolved.get() == 4);
        assertEquals(2, DatabaseManager.getInstance().getSongDao().getSongCount());
    }

    /**
     * The first onSongFound restarts the scan on the same scanner. Four finds and three rows means
     * the first run delivers one file and stops, and the restart delivers all three: 1 + 3 = 4.
     */
    @Test
    public void aNewScanStopsTheOneStillRunning() {
        File music = musicFolder("Music");
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            writeFile(music, name, 4096);
        }
        AppSettings.getInstance().getStorageScanner().setFolders(Collections.singletonList(folder(music)));
        AtomicInteger found = new AtomicInteger();
        AtomicReference<SongScanner> scanner = new AtomicReference<>();
        // The first song found starts the scan over.
        scanner.set(scanner(song -> {
            if (found.incrementAndGet() == 1) {
                scanner.get().startScan();
            }
        }));
        scanner.get().startScan();
        waitFor(() -> !results.isEmpty());
        // Lets leftover background work run, so a late find by the stopped run would still raise
        // the count and fail the check.
        TestLibrary.settle();
        assertEquals(4, found.get());
        assertEquals(3, DatabaseManager.getInstance().getSongDao().getSongCount());
    }

    @Test
    public void scanOfFoldersWithoutAudioReportsNothingFound() {
        File empty = musicFolder("Empty");
        writeFile(empty, "readme.txt", 4096);
        AppSettings.getInstance().getStorageScanner().setFolders(Collections.singletonList(folder(empty)));

        // A folder that holds only readme.txt gives code -2 and no rows.
        assertEquals(-2, scan());
        assertEquals(0, DatabaseManager.getInstance().getSongDao().getSongCount());
    }
}
