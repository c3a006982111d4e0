/*
 * Drives PlayerActivity's list pages through the same row menus a user taps, then checks the
 * result in the database, the live queue, the pages and the shadowed system services. Each test
 * starts from setUp's four-song library in a freshly launched activity. The action helper opens a
 * row's popup menu and picks an entry, pickPlaylist and confirm answer the dialog that follows,
 * and assertSoon polls until background work shows the expected value. Pages are reached by pager
 * position, and page, rows and titles rebuild the visible list on every call, so each read sees
 * the current state. library, savedQueue and playlistSongs read straight from the DAOs; library
 * and playlistSongs sort their titles, and savedQueue keeps the stored order.
 */
package com.jallevia.app.x.base.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestLibrary.settle;
import static testsupport.TestLibrary.song;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.view.StateButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.db.DatabaseManager;
import app.library.fragment.BaseLibraryFragment;
import app.ui.list.SongListFragment;
import testsupport.TestLibrary;

/**
 * The song and library-item actions as the list pages of PlayerActivity offer them: playlists,
 * favourites, the queue, the info dialogs, ringtone, share and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    /**
     * Positions in the pager as setCurrentItem takes them; these tests use no page at positions 3,
     * 4 or 8.
     */
    private static final int QUEUE = 0, FOLDERS = 1, FAVORITES = 2, PLAYLISTS = 5, ALBUMS = 6, ARTISTS = 7,
            SONGS = 9;

    /**
     * Set anew by setUp before every test.
     */
    private Application app;
    private PlayerActivity player;
    private ViewPager pager;

    /** Apple (Ben, Second), Banana (Ann, First), Cherry (Ann, First, in Jazz), Date (Cy, Third, in Jazz). */
    @Before
    public void setUp() {
        // The songs are written after the app is set up, and the activity starts only once all
        // four exist, so its first scan finds them.
        app = TestLibrary.freshApp();
        File music = TestLibrary.musicFolder("Music");
        // Durations are in milliseconds: Apple's 100_000 is the 01:40 and Cherry's 150_000 the
        // 02:30 that the info dialogs later show.
        TestLibrary.addSong(music, "a.mp3", "Apple", "Ben", "Second", "Rock", 100_000);
        TestLibrary.addSong(music, "b.mp3", "Banana", "Ann", "First", "Pop", 200_000);
        // Cherry and Date sit in a Jazz subfolder, which gives the folders page a Jazz row holding
        // exactly those two.
        TestLibrary.addSong(new File(music, "Jazz"), "c.mp3", "Cherry", "Ann", "First", "Pop", 150_000);
        TestLibrary.addSong(new File(music, "Jazz"), "d.mp3", "Date", "Cy", "Third", "Jazz", 120_000);
        player = TestLibrary.startFromLauncher(app);
        pager = player.findViewById(R.id.c1);
    }

    @Test
    public void addsASongAndWholeItemsToExistingAndNewPlaylistsAndReplacesOne() {
        // Road exists before the dialog opens, so the dialog's list has it to pick.
        savePlaylist("Road");
        action(SONGS, "Apple", "Add to playlist");
        pickPlaylist("Road");
        // playlistSongs sorts its titles, so each of these checks compares sets of titles rather
        // than playlist order.
        assertSoon(asList("Apple"), () -> playlistSongs("Road"));
        assertTrue(shown("Apple was added to Road"));
        // A folder row adds every song under it: Jazz brings Cherry and Date.
        action(FOLDERS, "Jazz", "Add to playlist");
        pickPlaylist("Road");
        // Cy's only song is Date, already in Road, and the expected list below holds Date once, so
        // adding it again must not duplicate it.
        action(ARTISTS, "Cy", "Add to playlist");
        pickPlaylist("Road");
        assertSoon(asList("Apple", "Cherry", "Date"), () -> playlistSongs("Road"));

        // A new playlist from the dialog: an empty name is refused, a named one is listed and filled.
        action(ALBUMS, "First", "Add to playlist");
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("AddToPlayListDialogFragment");
        dialog.getView().findViewById(R.id.add_to_playlist_new).performClick();
        settle();
        // The create dialog is a child of the add dialog, so it is found through the add dialog's
        // child fragment manager, not the activity's.
        DialogFragment create = (DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("CreatePlaylistDialog");
        // Confirming while the name field is still empty must show the error and leave the dialog
        // open.
        create.getView().findViewById(R.id.K).performClick();
        assertEquals("Enter a name", text(create.getView(), R.id.B2));
        assertTrue(create.isAdded());
        ((EditText) create.getView().findViewById(R.id.t)).setText("Mix");
        create.getView().findViewById(R.id.K).performClick();
        settle();
        // A valid name closes only the create dialog; the add dialog stays up, which is why Mix
        // can be picked from it next.
        assertFalse(create.isAdded());
        pickPlaylist("Mix");
        // The album First holds Banana and Cherry, so Mix receives those two.
        assertSoon(asList("Banana", "Cherry"), () -> playlistSongs("Mix"));
        assertSoon(asList("Mix", "Road"), () -> titles(PLAYLISTS));

        // Replacing: Road then holds only Mix's songs.
        action(PLAYLISTS, "Mix", "Replace playlist songs");
        // Road held Apple, Cherry and Date; after the replace it must hold only Mix's two songs.
        pickPlaylist("Road");
        assertSoon(asList("Banana", "Cherry"), () -> playlistSongs("Road"));
    }

    @Test
    public void favouriteOnAndOffUpdatesTheLibraryAndTheFavouritesPage() {
        // An empty favourites page shows a single row whose title is the empty_favorites text.
        assertSoon(asList(app.getString(R.string.empty_favorites)), () -> titles(FAVORITES));
        StateButton favourite = player.findViewById(R.id.ib_favorite);
        String current = SongManager.getInstance().getCurrentSong().getTitle();

        // tap sends touch events and then advances the looper, so the favourite change has started
        // before the page is polled.
        tap(favourite);
        assertSoon(asList(current), () -> titles(FAVORITES));
        // Besides the page, the DAO must list the current song as the first favourite.
        assertEquals(current, DatabaseManager.getInstance().getSongDao().getFavoriteSongs().get(0).getTitle());
        tap(favourite);
        assertSoon(asList(app.getString(R.string.empty_favorites)), () -> titles(FAVORITES));
        assertTrue(DatabaseManager.getInstance().getSongDao().getFavoriteSongs().isEmpty());
    }

    @Test
    public void playAListThenAddToQueueThenPlayNextChangeTheQueueInThatOrder() {
        // Play replaces the queue with the album's songs in album order.
        action(ALBUMS, "First", "Play");
        assertSoon(asList("Banana", "Cherry"), TestLibrary::queueTitles);
        action(ALBUMS, "Third", "Add to queue");
        assertSoon(asList("Banana", "Cherry", "Date"), TestLibrary::queueTitles);
        // Play next puts Second's only song, Apple, right after the current Banana and ahead of
        // Cherry and Date, unlike Add to queue, which appended Date.
        action(ALBUMS, "Second", "Play next");
        assertSoon(asList("Banana", "Apple", "Cherry", "Date"), TestLibrary::queueTitles);
        // The queue page must show the same order as SongManager's queue.
        assertSoon(asList("Banana", "Apple", "Cherry", "Date"), () -> titles(QUEUE));
    }

    @Test
    public void infoDialogsShowAndSaveDetailsAndLyricsAndALibraryItemsSummary() {
        // The lyrics are stored before the dialog opens, so it has to load them from the DAO.
        DatabaseManager.getInstance().getSongDao().saveLyrics(song("Cherry").getId(), "la la");
        action(SONGS, "Cherry", "Details");
        Fragment info = player.getSupportFragmentManager().findFragmentByTag("SongInfoDialog");
        View view = info.getView();
        // The view is taken at once, but its fields are read only after settle, once the dialog
        // has filled them.
        settle();
        assertEquals("Cherry", text(view, R.id.F2));
        // Only the prefix is checked: 150_000 ms must show as 02:30, and the text may carry more
        // after it.
        assertTrue(text(view, R.id.C2).startsWith("02:30"));
        assertEquals("Ann", text(view, R.id.info_artist));
        assertEquals("First", text(view, R.id.info_album));
        assertEquals(song("Cherry").getSource(), text(view, R.id.info_path));

        EditText title = view.findViewById(R.id.info_title);
        // The title is read-only at first and becomes editable only through the tap on l1 below.
        assertFalse(title.isEnabled());
        tap(view.findViewById(R.id.l1));
        assertTrue(title.isEnabled());
        title.setText("Cherry Pie");
        tap(view.findViewById(R.id.action_button));
        assertFalse(title.isEnabled());
        assertEquals("Cherry Pie", text(view, R.id.F2));
        // The rename reaches the database: the song is now found by its new title, with its artist
        // unchanged.
        assertEquals("Ann", song("Cherry Pie").getArtist());

        ((ViewPager) view.findViewById(R.id.c1)).setCurrentItem(1, false);
        settle();
        // Page 1 of the dialog's own pager holds the lyrics stored before the dialog opened.
        EditText lyrics = view.findViewById(R.id.lyrics_text);
        assertEquals("la la", lyrics.getText().toString());
        tap(view.findViewById(R.id.l1));
        lyrics.setText("la la la");
        tap(view.findViewById(R.id.action_button));
        // The edited lyrics are stored under the same song id, looked up here by the new title.
        assertEquals("la la la", DatabaseManager.getInstance().getSongDao().getLyrics(song("Cherry Pie").getId()));

        // A library item's info shows its name and summary.
        savePlaylist("Road");
        // Road is the only playlist, so get(0) returns it.
        Playlist road = DatabaseManager.getInstance().getPlaylistDao().getAll().get(0);
        DatabaseManager.getInstance().getPlaylistDao().addSongs(asList(song("Apple")), road);
        // showItemInfo is called directly rather than through a menu, with Road holding Apple
        // alone.
        player.showItemInfo(DatabaseManager.getInstance().getPlaylistDao().getAll().get(0));
        settle();
        View summary = player.getSupportFragmentManager().findFragmentByTag("LibraryItemInfoDialog").getView();
        assertEquals("Road", text(summary, R.id.b2));
        // Apple alone gives one song and 100_000 ms, shown as 01:40; the whole text is passed as
        // the failure message.
        assertTrue(text(summary, R.id.K1), text(summary, R.id.K1).contains("Songs: 1\nDuration: 01:40"));
    }

    @Test
    public void setAsRingtoneAfterConfirmWithPermissionElseNoChange() throws Exception {
        // The shadow records every insert and delete sent through the activity's resolver, which
        // the checks below read back.
        ShadowContentResolver resolver = shadowOf(player.getContentResolver());
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Without the write-settings permission the confirm sends the user to grant it.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the write-settings op set to errored, confirming opens the system's grant screen
        // and leaves the ringtone unset.
        action(SONGS, "Banana", "Set as ringtone");
        confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(ringtone());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        action(SONGS, "Banana", "Set as ringtone");
        confirm();
        Uri entry = ringtone();
        // The first recorded insert is the ringtone entry in the external audio collection.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Banana", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Stripping a trailing slash and digits from the ringtone uri must leave the collection
        // uri, so the ringtone points at a row of that collection.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(entry.toString().replaceAll("/[0-9]+$", "")));
        assertTrue(shown("Ringtone set"));

        // A file that can't be read: failure message, the entry dropped, the ringtone kept.
        new File(song("Apple").getSource()).delete();
        // Apple's file was deleted just above, so this attempt fails: the ringtone stays Banana's
        // entry.
        action(SONGS, "Apple", "Set as ringtone");
        confirm();
        assertEquals(entry, ringtone());
        // Exactly one delete has been recorded so far: the entry made for Apple is removed, while
        // Banana's stays.
        assertEquals(1, resolver.getDeleteStatements().size());
        assertTrue(shown("The ringtone couldn't be set"));

        // The media store refuses the entry: no crash, no change.
        ShadowContentResolver.registerProviderInternal("media", new RefusingProvider());
        // RefusingProvider now answers the media authority, so the insert returns null.
        // setAsRingtone is called directly, skipping menu and dialog, and the ringtone must still
        // be Banana's entry.
        player.setAsRingtone(song("Cherry"));
        assertEquals(entry, ringtone());
    }

    @Test
    public void shareSendsTheSongFileAsAudioThroughAReadableContentUri() throws Exception {
        action(SONGS, "Date", "Share");
        // Share starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content uri, not a file path, and the flag check below must find
        // the read grant set on the intent.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // Reading the whole stream through the app's resolver shows the shared uri opens; it
            // must deliver 2048 bytes.
            assertEquals(2048, in.readAllBytes().length);
        }
    }

    @Test
    public void deletedSongsLeaveTheLibraryAndTheQueueAndStayOutOfTheSavedQueue() throws Exception {
        // Delete from the library through the menu.
        action(SONGS, "Banana", "Delete");
        // confirm answers the dialog that the Delete entry opened.
        confirm();
        // Banana must leave the songs page, the live queue and the database alike.
        assertSoon(asList("Apple", "Cherry", "Date"), () -> titles(SONGS));
        assertSoon(asList("Apple", "Cherry", "Date"), TestLibrary::queueTitles);
        assertSoon(asList("Apple", "Cherry", "Date"), () -> library());

        // Library delete of a list of songs (deleteSongs), and removal from the queue (deleteSong)
        // of a song that is not the current one; the saved queue keeps it out.
        SongListFragment songs = (SongListFragment) page(SONGS);
        // With Banana gone, Apple is first on the songs page, hence position 0; false takes the
        // library-delete path, so Apple also leaves the database.
        delete(songs, 0, song("Apple"), false);
        assertSoon(asList("Cherry", "Date"), TestLibrary::queueTitles);
        assertSoon(asList("Cherry", "Date"), () -> library());
        SongListFragment queuePage = (SongListFragment) page(QUEUE);
        // Date sits at index 1 of the queue, after Cherry; true removes it from the queue only, so
        // library still lists Date.
        delete(queuePage, 1, song("Date"), true);
        assertSoon(asList("Cherry"), TestLibrary::queueTitles);
        assertSoon(asList("Cherry"), () -> titles(QUEUE));
        assertSoon(asList("Cherry", "Date"), () -> library());
        // savedQueue reads the stored queue without sorting, so the stored order is checked as
        // well.
        assertSoon(asList("Cherry"), () -> savedQueue());
    }

    // ---- helpers

    /** Waits for the background work to show the expected value. */
    private static void assertSoon(Object expected, Supplier<Object> actual) {
        // waitFor ends with an AssertionError if the value never appears; the catch replaces it
        // with an assertEquals that reports both expected and actual values.
        try {
            TestLibrary.waitFor(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    /** SongListFragment.deleteSelected, as its delete dialog runs it. */
    private void delete(SongListFragment page, int position, Song song, boolean single) throws Exception {
        // The parameter types must match deleteSelected's signature exactly, or getDeclaredMethod
        // throws NoSuchMethodException; setAccessible lets the test call it whatever its access.
        Method delete = SongListFragment.class.getDeclaredMethod("deleteSelected", int.class, List.class, boolean.class);
        delete.setAccessible(true);
        delete.invoke(page, position, asList(song), single);
        settle();
    }

    private void confirm() {
        // Takes the most recently shown dialog, so confirm must follow the action that opened it
        // with no other dialog in between.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Uri ringtone() {
        // The system default ringtone uri; null means none has been set yet.
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    private void pickPlaylist(String name) {
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("AddToPlayListDialogFragment");
        ListView list = dialog.getView().findViewById(R.id.add_to_playlist_list);
        // The list fills in the background, so this waits until it has an adapter that holds the
        // name before clicking.
        TestLibrary.waitFor(() -> list.getAdapter() != null && indexOf(list, name) >= 0);
        int index = indexOf(list, name);
        // performItemClick needs a row view, so one is built from the adapter; both the position
        // and the id passed are the index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        settle();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with String.equals, so a row matches only when the adapter item
            // is the name itself.
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // -1 when no item matches, which pickPlaylist's wait treats as not loaded yet.
        return -1;
    }

    /** Whether a message with this text is on the screen. */
    private boolean shown(String message) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the message, ignoring case, so a
        // partial match also counts as shown.
        player.getWindow().getDecorView().findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Opens the row's action menu (a library row's from its thumbnail) and picks the entry. */
    private void action(int position, String title, String entry) {
        View row = row(position, title);
        // When the row has an n0 view, that view is clicked; otherwise the row itself is.
        View thumbnail = row.findViewById(R.id.n0);
        (thumbnail != null ? thumbnail : row).performClick();
        settle();
        // The menu is the latest popup window, and its direct TextView children are the entries,
        // matched by exact text.
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof TextView && entry.equals(((TextView) item).getText().toString())) {
                item.performClick();
                settle();
                return;
            }
        }
        // Fails with the entry and row named when no menu item matches.
        throw new AssertionError(entry + " not in the menu of " + title);
    }

    private BaseLibraryFragment page(int position) {
        // false jumps straight to the page with no scroll animation; settle lets the page be built
        // before instantiateItem is asked for it.
        pager.setCurrentItem(position, false);
        settle();
        // The pager's adapter hands out the page it already holds.
        return (BaseLibraryFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private List<View> rows(int position) {
        // Rows are collected afresh from the page's k1 view on every call, so nothing read earlier
        // goes stale.
        return TestLibrary.rowsOf(page(position).getView().findViewById(R.id.k1));
    }

    private List<String> titles(int position) {
        List<String> titles = new ArrayList<>();
        // A row's title is the text of its F2 view, the same view row() matches on.
        rows(position).forEach(row -> titles.add(text(row, R.id.F2)));
        return titles;
    }

    private View row(int position, String title) {
        for (View row : rows(position)) {
            if (title.equals(text(row, R.id.F2))) {
                return row;
            }
        }
        // Fails with the title and page named when no row matches.
        throw new AssertionError(title + " not on page " + position);
    }

    private static void tap(View button) {
        // A real down and up pair, 50 ms apart, so views that act on touch events, not only on
        // clicks, see a tap.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        // The button's press animation runs before its click is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After the 700 ms of looper time, settle runs whatever work the click started.
        settle();
    }

    private static String text(View parent, int viewId) {
        // The id must name a TextView inside parent, or the cast fails.
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    private static List<String> library() {
        List<String> titles = new ArrayList<>();
        DatabaseManager.getInstance().getSongDao().getAllSongs().forEach(song -> titles.add(song.getTitle()));
        // sort(null) uses natural String order, so the check ignores the order the DAO returns.
        titles.sort(null);
        return titles;
    }

    private static List<String> savedQueue() {
        List<String> titles = new ArrayList<>();
        // Not sorted, so callers check the stored queue order too.
        DatabaseManager.getInstance().getSongDao().getQueueSongs().forEach(song -> titles.add(song.getTitle()));
        return titles;
    }

    private static List<String> playlistSongs(String name) {
        List<String> titles = new ArrayList<>();
        for (Playlist playlist : DatabaseManager.getInstance().getPlaylistDao().getAll()) {
            if (name.equals(playlist.getName())) {
                // Every playlist with this name adds its songs, and the combined titles are
                // sorted.
                playlist.toList().forEach(song -> titles.add(song.getTitle()));
            }
        }
        titles.sort(null);
        return titles;
    }

    private static void savePlaylist(String name) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        // Saved straight through the DAO, with no dialog, so the playlist exists before any menu
        // action.
        DatabaseManager.getInstance().getPlaylistDao().save(playlist);
    }

    /** A media store that refuses new entries. */
    public static class RefusingProvider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as ready; insert returns null, query and
         * getType give nothing, and update and delete report no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
