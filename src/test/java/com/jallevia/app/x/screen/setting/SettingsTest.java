/*
 * Opens SettingActivity with type 1 as an index, taps its rows to start one SettingActivity per
 * settings page, drives that page's controls and checks the effects. The effects checked are the
 * AppSettings object serialized to the app file "cf", the singleton reloaded through reflection,
 * the song and playlist tables after rescans, ImageLoader output, dialogs and started intents.
 * Tests usually destroy the page's controller and then poll the file with kept() until the
 * predicate holds. Actions that finish in the background are awaited with waitFor; idle() only
 * runs work already queued on the main looper.
 */
package com.jallevia.app.x.screen.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestLibrary.addSong;
import static testsupport.TestLibrary.musicFolder;
import static testsupport.TestLibrary.waitFor;
import static testsupport.TestLibrary.writeFile;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.db.DatabaseManager;
import app.holder.AppViewHolder;
import app.image.ImageLoader;
import app.player.options.DescriptionFragment;
import app.settings.AppSettings;
import app.theme.ThemeManager;
import app.util.PermissionFlow;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.item.theme.ThemeColorItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.MyViewSwitcher;
import com.telriro.premiumhelper.PremiumHelper;

import net.ImageSearchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import testsupport.TestLibrary;

/**
 * The settings screen from its index (setting type 1): each page's settings are kept where the
 * code that uses them reads them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The extra that selects which settings screen to show; setUp passes 1 to get the index.
     */
    private static final String TYPE = "com.jallevia.app.x.screen.setting.type";
    private Application app;
    private SettingActivity index;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        // The permissions are granted for every test; the permission test denies them again after
        // opening its page.
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        index = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)
                .putExtra(TYPE, 1)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an index row: it opens the settings screen on the page that bears the row's title. */
    private ActivityController<SettingActivity> open(int row) {
        TextView rowView = index.findViewById(row);
        rowView.performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingActivity> page = Robolectric.buildActivity(SettingActivity.class, next).setup();
        idle();
        // The new page's F2 text must equal the tapped row's text, which confirms the right page
        // opened.
        assertEquals(rowView.getText().toString(),
                ((TextView) page.get().findViewById(R.id.F2)).getText().toString());
        return page;
    }

    /**
     * Depth-first through each fragment and its child fragments, returning the first fragment
     * whose tag matches, or null.
     */
    private static Fragment find(FragmentActivity activity, String tag) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Fragment found = find(fragment, tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Fragment find(Fragment fragment, String tag) {
        if (tag.equals(fragment.getTag())) {
            return fragment;
        }
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            Fragment found = find(child, tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The seek bar's progress is the value minus min. For example, a crossfade of 3000 with min
     * 1000 sets progress 2000.
     */
    private static void setSwitcher(SettingActivity page, int id, int value, int min) {
        MyViewSwitcher switcher = page.findViewById(id);
        switcher.findViewById(R.id.value_layout).performClick();
        ((SeekBar) switcher.findViewById(R.id.seek_bar)).setProgress(value - min);
        switcher.findViewById(R.id.btn_confirm).performClick();
    }

    private static void click(SettingActivity page, int id) {
        page.findViewById(id).performClick();
    }

    private static boolean checked(SettingActivity page, int id) {
        return ((CheckedTextView) page.findViewById(id)).isChecked();
    }

    /** Waits until the settings file holds what the predicate asks, and returns it as read. */
    private AppSettings kept(Predicate<AppSettings> holds) {
        AppSettings[] read = new AppSettings[1];
        waitFor(() -> {
            try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("cf"))) {
                read[0] = (AppSettings) in.readObject();
                return holds.test(read[0]);
            } catch (IOException | ClassNotFoundException e) {
                return false;
            }
        });
        return read[0];
    }

    /** The app starts again with the settings it kept. */
    private void restartSettings() throws ReflectiveOperationException {
        // Clearing the static "instance" field forces loadInstance to build the settings again
        // from what was kept.
        java.lang.reflect.Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.loadInstance(app);
    }

    private static Set<String> songFiles() {
        Set<String> names = new HashSet<>();
        for (Song song : DatabaseManager.getInstance().getSongDao().getAllSongs()) {
            // Only file names are collected into a set, so files of the same name in different
            // folders would count once.
            names.add(new File(song.getSource()).getName());
        }
        return names;
    }

    /** Runs the page's rescan (clear first or not) and waits for its end. */
    private static void scan(SettingActivity page, boolean clear) {
        // P0 clears the library first and S0 does not. Each asks for confirmation, and the scan is
        // over once its progress view, e1 or i1, is no longer visible.
        click(page, clear ? R.id.P0 : R.id.S0);
        confirm();
        waitFor(() -> page.findViewById(clear ? R.id.e1 : R.id.i1).getVisibility() != View.VISIBLE);
    }

    /** The folder picker's rows, laid out. */
    private static RecyclerView.ViewHolder folderRow(Fragment picker, String path) {
        // The list is laid out 4000 px tall so that every folder row is attached. Holders without
        // an adapter position are being removed and are skipped, and null means the row is not
        // listed, which callers use to detect a closed folder.
        RecyclerView list = picker.getView().findViewById(R.id.k1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && path.equals(((FolderItem) ((AppViewHolder) holder).getItem()).getPath())) {
                return holder;
            }
        }
        return null;
    }

    /**
     * In the folder picker: every storage root off, then only the given folder inside the primary
     * one, its parent open or closed again before the confirm.
     */
    private static void pickOnly(SettingActivity page, File folder, boolean closeParent) {
        click(page, R.id.K0);
        idle();
        Fragment picker = find(page, "MusicFolderDialog");
        // Clicks c only on roots that are fully selected, so after the loop no root is selected.
        for (FolderItem item : AppSettings.getInstance().getStorageScanner().buildFolderList()) {
            RecyclerView.ViewHolder row = folderRow(picker, item.getPath());
            if (((FolderItem) ((AppViewHolder) row).getItem()).isAllSelected()) {
                row.itemView.findViewById(R.id.c).performClick();
            }
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Tapping the row itself rather than c opens the root, which lists its subfolders
        // asynchronously; hence the wait that follows.
        folderRow(picker, root).itemView.performClick();
        waitFor(() -> folderRow(picker, folder.getAbsolutePath()) != null);
        folderRow(picker, folder.getAbsolutePath()).itemView.findViewById(R.id.c).performClick();
        if (closeParent) {
            // A second tap closes the root again, and the folder's row must then be gone from the
            // list.
            folderRow(picker, root).itemView.performClick();
            assertNull(folderRow(picker, folder.getAbsolutePath()));
        }
        // K confirms the picker, which must then be dismissed before the test goes on.
        picker.getView().findViewById(R.id.K).performClick();
        waitFor(() -> !picker.isAdded());
    }

    @Test
    public void libraryFiltersAreKeptAndTheNextScanHonoursThem() throws Exception {
        File music = musicFolder("Music");
        addSong(music, "a.mp3", "A", "Ann", "First", "Pop", 60000);
        addSong(music, "b.ogg", "B", "Ann", "First", "Pop", 60000);
        // 1500 bytes is below the 2 KB minimum set below, so this file must be skipped.
        writeFile(music, "tiny.mp3", 1500);
        addSong(musicFolder("Other"), "c.mp3", "C", "Ann", "First", "Pop", 60000);
        ActivityController<SettingActivity> library = open(R.id.extra_library);
        SettingActivity page = library.get();
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_value)).getText().toString());

        // Minimum size 2 KB; types: ogg besides mp3 and flac.
        setSwitcher(page, R.id.a1, 2, 0);
        click(page, R.id.T0);
        idle();
        Fragment types = find(page, "MusicExtSelectionDialog");
        // o adds ogg to the allowed types, and K confirms and closes the dialog.
        types.getView().findViewById(R.id.o).performClick();
        types.getView().findViewById(R.id.K).performClick();
        idle();
        assertFalse(types.isAdded());

        pickOnly(page, music, false);
        library.pause().stop().destroy();

        // The switcher value 2 is kept as 2048, i.e. 2 × 1024 bytes.
        AppSettings kept = kept(s -> s.getStorageScanner().getMinFileSize() == 2048
                && s.getStorageScanner().getAllowedExtensions().contains("ogg")
                && s.getStorageScanner().getFolders().size() == 1);
        assertEquals(music.getAbsolutePath(), kept.getStorageScanner().getFolders().get(0).getPath());
        // Exactly three types: the two allowed before the change plus ogg.
        assertEquals(Set.of("mp3", "flac", "ogg"), kept.getStorageScanner().getAllowedExtensions());

        restartSettings();
        ActivityController<SettingActivity> again = open(R.id.extra_library);
        assertEquals("2", ((TextView) again.get().findViewById(R.id.tv_value)).getText().toString());
        scan(again.get(), false);
        // tiny.mp3 is too small and c.mp3 lies outside the only chosen folder, so only a.mp3 and
        // b.ogg are found.
        assertEquals(Set.of("a.mp3", "b.ogg"), songFiles());
    }

    @Test
    public void aFolderCheckedInsideAClosedFolderIsKept() {
        File music = musicFolder("Music");
        musicFolder("Podcasts");
        pickOnly(open(R.id.extra_library).get(), music, true);
        // The folder is kept even though its parent was closed before the picker was confirmed.
        assertEquals(1, AppSettings.getInstance().getStorageScanner().getFolders().size());
        assertEquals(music.getAbsolutePath(), AppSettings.getInstance().getStorageScanner().getFolders().get(0).getPath());
    }

    @Test
    public void aFolderLeftForAnotherBeforeItsListingCameOpensOnTheNextTap() {
        File music = musicFolder("Music");
        File podcasts = musicFolder("Podcasts");
        File rock = musicFolder("Music/Rock");
        File talk = musicFolder("Podcasts/Talk");
        SettingActivity page = open(R.id.extra_library).get();
        click(page, R.id.K0);
        idle();
        Fragment picker = find(page, "MusicFolderDialog");
        folderRow(picker, Environment.getExternalStorageDirectory().getAbsolutePath()).itemView.performClick();
        waitFor(() -> folderRow(picker, music.getAbsolutePath()) != null);
        // Music is tapped, then Podcasts before Music's subfolders are listed.
        folderRow(picker, music.getAbsolutePath()).itemView.performClick();
        folderRow(picker, podcasts.getAbsolutePath()).itemView.performClick();
        waitFor(() -> folderRow(picker, talk.getAbsolutePath()) != null);
        // Music is tapped once more and its subfolder Rock must then be listed.
        folderRow(picker, music.getAbsolutePath()).itemView.performClick();
        TestLibrary.settle();
        assertNotNull(folderRow(picker, rock.getAbsolutePath()));
    }

    @Test
    public void withoutThePermissionBothRescansAskForItAndRunOnceGranted() {
        String[] needed = PermissionFlow.getRequiredPermissions();
        addSong(musicFolder("Music"), "a.mp3", "A", "Ann", "First", "Pop", 60000);
        // Each pair is a rescan button and the progress view that hides when that rescan ends.
        for (int[] action : new int[][] {{R.id.S0, R.id.i1}, {R.id.P0, R.id.e1}}) {
            SettingActivity page = open(R.id.extra_library).get();
            shadowOf(app).denyPermissions(needed);
            // The table is emptied so that any song present after the grant must come from this
            // rescan.
            DatabaseManager.getInstance().getSongDao().deleteAll();
            click(page, action[0]);
            confirm();
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            assertEquals(Set.of(needed), Set.of(request.requestedPermissions));
            // No scan ran while the permission was missing.
            assertTrue(songFiles().isEmpty());
            shadowOf(app).grantPermissions(needed);
            page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            waitFor(() -> page.findViewById(action[1]).getVisibility() != View.VISIBLE);
            assertEquals(Set.of("a.mp3"), songFiles());
        }
    }

    @Test
    public void rescanFindsNewFilesClearEmptiesTheLibraryFirstAndAnEmptyScanIsExplained() {
        SettingActivity page = open(R.id.extra_library).get();
        scan(page, false);
        DescriptionFragment info = (DescriptionFragment) find(page, "InfoDialog");
        assertNotNull(info);
        // Scanning an empty library shows the InfoDialog with the d1 message.
        assertEquals(app.getString(R.string.d1), ((TextView) info.getView().findViewById(R.id.K1)).getText().toString());
        info.dismiss();
        idle();

        File music = musicFolder("Music");
        File gone = addSong(music, "a.mp3", "A", "Ann", "First", "Pop", 60000);
        scan(page, false);
        assertEquals(Set.of("a.mp3"), songFiles());

        Playlist playlist = new Playlist();
        playlist.setName("Mine");
        DatabaseManager.getInstance().getPlaylistDao().save(playlist);
        // a.mp3 is deleted after it was scanned; the next plain rescan still lists it and adds
        // b.mp3, so a plain rescan does not drop missing files.
        assertTrue(gone.delete());
        addSong(music, "b.mp3", "B", "Ann", "First", "Pop", 60000);
        scan(page, false);
        assertEquals(Set.of("a.mp3", "b.mp3"), songFiles());

        scan(page, true);
        assertEquals(Set.of("b.mp3"), songFiles());
        // Clearing before the scan leaves only the file that still exists and also removes the
        // playlist Mine.
        assertTrue(DatabaseManager.getInstance().getPlaylistDao().getAll().isEmpty());
        // This scan found a file, so no InfoDialog is showing.
        assertNull(find(page, "InfoDialog"));
    }

    private boolean artFound(String title) {
        Song song = new Song();
        song.setTitle(title);
        song.setAlbum("First");
        song.setArtist("Ann");
        // The source is a path that no file is written to.
        song.setSource("/music/" + title + ".mp3");
        DatabaseManager.getInstance().getSongDao().saveSong(song);
        ImageView view = new ImageView(app);
        ImageLoader.getInstance().newRequest(view).setSong(song).setErrorResource(android.R.drawable.ic_delete).load();
        // Either the art found or the error image.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        // True only when the loaded bitmap's top-left pixel is red, like the image served by the
        // server.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED;
    }

    @Test
    public void artworkSwitchesAreKeptAndReadByTheImageLoader() throws IOException {
        File images = musicFolder("found-images");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(images, "first.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A local server answers searches on port 8089 from the images folder; finally stops it
        // even when an assertion fails.
        ImageSearchServer server = new ImageSearchServer(8089, "/search", images);
        server.start();
        try {
            ActivityController<SettingActivity> artwork = open(R.id.extra_artwork);
            SettingActivity page = artwork.get();
            // All three checks start out on.
            assertTrue(checked(page, R.id.h) && checked(page, R.id.j) && checked(page, R.id.i));
            // Search even without a connection, medium images.
            click(page, R.id.B0);
            click(page, R.id.A0);
            artwork.pause().stop().destroy();
            kept(s -> !s.getArtworkSettings().getConnectedOnly() && !s.getArtworkSettings().getLargeImages()
                    && s.getArtworkSettings().getOnlineArtworkEnabled());
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, art is found only because connected-only is now off.
            shadowOf(manager).setActiveNetworkInfo(null);
            assertTrue(artFound("One"));

            artwork = open(R.id.extra_artwork);
            page = artwork.get();
            assertFalse(checked(page, R.id.j) || checked(page, R.id.i));
            // z0 turns off h and disables B0 and A0 along with it.
            click(page, R.id.z0);
            assertFalse(checked(page, R.id.h));
            assertFalse(page.findViewById(R.id.B0).isEnabled() || page.findViewById(R.id.A0).isEnabled());
            artwork.pause().stop().destroy();
            kept(s -> !s.getArtworkSettings().getOnlineArtworkEnabled());
            // With online artwork off, only the error image loads, so nothing red is found.
            assertFalse(artFound("Two"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void clearingTheArtworkCacheEmptiesItAfterTheConfirm() {
        File cache = new File(ImageLoader.getInstance().getCacheDirectory());
        writeFile(cache, "art.png", 100);
        SettingActivity page = open(R.id.extra_artwork).get();
        click(page, R.id.H1);
        idle();
        // The click alone only asks for confirmation; the file is removed only after the confirm.
        assertTrue(new File(cache, "art.png").exists());
        confirm();
        assertFalse(new File(cache, "art.png").exists());
    }

    @Test
    public void tuningValuesAreKeptForThePlayerAndResetRestoresTheDefaults() throws Exception {
        ActivityController<SettingActivity> tuning = open(R.id.extra_tuning);
        SettingActivity page = tuning.get();
        setSwitcher(page, R.id.Y0, 3000, 1000);
        // Fade of 1000 with min 250 sets progress 750.
        setSwitcher(page, R.id.Z0, 1000, 250);
        for (int row : new int[] {R.id.y0, R.id.C0, R.id.f, R.id.e}) {
            click(page, row);
        }
        // Toggling these rows disables both switchers.
        assertFalse(page.findViewById(R.id.Y0).isEnabled() || page.findViewById(R.id.Z0).isEnabled());
        tuning.pause().stop().destroy();
        kept(s -> s.getCrossFadeDurationMs() == 3000);
        // The values are then read from the kept file, not from the instance the page changed.
        restartSettings();
        // What the player service reads: crossfade, its length, fade on play/pause, its length,
        // play on plug, pause on unplug.
        AppSettings read = AppSettings.getInstance();
        assertFalse(read.isCrossFadeEnabled() || read.isFadeEnabled() || read.isPlayOnPlug() || read.isPauseOnUnplug());
        assertEquals(3000, read.getCrossFadeDurationMs());
        assertEquals(1000, read.getFadeDurationMs());

        tuning = open(R.id.extra_tuning);
        page = tuning.get();
        assertFalse(checked(page, R.id.g) || checked(page, R.id.q) || checked(page, R.id.f) || checked(page, R.id.e));
        click(page, R.id.Q0);
        confirm();
        // The reset restores crossfade and fade as on, with 2000 ms and 500 ms, and enables both
        // switchers again.
        assertTrue(checked(page, R.id.g) && checked(page, R.id.q));
        assertTrue(page.findViewById(R.id.Y0).isEnabled() && page.findViewById(R.id.Z0).isEnabled());
        tuning.pause().stop().destroy();
        kept(s -> s.isCrossFadeEnabled() && s.getCrossFadeDurationMs() == 2000 && s.isFadeEnabled()
                && s.getFadeDurationMs() == 500);
    }

    @Test
    public void accountRowsDoWhatTheirStandInOrTheScreenDoesAndPremiumStaysUnpaid() {
        SettingActivity page = open(R.id.extra_account).get();
        click(page, R.id.g2);
        // g2 starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Each pair is a row and the string its dialog must show.
        int[][] texts = {{R.id.c2, R.string.help_text}, {R.id.d2, R.string.terms_text}, {R.id.f2, R.string.privacy_text}};
        for (int[] row : texts) {
            click(page, row[0]);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(row[1]), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }

        // The account stand-in is never signed in and changes nothing; billing stays unpaid.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int row : new int[] {R.id.u2, R.id.q2, R.id.l2, R.id.D2, R.id.e2, R.id.s2, R.id.J1}) {
            click(page, row);
            idle();
        }
        // None of these rows started an activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(PremiumHelper.C().R());
        // The e2 row's text stays the R.string.z text after all the taps.
        assertEquals(app.getString(R.string.z), ((TextView) page.findViewById(R.id.e2)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.s2).getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void swipingToTheFirstPageOrBackClosesTheScreen() {
        ViewPager pager = index.findViewById(R.id.c1);
        // The index pager starts on page 1, so page 0 lies to its left.
        assertEquals(1, pager.getCurrentItem());
        // A short drag springs back to the settings and leaves the screen open.
        pager.beginFakeDrag();
        // A positive offset drags towards page 0; 10 px is too short for the pager to change page.
        pager.fakeDragBy(10);
        pager.endFakeDrag();
        settle(pager);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(index.isFinishing());
        pager.beginFakeDrag();
        // Dragging a full page width settles on page 0, which finishes the index screen.
        pager.fakeDragBy(pager.getWidth());
        pager.endFakeDrag();
        settle(pager);
        assertTrue(index.isFinishing());

        SettingActivity page = open(R.id.extra_library).get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        page = open(R.id.extra_account).get();
        // The E view closes the page just as back does.
        click(page, R.id.E);
        assertTrue(page.isFinishing());
    }

    /** Runs the pager's settling scroll to its end. */
    private static void settle(ViewPager pager) {
        // 100 frames of 16 ms, about 1.6 s; each frame advances the pager's scroller through
        // computeScroll.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
    }
}
