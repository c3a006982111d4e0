/*
 * Drives PlayerActivity's library pager with songs written into a temporary Music folder before
 * the activity starts. The page helper switches the pager without animation, settles pending work,
 * and takes the page fragment from the pager's adapter. The row, column and menu helpers then find
 * rows by their title view, so a test names songs rather than positions. Reading a started
 * activity or a dialog uses it up: getNextStartedActivity removes the intent, and dialogMessage
 * dismisses the dialog it reads.
 */
package app.songs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.theme.XTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import app.db.DatabaseManager;
import app.library.fragment.BaseLibraryFragment;
import app.list.MixedItemAdapter;
import app.theme.ThemeManager;
import app.ui.list.FolderSongsFragment;
import testsupport.TestLibrary;

/**
 * The library pager as PlayerActivity shows it: its eleven pages, row taps, the song action menu,
 * sorting, search, playlists and the queue page, driven through the views a user touches.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagerTest {
    /**
     * Adapter positions of the pages, from 0 for the queue to 10 for search.
     */
    private static final int QUEUE = 0, FOLDERS = 1, FAVORITES = 2, MOST_PLAYED = 3, RECENT = 4, PLAYLISTS = 5,
            ALBUMS = 6, ARTISTS = 7, GENRES = 8, SONGS = 9, SEARCH = 10;

    private Application app;
    private PlayerActivity player;
    /**
     * Set by start; every helper reaches pages through it.
     */
    private ViewPager pager;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
    }

    /** Apple (Ben, Second, Rock), Banana and Cherry (Ann, First, Pop; Cherry in Music/Jazz). */
    private void startWithSongs() {
        File music = TestLibrary.musicFolder("Music");
        TestLibrary.addSong(music, "b.mp3", "Banana", "Ann", "First", "Pop", 200_000);
        TestLibrary.addSong(music, "a.mp3", "Apple", "Ben", "Second", "Rock", 100_000);
        TestLibrary.addSong(new File(music, "Jazz"), "c.mp3", "Cherry", "Ann", "First", "Pop", 150_000);
        start();
    }

    /**
     * Starts the player over whatever songs were written before; with none written, the pages show
     * their empty states.
     */
    private void start() {
        player = TestLibrary.startFromLauncher(app);
        pager = player.findViewById(R.id.c1);
    }

    /**
     * Marks Banana as a favourite, plays Cherry once and Banana twice, and saves playlist Road,
     * then checks each page's rows and header.
     */
    @Test
    public void everyPageOfAScannedLibraryListsItsItemsUnderItsHeader() {
        startWithSongs();
        player.setFavoriteAsync(TestLibrary.song("Banana"), true);
        DatabaseManager.getInstance().getSongDao().incrementPlayedTimes(TestLibrary.song("Cherry").getId());
        DatabaseManager.getInstance().getSongDao().incrementPlayedTimes(TestLibrary.song("Banana").getId());
        DatabaseManager.getInstance().getSongDao().incrementPlayedTimes(TestLibrary.song("Banana").getId());
        savePlaylist("Road");
        TestLibrary.settle();

        // The favourites page is on screen since the start: it reloaded when Banana was marked.
        assertPage(FAVORITES, "1 / 3", "Banana");
        // Every song page shows the same 1 / 3 header, favourites with its single row too, so the
        // label follows the three-song queue rather than the page's own list.
        assertPage(QUEUE, "1 / 3", "Apple", "Banana", "Cherry");
        assertPage(FOLDERS, null, "Music", "Jazz");
        // Only the two played songs appear, Banana with 2 plays above Cherry with 1; Apple, never
        // played, is left out.
        assertPage(MOST_PLAYED, "1 / 3", "Banana", "Cherry");
        assertPage(RECENT, "1 / 3", "Apple", "Banana", "Cherry");
        assertPage(PLAYLISTS, "1 playlist", "Road");
        assertPage(ALBUMS, null, "First", "Second");
        assertPage(ARTISTS, null, "Ann", "Ben");
        assertPage(GENRES, null, "Pop", "Rock");
        assertPage(SONGS, "1 / 3", "Apple", "Banana", "Cherry");
        assertPage(SEARCH, null, app.getString(R.string.e1));
        // The songs page starts sorted by title, A to Z.
        assertEquals("Title (A to Z)", text(page(SONGS).getView(), R.id.y2));
    }

    /**
     * With no songs, each page shows its empty text and the song pages' headers read - / -; the
     * most played text is formatted with 20.
     */
    @Test
    public void anEmptyLibraryShowsEachPagesEmptyText() {
        start();

        assertPage(QUEUE, "- / -", app.getString(R.string.V0));
        assertPage(FOLDERS, null, app.getString(R.string.empty_folders));
        assertPage(FAVORITES, "- / -", app.getString(R.string.empty_favorites));
        assertPage(MOST_PLAYED, "- / -", app.getString(R.string.I0, 20));
        assertPage(RECENT, "- / -", app.getString(R.string.b1));
        assertPage(PLAYLISTS, null, app.getString(R.string.T0));
        assertPage(ALBUMS, null, app.getString(R.string.empty_albums));
        assertPage(ARTISTS, null, app.getString(R.string.empty_artists));
        assertPage(GENRES, null, app.getString(R.string.empty_genres));
        assertPage(SONGS, "- / -", app.getString(R.string.empty_songs));
        assertPage(SEARCH, null, app.getString(R.string.e1));
    }

    @Test
    public void tappingASongPlaysItAndALibraryRowOpensItsScreen() {
        startWithSongs();
        // The queue holds only Apple before the taps.
        SongManager.getInstance().setNewNowPlaying(new ArrayList<>(asList(TestLibrary.song("Apple"))));

        // A song not in the queue is appended and played; a queued one is played where it is.
        row(SONGS, "Cherry").findViewById(R.id.T).performClick();
        TestLibrary.settle();
        assertEquals(asList("Apple", "Cherry"), TestLibrary.queueTitles());
        assertEquals("Cherry", player.getPlayingSong().getTitle());
        assertTrue(player.isPlaying());
        row(SONGS, "Apple").findViewById(R.id.T).performClick();
        TestLibrary.settle();
        assertEquals("Apple", player.getPlayingSong().getTitle());
        assertEquals(asList("Apple", "Cherry"), TestLibrary.queueTitles());

        // Each library row opens its screen with a LibraryItem carrying the row's name and the
        // given type number.
        assertOpens(FOLDERS, "Jazz", DetailListTypeActivity.class, 2);
        assertOpens(ALBUMS, "Second", DetailListTypeActivity.class, 4);
        assertOpens(ARTISTS, "Ann", ArtistActivity.class, 3);
        assertOpens(GENRES, "Rock", DetailListTypeActivity.class, 5);
        savePlaylist("Road");
        assertOpens(PLAYLISTS, "Road", DetailListTypeActivity.class, 6);
    }

    @Test
    public void theSongMenuListsThePagesActionsAndEachReachesItsHandler() {
        startWithSongs();
        player.setFavoriteAsync(TestLibrary.song("Banana"), true);
        TestLibrary.settle();

        // Apple is the current song: no "Play next"; every song is queued: no "Add to queue";
        // the queue page has no "Play this list".
        openMenu(QUEUE, "Apple");
        assertEquals(asList("Add to playlist", "Go to album", "Go to folder", "Go to artist",
                "Details", "Set as ringtone", "Share", "Delete"), menu());
        // The popup is dismissed so the next openMenu's popup is the latest one.
        shadowOf(app).getLatestPopupWindow().dismiss();
        openMenu(FAVORITES, "Banana");
        assertEquals(asList("Play next", "Play this list", "Add to playlist", "Go to album",
                "Go to folder", "Go to artist", "Details", "Set as ringtone", "Share", "Delete"), menu());
        // Play this list replaces the queue with the favourites page's single song.
        pick("Play this list");
        assertEquals(asList("Banana"), TestLibrary.queueTitles());
        // The list plays from its first song.
        TestLibrary.waitFor(() -> player.isPlaying()
                && "Banana".equals(TestLibrary.playerService(player).getCurrentSong().getTitle()));

        songAction("Cherry", "Add to queue");
        assertEquals(asList("Banana", "Cherry"), TestLibrary.queueTitles());
        // Play next puts Apple right after the current Banana, which gives Banana, Apple, Cherry.
        songAction("Apple", "Play next");
        assertEquals(asList("Banana", "Apple", "Cherry"), TestLibrary.queueTitles());
        songAction("Cherry", "Add to playlist");
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("AddToPlayListDialogFragment"));
        songAction("Cherry", "Details");
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("SongInfoDialog"));
        // dialogMessage dismisses each confirm dialog after reading it, so the next action's
        // dialog is the latest one.
        songAction("Cherry", "Set as ringtone");
        assertEquals("Set Cherry as your ringtone?", dialogMessage());
        songAction("Cherry", "Delete");
        assertEquals("Delete Cherry from the library?", dialogMessage());
        songAction("Cherry", "Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent wraps an ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        songAction("Cherry", "Go to album");
        assertStarted(DetailListTypeActivity.class, "First", 4);
        songAction("Cherry", "Go to folder");
        // Here the item's name is Cherry's stored folder path, whereas the folder row tapped
        // earlier carries the name Jazz.
        assertStarted(DetailListTypeActivity.class, TestLibrary.song("Cherry").getFolder(), 2);
        songAction("Cherry", "Go to artist");
        assertStarted(ArtistActivity.class, "Ann", 3);
    }

    /**
     * The sort label opens ten orders; picking one must update the label and reverse the title
     * order.
     */
    @Test
    public void sortingTheSongsPageReordersItAsItsLabelSays() {
        startWithSongs();
        page(SONGS).getView().findViewById(R.id.y2).performClick();
        assertEquals(10, menu().size());
        pick("Title (Z to A)");

        assertEquals("Title (Z to A)", text(page(SONGS).getView(), R.id.y2));
        assertEquals(asList("Cherry", "Banana", "Apple"), column(SONGS, R.id.F2, TextView::getText));
    }

    @Test
    public void searchListsTheMatchingSongsElseItsEmptyText() {
        startWithSongs();
        EditText box = page(SEARCH).getView().findViewById(R.id.w);

        // Cherry's title has no "an", so the expected match reaches beyond titles; Apple, by Ben
        // on Second, is not matched.
        box.setText("an");
        assertPage(SEARCH, null, "Banana", "Cherry");
        box.setText("zzz");
        assertPage(SEARCH, null, "No songs match zzz");
        // An empty query brings back the e1 text.
        box.setText("");
        assertPage(SEARCH, null, app.getString(R.string.e1));
    }

    @Test
    public void thePlaylistsButtonCreatesANamedPlaylistAndRefusesAnEmptyName() {
        startWithSongs();
        BaseLibraryFragment playlists = page(PLAYLISTS);
        playlists.getView().findViewById(R.id.D).performClick();
        TestLibrary.settle();
        DialogFragment create = (DialogFragment) playlists.getChildFragmentManager()
                .findFragmentByTag("CreatePlaylistDialog");
        View dialog = create.getView();

        // With the name box still empty, K shows z0 in B2, keeps the dialog open and saves
        // nothing.
        dialog.findViewById(R.id.K).performClick();
        TestLibrary.settle();
        assertEquals(app.getString(R.string.z0), text(dialog, R.id.B2));
        assertTrue(create.isAdded());
        assertEquals(0, DatabaseManager.getInstance().getPlaylistDao().getAll().size());

        ((EditText) dialog.findViewById(R.id.t)).setText("Road");
        dialog.findViewById(R.id.K).performClick();
        TestLibrary.settle();
        assertFalse(create.isAdded());
        assertPage(PLAYLISTS, "1 playlist", "Road");
    }

    @Test
    public void theQueuePageMarksTheCurrentSongAndFollowsTheQueue() {
        startWithSongs();
        XTheme theme = ThemeManager.getInstance().getTheme();
        int accent = theme.getAccentColor(), primary = theme.getPrimaryTextColor();
        // Titles use the accent colour for the current Apple and the primary colour for the
        // others.
        assertEquals(asList(accent, primary, primary), column(QUEUE, R.id.F2, TextView::getCurrentTextColor));

        row(QUEUE, "Banana").findViewById(R.id.T).performClick();
        TestLibrary.settle();
        assertEquals(asList(primary, accent, primary), column(QUEUE, R.id.F2, TextView::getCurrentTextColor));
        // A row that is not playing keeps the secondary colour on its artist line.
        int secondary = theme.getSecondaryTextColor();
        assertEquals(asList(secondary, accent, secondary), column(QUEUE, R.id.D1, TextView::getCurrentTextColor));

        // "Play" on a folder of the next page replaces the queue; the queue page follows.
        openMenu(FOLDERS, "Jazz");
        pick("Play");
        assertPage(QUEUE, "1 / 1", "Cherry");
    }

    @Test
    public void mendedFaults() {
        // The adapter reports an append at its real position, and the placeholder that replaces
        // the last removed row.
        MixedItemAdapter adapter = new MixedItemAdapter();
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("-" + start + "," + count);
            }
        });
        adapter.addItems(asList(new Song(), new Song()));
        adapter.addItems(asList(new Song()));
        adapter.removeItem(2);
        adapter.removeItem(1);
        adapter.removeItem(0);
        // Two adds report +0,2 and +2,1; removing from the end reports -2,1, -1,1 and -0,1;
        // emptying the list then inserts one row at 0.
        assertEquals(asList("+0,2", "+2,1", "-2,1", "-1,1", "-0,1", "+0,1"), events);
        assertTrue(adapter.isShowingEmpty());

        // A song list whose layout has no sort label still shows the queue index.
        startWithSongs();
        SongsWithoutSortLabel songs = new SongsWithoutSortLabel();
        // Added straight into the activity's content with commitNow, so its view exists when L1 is
        // read.
        player.getSupportFragmentManager().beginTransaction().add(android.R.id.content, songs).commitNow();
        assertEquals("1 / 3", text(songs.getView(), R.id.L1));
    }

    /**
     * Takes the sort label out of the inflated layout before the base setup runs, so initViews
     * works on a layout without it; mRootView must already be inflated at this point.
     */
    public static class SongsWithoutSortLabel extends FolderSongsFragment {
        @Override
        protected void initViews() {
            View sort = mRootView.findViewById(R.id.y2);
            ((ViewGroup) sort.getParent()).removeView(sort);
            super.initViews();
        }
    }

    // ---- helpers

    /** The page's row titles, and its header label (null where the page shows none). */
    private void assertPage(int position, String header, String... titles) {
        View page = page(position).getView();
        // The page title serves as the failure message, and titles are compared in row order.
        assertEquals(pager.getAdapter().getPageTitle(position).toString(), asList(titles),
                column(position, R.id.F2, TextView::getText));
        TextView label = page.findViewById(R.id.L1);
        // The header counts as shown only if L1 exists and both it and G0 are visible; pages
        // without L1 must expect null.
        boolean shown = label != null && label.getVisibility() == View.VISIBLE
                && page.findViewById(R.id.G0).getVisibility() == View.VISIBLE;
        assertEquals(header, shown ? label.getText().toString() : null);
    }

    private void assertOpens(int position, String title, Class<?> screen, int type) {
        row(position, title).performClick();
        assertStarted(screen, title, type);
    }

    private void assertStarted(Class<?> screen, String name, int type) {
        // Returns null when nothing was started, and the next line then fails with a
        // NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        LibraryItem item = intent.getParcelableExtra("com.jallevia.app.x.intent.data.library_item");
        assertEquals(name, item.getName());
        assertEquals(type, item.getType());
    }

    /** Shows the page and waits for its list to load. */
    private BaseLibraryFragment page(int position) {
        // Jumps without a scroll, then settles so the page's list has loaded.
        pager.setCurrentItem(position, false);
        TestLibrary.settle();
        return ((SongsPagerFragment.TabPagerAdapter) pager.getAdapter()).getPageFragment(position);
    }

    private List<View> rows(int position) {
        return TestLibrary.rowsOf(page(position).getView().findViewById(R.id.k1));
    }

    /** One value of the given text view in each row of the page; texts as strings. */
    private List<Object> column(int position, int viewId, Function<TextView, Object> value) {
        List<Object> values = new ArrayList<>();
        for (View row : rows(position)) {
            Object v = value.apply(row.findViewById(viewId));
            // Texts become Strings so they equal the expected strings; other values, such as
            // colours, pass through unchanged.
            values.add(v instanceof CharSequence ? v.toString() : v);
        }
        return values;
    }

    /**
     * Returns the first row whose F2 text equals title; if none matches, it fails and names the
     * page position.
     */
    private View row(int position, String title) {
        for (View row : rows(position)) {
            if (title.equals(text(row, R.id.F2))) {
                return row;
            }
        }
        throw new AssertionError(title + " not on page " + position);
    }

    /** A song row opens its menu when tapped; a library row from its thumbnail. */
    private void openMenu(int position, String title) {
        View row = row(position, title);
        // A row with an n0 thumbnail is treated as a library row, and the click goes to the
        // thumbnail.
        View thumbnail = row.findViewById(R.id.n0);
        (thumbnail != null ? thumbnail : row).performClick();
        TestLibrary.settle();
    }

    private void songAction(String title, String action) {
        // Song actions always go through the songs page, where every song has a row.
        openMenu(SONGS, title);
        pick(action);
    }

    /** The entries of the action menu on screen (separators are plain views). */
    private List<TextView> entries() {
        // Only TextView children count as entries, so separators between them do not shift the
        // indexes.
        ViewGroup content = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        List<TextView> entries = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                entries.add((TextView) content.getChildAt(i));
            }
        }
        return entries;
    }

    private List<String> menu() {
        List<String> titles = new ArrayList<>();
        entries().forEach(entry -> titles.add(entry.getText().toString()));
        return titles;
    }

    private void pick(String title) {
        // A title missing from the menu gives index -1, and get throws.
        entries().get(menu().indexOf(title)).performClick();
        TestLibrary.settle();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    private static void savePlaylist(String name) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        // Saved straight through the DAO, with no dialog involved.
        DatabaseManager.getInstance().getPlaylistDao().save(playlist);
    }
}
