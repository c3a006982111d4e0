/*
 * Runs the whole player activity under Robolectric with native graphics, so bitmaps are real and
 * their pixels can be read. ShadowEmbeddedArt supplies a song file's embedded picture by its path.
 * Each test seeds songs through TestLibrary, starts from the launcher and polls with waitFor until
 * the images, which load asynchronously, appear. An image is told apart by its first pixel's
 * colour, its width or the resource it came from.
 */
package app.image;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestLibrary.settle;
import static testsupport.TestLibrary.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.db.DatabaseManager;
import app.db.PlaylistDao;
import app.db.SongDao;
import app.settings.AppSettings;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.PlayerActivity;

import net.ImageSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import testsupport.ShadowEmbeddedArt;
import testsupport.TestLibrary;

/**
 * The art the screens show: a song's embedded art on the player, the collages of the library
 * rows, and the options dialog's cache clear, after which art is searched online again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowEmbeddedArt.class)
public class ArtworkScreensTest {
    /**
     * Positions of the main ViewPager's pages that rows() switches to; each of these pages lists
     * exactly two rows for the songs added.
     */
    private static final int FOLDERS = 1, PLAYLISTS = 5, ALBUMS = 6, ARTISTS = 7;

    private Application app;
    private PlayerActivity player;
    private ImageSearchServer server;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
    }

    @After
    public void tearDown() {
        // Only the cache test starts a server, and it may swap in a new one; stopping the current
        // one frees port 8089.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A single-colour 40 by 40 PNG, so pixel (0, 0) of a shown bitmap tells which image it came
     * from.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Apple (Ann, First, in Music) carries red art; Banana (Ann, First), Cherry (Ben, Second, Music/Jazz) none. */
    private void startWithSongs() {
        // With online art off, the only art any screen can show is Apple's embedded picture.
        AppSettings.getInstance().getArtworkSettings().setOnlineArtworkEnabled(false);
        File music = TestLibrary.musicFolder("Music");
        File apple = TestLibrary.addSong(music, "a.mp3", "Apple", "Ann", "First", "Pop", 100_000);
        ShadowEmbeddedArt.addPicture(apple.getAbsolutePath(), png(Color.RED));
        TestLibrary.addSong(music, "b.mp3", "Banana", "Ann", "First", "Pop", 100_000);
        // Cherry sits in a subfolder, so the folder page lists Music and Jazz as separate rows.
        TestLibrary.addSong(new File(music, "Jazz"), "c.mp3", "Cherry", "Ben", "Second", "Rock", 100_000);
        player = TestLibrary.startFromLauncher(app);
    }

    /**
     * Anything other than a BitmapDrawable counts as no bitmap.
     */
    private static Bitmap bitmap(ImageView view) {
        Object shown = view.getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void theDefaultCoverShowsTheSongsEmbeddedArtElseThePlaceholder() {
        startWithSongs();
        ImageView cover = player.findViewById(R.id.iv_default_cover);
        // The placeholder shows first; the art replaces it.
        waitFor(() -> bitmap(cover) != null && bitmap(cover).getPixel(0, 0) == Color.RED);
        assertEquals("Apple", player.getPlayingSong().getTitle());

        player.findViewById(R.id.ib_next).performClick();
        pause(500);
        assertEquals("Banana", player.getPlayingSong().getTitle());
        // Banana has no embedded art and online art is off, so the cover goes back to drawable K,
        // checked through the resource id Robolectric records for the drawable.
        assertEquals(R.drawable.K, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void libraryRowsShowTheCollageOfTheirSongsArtElseNoImage() {
        startWithSongs();
        PlaylistDao playlists = DatabaseManager.getInstance().getPlaylistDao();
        // Road gets Apple, which has art, and Rain gets Cherry, which has none, so the playlist
        // page has one row of each kind, like the other three pages.
        for (String name : new String[] {"Road", "Rain"}) {
            Playlist playlist = new Playlist();
            playlist.setName(name);
            playlists.save(playlist);
        }
        for (Playlist playlist : playlists.getAll()) {
            String title = playlist.getName().equals("Road") ? "Apple" : "Cherry";
            for (Song song : DatabaseManager.getInstance().getSongDao().getAllSongs()) {
                if (song.getTitle().equals(title)) {
                    playlists.addSongs(asList(song), playlist);
                }
            }
        }
        // Collages are drawn at this size, so a row's bitmap width equals it even when only one of
        // the row's songs has art, as for Music, First and Ann.
        int side = app.getResources().getDimensionPixelSize(R.dimen.a);

        for (int page : new int[] {FOLDERS, PLAYLISTS, ALBUMS, ARTISTS}) {
            View[] rows = rows(page);
            for (View row : rows) {
                String name = ((TextView) row.findViewById(R.id.F2)).getText().toString();
                ImageView image = row.findViewById(R.id.e0);
                // Music, Road, First and Ann each hold Apple; the other row on each page holds
                // only Cherry.
                if (asList("Music", "Road", "First", "Ann").contains(name)) {
                    // Three songs' art at most, composed on a square of the row's size.
                    waitFor(() -> bitmap(image) != null);
                    assertEquals(name, side, bitmap(image).getWidth());
                }
            }
            // The rows without art are checked in a second pass, after the page's art rows have
            // their images.
            for (View row : rows) {
                String name = ((TextView) row.findViewById(R.id.F2)).getText().toString();
                if (!asList("Music", "Road", "First", "Ann").contains(name)) {
                    // The rows' placeholder is none: no image.
                    assertNull(name, bitmap(row.findViewById(R.id.e0)));
                }
            }
        }
    }

    @Test
    public void clearingTheCacheFromTheOptionsDialogEmptiesItAndArtIsSearchedAgain() throws IOException {
        // The server returns files from this folder, whose only image is blue, and the one song
        // added has no embedded art. A blue cover therefore means the online search ran.
        File images = new File(app.getCacheDir(), "found-images");
        images.mkdirs();
        Files.write(new File(images, "first.png").toPath(), png(Color.BLUE));
        server = new ImageSearchServer(8089, "/search", images);
        server.start();
        TestLibrary.addSong(TestLibrary.musicFolder("Music"), "b.mp3", "Banana", "Ann", "First", "Pop", 100_000);
        player = TestLibrary.startFromLauncher(app);
        ImageView cover = player.findViewById(R.id.iv_default_cover);
        waitFor(() -> bitmap(cover) != null && bitmap(cover).getPixel(0, 0) == Color.BLUE);
        File cache = new File(ImageLoader.getInstance().getCacheDirectory());
        // The loader's disk cache holds one file, the downloaded art.
        assertEquals(1, cache.list().length);

        // With the search service away, the cleared cache stays empty.
        server.stop();
        SongDao songs = DatabaseManager.getInstance().getSongDao();
        // The rescan inserts new rows, so a changed id shows that the scan after the clear has
        // finished.
        long before = songs.getAllSongs().get(0).getId();
        // Opens the quick settings dialog, presses item t2, then confirms the alert that follows
        // with its positive button.
        player.findViewById(R.id.ib_open_quick_setting).performClick();
        settle();
        Fragment options = player.getSupportFragmentManager().findFragmentByTag("QuickSettingDialog");
        options.getView().findViewById(R.id.t2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The library is cleared and scanned again with the cache.
        waitFor(() -> songs.getAllSongs().size() == 1 && songs.getAllSongs().get(0).getId() != before);
        settle();
        // Either outcome passes: the cache directory may be deleted outright or left empty.
        assertTrue(!cache.exists() || cache.list().length == 0);

        // The rescanned song has no stored art: the next cover load searches for it and caches it again.
        server = new ImageSearchServer(8089, "/search", images);
        // A new server on the same port, since the stopped one is not restarted; the field now
        // refers to it, so tearDown stops it.
        server.start();
        // Pressing next starts a new cover load. The wait ends when the fetched art is written
        // back as the cache's one file.
        player.findViewById(R.id.ib_next).performClick();
        waitFor(() -> cache.exists() && cache.list().length == 1);
    }

    /** The rows of a library page, laid out once its list has loaded. */
    private View[] rows(int position) {
        ViewPager pager = player.findViewById(R.id.c1);
        // Jumps without smooth scrolling and settles, so the page's fragment exists and has a view
        // before it is looked up.
        pager.setCurrentItem(position, false);
        settle();
        RecyclerView list = page(pager, position).findViewById(R.id.k1);
        // The rows are taken only after the adapter holds both entries, and exactly two must be
        // laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View[] rows = TestLibrary.rowsOf(list).toArray(new View[0]);
        assertEquals(2, rows.length);
        return rows;
    }

    /** The page's view, from the pager's own adapter (a class private to its package). */
    private static View page(ViewPager pager, int position) {
        try {
            // getMethod finds only public methods. Invoking one declared in a class private to its
            // package still needs setAccessible, hence the call before invoke.
            Method get = pager.getAdapter().getClass().getMethod("getPageFragment", int.class);
            get.setAccessible(true);
            return ((Fragment) get.invoke(pager.getAdapter(), position)).getView();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test with the cause attached.
            throw new IllegalStateException(e);
        }
    }
}
