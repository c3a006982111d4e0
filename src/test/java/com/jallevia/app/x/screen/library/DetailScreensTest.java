/*
 * Drives the player screen's pager under Robolectric to open detail and artist screens by tapping
 * list rows, then checks what those screens show: header texts, song lists, popup menu entries,
 * the play queue held by SongManager and the playlists stored through the DAOs. setUp builds a
 * four-song library in two folders, starts from the launcher, and then marks favourites and fills
 * one playlist; every test depends on that fixture. Most helpers act first and then call settle,
 * which idles the main looper in 50 ms steps until a condition holds, because lists, queues and
 * dialogs fill asynchronously. Each screen opened by a tap is built from the next intent recorded
 * on the shadow, so each started() call uses up one pending intent.
 */
package com.jallevia.app.x.screen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import adapter.TabPagerAdapter;
import app.db.DatabaseManager;
import app.db.PlaylistDao;
import app.db.SongDao;
import app.list.MixedItemAdapter;
import testsupport.TestLibrary;

/**
 * Opens the library's detail screens the way the lists open them, from the pager's pages in the
 * player screen: the header, the songs, the header's action menu and the artist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /** The pager's pages. */
    private static final int FOLDERS = 1, PLAYLISTS = 5, ALBUMS = 6, ARTISTS = 7, GENRES = 8, SONGS = 9;

    private Application app;
    private PlayerActivity player;
    /**
     * Kept so the folder detail's expected source can be compared with this folder's absolute
     * path.
     */
    private File rock;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        rock = TestLibrary.musicFolder("Rock");
        File jazz = TestLibrary.musicFolder("Jazz");
        // The arguments after the file name are read back by the tests as title, artist, album,
        // genre and duration in ms. So Ann has Apple, Banana and Date on albums First and Third,
        // Pop holds Apple and Cherry, and Bob has only Cherry.
        TestLibrary.addSong(rock, "a.mp3", "Apple", "Ann", "First", "Pop", 100_000);
        TestLibrary.addSong(rock, "b.mp3", "Banana", "Ann", "First", "Rock", 110_000);
        TestLibrary.addSong(jazz, "c.mp3", "Cherry", "Bob", "Second", "Pop", 120_000);
        TestLibrary.addSong(jazz, "d.mp3", "Date", "Ann", "Third", "Jazz", 130_000);
        // Favourites and playlists are written only after this call, because the loop below reads
        // the songs back from the database to get their ids.
        player = TestLibrary.startFromLauncher(app);
        // Favourites: Apple and Date; playlists: Trip (Cherry, Date) and an empty Road.
        SongDao songs = DatabaseManager.getInstance().getSongDao();
        PlaylistDao playlists = DatabaseManager.getInstance().getPlaylistDao();
        // Both playlists are saved before any songs are added; Road stays empty as the target of
        // the add and replace test.
        for (String name : new String[]{"Trip", "Road"}) {
            Playlist playlist = new Playlist();
            playlist.setName(name);
            playlists.save(playlist);
        }
        List<Song> trip = new ArrayList<>();
        for (Song song : songs.getAllSongs()) {
            // Every song gets an explicit true or false, so only Apple and Date are favourites.
            // That gives one favourite each for album First, genre Pop, folder Rock and playlist
            // Trip, which matches the 1 passed to every checkDetail call.
            songs.setFavorite(song.getId(), song.getTitle().matches("Apple|Date"));
            if (song.getTitle().matches("Cherry|Date")) {
                trip.add(song);
            }
        }
        // The Playlist objects built in the loop are out of scope here, so Trip is looked up again
        // by name.
        playlists.addSongs(trip, playlist("Trip"));
    }

    @Test
    public void albumGenreFolderAndPlaylistShowTheirItemAndPlayASong() {
        // The expected source differs by kind of item: the artist for an album, the genre's own
        // name for a genre, the absolute path for a folder and an empty string for a playlist.
        checkDetail(ALBUMS, "First", "Ann", 1, "Apple", "Banana");
        checkDetail(GENRES, "Pop", "Pop", 1, "Apple", "Cherry");
        checkDetail(FOLDERS, "Rock", rock.getAbsolutePath(), 1, "Apple", "Banana");
        checkDetail(PLAYLISTS, "Trip", "", 1, "Cherry", "Date");
    }

    /** Opens the page's item: header and songs as expected; tapping the last song plays it. */
    private void checkDetail(int page, String name, String source, int favourites, String... songs) {
        DetailListTypeActivity detail = openDetail(page, name);
        // text() returns null for a view that is not VISIBLE, so the empty source expected for a
        // playlist means the Q1 view is shown but empty.
        assertEquals(name, text(detail, R.id.b2));
        assertEquals(source, text(detail, R.id.Q1));
        assertEquals(String.valueOf(songs.length), text(detail, R.id.w2));
        assertEquals(String.valueOf(favourites), text(detail, R.id.U1));
        // This is a list comparison, so the detail must list the songs in exactly the given order.
        assertEquals(Arrays.asList(songs), names(songList(detail)));

        // The queue holds the whole library, so the tapped song plays at its place there.
        String last = songs[songs.length - 1];
        // Only the T child of the row is clicked; clicking the whole row opens the song menu
        // instead, as the go-to test shows.
        row(songList(detail), last).findViewById(R.id.T).performClick();
        // The null check comes first because there may be no current song until the asynchronous
        // switch has happened.
        settle(() -> SongManager.getInstance().getCurrentSong() != null
                && last.equals(SongManager.getInstance().getCurrentSong().getTitle()));
    }

    @Test
    public void headerMenuPlaysAndQueuesTheItemsSongs() {
        DetailListTypeActivity album = openDetail(ALBUMS, "First");
        // The album header menu has exactly these four entries, in this order.
        assertEquals(Arrays.asList(album.getString(R.string.C1), album.getString(R.string.F1),
                album.getString(R.string.I), album.getString(R.string.a)), headerMenu(album));
        choose(album.getString(R.string.C1));
        settle(() -> queue().equals(Arrays.asList("Apple", "Banana")));
        // The new queue plays from its first song, and the player screen shows it.
        settle(() -> player.isPlaying() && "Apple".equals(TestLibrary.playerService(player).getCurrentSong().getTitle()));
        assertEquals("Apple", text(player, R.id.text_view_long_text));

        DetailListTypeActivity genre = openDetail(GENRES, "Pop");
        headerMenu(genre);
        choose(genre.getString(R.string.F1));
        // Starting from queue Apple, Banana with Apple playing, F1 on Pop (Apple, Cherry) gives
        // Apple, Cherry, Banana. Cherry goes right after the current song and Apple is not added a
        // second time.
        settle(() -> queue().equals(Arrays.asList("Apple", "Cherry", "Banana")));

        DetailListTypeActivity folder = openDetail(FOLDERS, "Jazz");
        headerMenu(folder);
        choose(folder.getString(R.string.I));
        settle(() -> queue().equals(Arrays.asList("Apple", "Cherry", "Banana", "Date")));
    }

    @Test
    public void headerMenuAddsToAndReplacesPlaylists() {
        DetailListTypeActivity album = openDetail(ALBUMS, "First");
        headerMenu(album);
        choose(album.getString(R.string.a));
        pickPlaylist(album, "Road");
        settle(() -> names(playlist("Road").toList()).equals(Arrays.asList("Apple", "Banana")));

        DetailListTypeActivity trip = openDetail(PLAYLISTS, "Trip");
        // A playlist's header menu has at least five entries; the fifth is b0, which the album's
        // four-entry menu lacks.
        assertEquals(album.getString(R.string.b0), headerMenu(trip).get(4));
        choose(trip.getString(R.string.b0));
        pickPlaylist(trip, "Road");
        // Road held Apple and Banana before this step, so ending with only Cherry and Date shows
        // that b0 replaces Road's songs rather than adding to them.
        settle(() -> names(playlist("Road").toList()).equals(Arrays.asList("Cherry", "Date")));
    }

    @Test
    public void artistScreenFromASongAndFromTheArtistsPage() {
        // A row on the songs page opens the song's popup menu, and T in that menu starts the
        // artist screen.
        row(page(SONGS), "Date").performClick();
        choose(player.getString(R.string.T));
        ArtistActivity ann = openArtist(player);
        assertEquals("Ann", text(ann, R.id.b2));
        // Ann's favourites are Apple and Date, hence "2".
        assertEquals("2", text(ann, R.id.U1));
        ViewPager pages = ann.findViewById(R.id.c1);
        assertEquals(ann.getString(R.string.j), pages.getAdapter().getPageTitle(0));
        assertEquals(ann.getString(R.string.f2), pages.getAdapter().getPageTitle(1));
        assertEquals(Arrays.asList("Apple", "Banana", "Date"),
                names(artistPage(ann, TabPagerAdapter.ArtistSongsFragment.class)));
        RecyclerView albums = artistPage(ann, TabPagerAdapter.ArtistAlbumsFragment.class);
        assertEquals(Arrays.asList("First", "Third"), names(albums));
        row(albums, "Third").performClick();
        // The album row in the artist screen starts a detail screen from the artist activity, so
        // that activity's recorded intent is used here.
        DetailListTypeActivity third = started(ann, DetailListTypeActivity.class);
        settle(() -> names(songList(third)).equals(Arrays.asList("Date")));
        assertEquals("Third", text(third, R.id.b2));

        // Without a type icon the artist screen's menu is on the fab.
        ann.findViewById(R.id.z).performClick();
        choose(ann.getString(R.string.C1));
        settle(() -> queue().equals(Arrays.asList("Apple", "Banana", "Date")));

        // A row on the artists page starts the artist screen directly, without a menu in between.
        row(page(ARTISTS), "Bob").performClick();
        ArtistActivity bob = openArtist(player);
        assertEquals("Bob", text(bob, R.id.b2));
        // Bob's only song, Cherry, is no favourite, and the U1 view is then not visible, so text()
        // gives null.
        assertNull(text(bob, R.id.U1));
        assertEquals(Arrays.asList("Cherry"), names(artistPage(bob, TabPagerAdapter.ArtistSongsFragment.class)));
    }

    @Test
    public void theRoundButtonCoversNothing() {
        assertRoundButtonCoversNone(openDetail(ALBUMS, "First"), R.id.E, R.id.b2, R.id.w2, R.id.y2, R.id.k1);
        row(page(ARTISTS), "Ann").performClick();
        assertRoundButtonCoversNone(openArtist(player), R.id.E, R.id.b2, R.id.g0, R.id.A1, R.id.c1);
    }

    /** Lays the screen out on a phone and checks that its round button lies over none of the views. */
    private static void assertRoundButtonCoversNone(Activity screen, int... ids) {
        // The whole decor view is laid out at an exact 1080 x 1920, because findViewById alone
        // does not give the views any positions.
        layout(screen.getWindow().getDecorView());
        Rect button = place(screen.findViewById(R.id.z));
        for (int id : ids) {
            // The assertion message is the resource entry name, so a failure names the view that
            // the button covers.
            assertFalse(screen.getResources().getResourceEntryName(id),
                    Rect.intersects(button, place(screen.findViewById(id))));
        }
    }

    /**
     * Returns the view's bounds in window coordinates. Rect.intersects uses strict comparisons, so
     * two views that only share an edge do not count as overlapping.
     */
    private static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void detailSongMenusOfferTheItemsOwnGoToActions() {
        DetailListTypeActivity album = openDetail(ALBUMS, "First");
        row(songList(album), "Apple").performClick();
        List<String> entries = menuEntries();
        // From an album detail the song menu offers R but not S or T; from the folder detail below
        // it is the other way round.
        assertTrue(entries.contains(album.getString(R.string.R)));
        assertFalse(entries.contains(album.getString(R.string.S)));
        assertFalse(entries.contains(album.getString(R.string.T)));
        choose(album.getString(R.string.R));
        // Choosing R starts the Rock folder's detail from the album screen, so that screen's
        // recorded intent is used.
        DetailListTypeActivity folder = started(album, DetailListTypeActivity.class);
        settle(() -> names(songList(folder)).equals(Arrays.asList("Apple", "Banana")));
        assertEquals("Rock", text(folder, R.id.b2));

        row(songList(folder), "Banana").performClick();
        entries = menuEntries();
        assertFalse(entries.contains(album.getString(R.string.R)));
        assertTrue(entries.contains(album.getString(R.string.S)));
        assertTrue(entries.contains(album.getString(R.string.T)));
    }

    @Test
    public void detailScreenLooksItsItemUpAgain() {
        // Handed in without counts, an artist is looked up by its name and a folder by its
        // stored path, so the header shows their counts.
        LibraryItem artist = new LibraryItem();
        artist.setName("Ann");
        artist.setSource("Ann");
        artist.setType(3);
        DetailListTypeActivity ann = startDetail(artist);
        // The header counts Apple, Banana and Date for Ann, hence "3"; Rock holds Apple and
        // Banana, hence "2" below.
        settle(() -> "3".equals(text(ann, R.id.w2)));

        LibraryItem folder = new LibraryItem();
        folder.setName("Rock");
        folder.setSource(rock.getAbsolutePath());
        folder.setType(2);
        DetailListTypeActivity rockDetail = startDetail(folder);
        settle(() -> "2".equals(text(rockDetail, R.id.w2)));
    }

    // --- helpers ---

    private static Playlist playlist(String name) {
        // A linear search that returns the first playlist with an equal name and fails the test if
        // none has it.
        for (Playlist playlist : DatabaseManager.getInstance().getPlaylistDao().getAll()) {
            if (playlist.getName().equals(name)) {
                return playlist;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // Any state other than VISIBLE, including INVISIBLE, reads as null, so callers can assert
        // on hidden views.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens the header's action menu and returns its entries. */
    private static List<String> headerMenu(Activity screen) {
        screen.findViewById(R.id.z).performClick();
        return menuEntries();
    }

    private static View menu() {
        // Fails unless the latest popup window exists and is showing, so a click that opened no
        // menu is caught here.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    private static List<String> menuEntries() {
        List<String> entries = texts(menu());
        // List.remove(Object) drops only the first empty string, not every one.
        entries.remove("");
        return entries;
    }

    /** Clicks the open action menu's entry. */
    private static void choose(String entry) {
        // Only direct TextView children of the popup's content view are checked, and the text must
        // match exactly.
        ViewGroup menu = (ViewGroup) menu();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (row instanceof TextView && entry.equals(((TextView) row).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Picks the playlist in the add-to-playlist dialog the screen shows. */
    private static void pickPlaylist(AppCompatActivity screen, String name) {
        // A one-element array, because the lambda passed to settle cannot assign to a local
        // variable.
        Fragment[] dialog = new Fragment[1];
        // Waits for the dialog fragment, its view and the list's adapter in that order, since each
        // appears later than the one before.
        settle(() -> (dialog[0] = screen.getSupportFragmentManager().findFragmentByTag("AddToPlayListDialogFragment")) != null
                && dialog[0].getView() != null
                && ((ListView) dialog[0].getView().findViewById(R.id.add_to_playlist_list)).getAdapter() != null);
        ListView list = dialog[0].getView().findViewById(R.id.add_to_playlist_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // The row's position is passed as both position and id; no row view is needed for
                // performItemClick.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    /**
     * Each poll first idles the main looper by 50 ms, so posted work and delayed callbacks run
     * between checks.
     */
    private static void settle(BooleanSupplier condition) {
        TestLibrary.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Shows the pager's page and returns its laid-out list once it has rows. */
    private RecyclerView page(int position) {
        ViewPager pager = player.findViewById(R.id.c1);
        // false turns off the smooth scroll, so the page is switched at once.
        pager.setCurrentItem(position, false);
        RecyclerView[] list = new RecyclerView[1];
        // visibleList returns null until the page's fragment exists, and an adapter with no items
        // would make row() fail.
        settle(() -> (list[0] = visibleList()) != null && list[0].getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0);
        layout(list[0]);
        return list[0];
    }

    private RecyclerView visibleList() {
        // The pager's host fragment is looked up by tag "a"; the pages are its child fragments.
        Fragment pagerFragment = player.getSupportFragmentManager().findFragmentByTag("a");
        for (Fragment page : pagerFragment.getChildFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive, so the user-visible hint is what tells the
            // current page apart from the others.
            if (page.getView() != null && page.getUserVisibleHint()) {
                return page.getView().findViewById(R.id.k1);
            }
        }
        return null;
    }

    /**
     * Exact specs make every call lay out the same way regardless of the view's own size.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The list's row showing the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows attached as children are searched, so the wanted row must fall within the 1920
        // px laid out here.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first, in child order, collecting the text of each TextView reached.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends LibraryItemDetailActivity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so the same start cannot be opened
        // twice.
        return open(shadowOf(from).getNextStartedActivity(), type);
    }

    /** Starts the screen; Robolectric doesn't end the window's enter animation, so the test does. */
    private static <T extends LibraryItemDetailActivity> T open(Intent intent, Class<T> type) {
        // Fails early if the tap started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        screen.onEnterAnimationComplete();
        return screen;
    }

    private DetailListTypeActivity startDetail(LibraryItem item) {
        return open(new Intent(player, DetailListTypeActivity.class)
                .putExtra("com.jallevia.app.x.intent.data.library_item", item)
                .putExtra("com.jallevia.app.x.intent.data.extras_boolean", true), DetailListTypeActivity.class);
    }

    private ArtistActivity openArtist(Activity from) {
        ArtistActivity artist = started(from, ArtistActivity.class);
        // The pager gets its adapter only after the artist has been loaded, so the screen is
        // returned only once the adapter is set.
        settle(() -> ((ViewPager) artist.findViewById(R.id.c1)).getAdapter() != null);
        return artist;
    }

    /** The artist screen's page of the class, once it has rows. */
    private static RecyclerView artistPage(ArtistActivity artist, Class<? extends Fragment> type) {
        RecyclerView[] list = new RecyclerView[1];
        settle(() -> {
            // Any later matching fragment overwrites an earlier one, so the last match among the
            // manager's fragments wins.
            for (Fragment page : artist.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.getView() != null) {
                    list[0] = page.getView().findViewById(R.id.k1);
                }
            }
            // The wait lasts until the page's list shows at least one named item, not just until
            // it has an adapter.
            return list[0] != null && list[0].getAdapter() != null
                    && !names(list[0]).isEmpty();
        });
        layout(list[0]);
        return list[0];
    }

    /** Taps the page's row and returns the detail screen it opens, filled in. */
    private DetailListTypeActivity openDetail(int page, String name) {
        row(page(page), name).performClick();
        DetailListTypeActivity detail = started(player, DetailListTypeActivity.class);
        // Returns only once the song list shows at least one song, so callers can assert on it
        // right away.
        settle(() -> songList(detail).getAdapter() != null && names(songList(detail)).size() > 0);
        return detail;
    }

    private static RecyclerView songList(Activity screen) {
        // The k1 lookup is scoped inside B, so a k1 elsewhere in the screen cannot be found first.
        return screen.findViewById(R.id.B).findViewById(R.id.k1);
    }

    /** The names of the library items (the titles of songs) among the items; empty rows left out. */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        // A null list reads as empty; entries that are not ILibraryItem are skipped.
        for (Object item : items == null ? new ArrayList<>() : items) {
            if (item instanceof ILibraryItem) {
                names.add(((ILibraryItem) item).getName());
            }
        }
        return names;
    }

    private static List<String> names(RecyclerView list) {
        // Reads the adapter's item list rather than the laid-out rows, so rows that have not been
        // drawn still count.
        return names(((MixedItemAdapter) list.getAdapter()).getItemList());
    }

    private static List<String> queue() {
        // Reads a copy of SongManager's queue, so names() does not walk the live list.
        return names(SongManager.getInstance().copyItems());
    }
}
