/*
 * Drives ImageLoader against a local ImageSearchServer that serves one red PNG, on a fresh app for
 * each test, with songs saved through SongDao. Single-song requests go to a plain ImageView and
 * are waited on until a bitmap appears. Collage requests go to an ImageDisplayable that records
 * the last bitmap or resource id. The tests cover online search and its caching, the settings and
 * connectivity that stop it, recovery after a cancelled request, and collage fallback.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestLibrary.waitFor;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;

import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;

import net.ImageSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import testsupport.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private Application app;
    private SongDao dao;
    private ImageSearchServer server;

    @Before
    public void setUp() throws IOException {
        app = TestLibrary.freshApp();
        dao = DatabaseManager.getInstance().getSongDao();
        // The server's only file is red, so a red pixel means the art came from the search.
        File images = TestLibrary.musicFolder("found-images");
        // A name with a space, as art files often have.
        writePng(new File(images, "first light.png"), Color.RED);
        server = new ImageSearchServer(8089, "/search", images);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void writePng(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Every song is by Ann, so songs with the same album title form one album for getAlbum(album,
     * Ann).
     */
    private Song song(String title, String album) {
        Song song = new Song();
        song.setTitle(title);
        song.setAlbum(album);
        song.setArtist("Ann");
        song.setSource("/music/" + title + ".mp3");
        dao.saveSong(song);
        return song;
    }

    /**
     * The wait can also end on the error drawable, so callers check the colour rather than just
     * that a bitmap appeared.
     */
    private ImageView show(Song song) {
        ImageView view = new ImageView(app);
        ImageLoader.getInstance().newRequest(view).setSong(song).setErrorResource(android.R.drawable.ic_delete).load();
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return view;
    }

    private static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void artFoundOnlineIsCachedRememberedAndShown() {
        Song song = song("One", "First Light");

        ImageView view = show(song);

        assertEquals(Color.RED, pixel(view));
        assertEquals(1, server.getSearchCount());
        // Found art is recorded on the song object and in its database row, and stored in the
        // loader's cache directory under that uri.
        assertNotNull(song.getArtworkUri());
        assertEquals(song.getArtworkUri(), dao.getAllSongs().get(0).getArtworkUri());
        assertTrue(new File(ImageLoader.getInstance().getCacheDirectory(), song.getArtworkUri()).isFile());

        // Dropping only the memory copy sends the next load to the disk cache. The colour stays
        // red and the search count stays at 1, so no second search ran.
        ImageLoader.getInstance().removeMemoryCache(song.getArtworkUri());
        assertEquals(Color.RED, pixel(show(song)));
        assertEquals(1, server.getSearchCount());
    }

    @Test
    public void noSearchWhenOnlineArtIsOffOrThereIsNoConnection() {
        AppSettings.getInstance().getArtworkSettings().setOnlineArtworkEnabled(false);
        Song song = song("One", "First Light");
        // With online art off, the view ends on something other than the red search result.
        assertNotEquals(Color.RED, pixel(show(song)));

        AppSettings.getInstance().getArtworkSettings().setOnlineArtworkEnabled(true);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the server gets no request and the song gets no artwork uri.
        shadowOf(manager).setActiveNetworkInfo(null);
        show(song);
        assertEquals(0, server.getSearchCount());
        assertNull(song.getArtworkUri());
    }

    @Test
    public void aRequestWhoseViewWasDetachedBeforeItRanDoesNotBlockLaterOnes() throws Exception {
        Song song = song("Two", "First Light");
        // missing.png names no file in the cache, so a red image later can only come from the
        // online search.
        song.setArtworkUri("missing.png");
        ImageView gone = new ImageView(app);
        Field lock = ImageLoader.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // The task waits on the disk cache until the view is gone.
        synchronized (lock.get(ImageLoader.getInstance())) {
            ImageLoader.getInstance().newRequest(gone).setSong(song).load();
            ImageLoader.getInstance().cancelRequest(gone);
        }
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);

        assertEquals(Color.RED, pixel(show(song)));
    }

    @Test
    public void aCollageUsesTheArtFoundEvenWhenTheLastSongHasNone() throws IOException {
        // a.png is written directly into the cache directory and set as A's artwork uri. B has no
        // art, and both songs belong to the album Mix.
        String cache = ImageLoader.getInstance().getCacheDirectory();
        writePng(new File(cache, "a.png"), Color.BLUE);
        for (String title : new String[] {"A", "B"}) {
            Song song = song(title, "Mix");
            song.setArtworkUri(title.equals("A") ? "a.png" : null);
            dao.saveSong(song);
        }
        LibraryItem album = dao.getAlbum("Mix", "Ann");
        // A one-element array lets the anonymous target keep the last value it was given, a bitmap
        // or a resource id.
        final Object[] shown = new Object[1];
        ImageDisplayable target = new ImageDisplayable() {
            @Override
            public void setImageDisplayable(Bitmap bitmap) {
                shown[0] = bitmap;
            }

            @Override
            public void setImageDisplayable(int resId) {
                shown[0] = resId;
            }
        };

        ImageLoader.getInstance().newItemRequest(target).setItem(album).setCount(1)
                .setPlaceholder(android.R.drawable.ic_menu_gallery).setFallback(android.R.drawable.ic_delete).load();
        // load() delivers the placeholder before returning; the collage bitmap comes later.
        assertEquals(android.R.drawable.ic_menu_gallery, shown[0]);
        waitFor(() -> shown[0] instanceof Bitmap);

        // Bare's only song, C, has no stored art. The wait ends only when the fallback resource id
        // is delivered, with count 4 and a 90 by 90 size.
        song("C", "Bare");
        ImageLoader.getInstance().newItemRequest(target).setItem(dao.getAlbum("Bare", "Ann")).setCount(4)
                .setSize(90, 90).setPlaceholder(android.R.drawable.ic_menu_gallery)
                .setFallback(android.R.drawable.ic_delete).load();
        waitFor(() -> Integer.valueOf(android.R.drawable.ic_delete).equals(shown[0]));
    }
}
