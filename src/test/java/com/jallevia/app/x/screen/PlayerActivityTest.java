/*
 * Starts the app as the launcher would, with three songs on disk, and drives the default player
 * skin through its buttons, seek bar, back key and local broadcasts, checking SongManager,
 * PlayerService, AppSettings and the database after each step. Presses go through tap, which sends
 * touch events to StateButtons and clicks to other views and then advances the main looper 700 ms.
 * idle advances only the looper's clock, while pause puts the thread itself to sleep.
 */
package com.jallevia.app.x.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.view.StateButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.db.DatabaseManager;
import app.settings.AppSettings;
import app.util.PermissionFlow;
import testsupport.TestLibrary;

/**
 * The main screen as the user reaches it from the launcher, driven through the default skin's
 * buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application app;
    private File music;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        music = TestLibrary.musicFolder("Music");
        // All three songs last 200_000 ms, long enough for the seek to 1:30.
        TestLibrary.addSong(music, "a.mp3", "Alpha", "Ann Lee", "First", "Pop", 200_000);
        TestLibrary.addSong(music, "b.mp3", "Bravo", "Ben Marsh", "Second", "Folk", 200_000);
        TestLibrary.addSong(music, "c.mp3", "Charlie", "Cat Dow", "Third", "Rock", 200_000);
    }

    /**
     * Generic so callers get the view type they need without a cast.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger tap: StateButtons act on touch, other views on click. */
    private static void tap(View button) {
        if (button instanceof StateButton) {
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
            button.performClick();
        }
        // The 700 ms of looper time lets a press animation finish and the click be reported before
        // the caller checks anything.
        idle(700);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launcherScansAndShowsTheCurrentSongAndLibrary() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);

        // The launcher start scanned all three files into the database.
        assertEquals(3, DatabaseManager.getInstance().getSongDao().getSongCount());
        Song current = SongManager.getInstance().getCurrentSong();
        assertNotNull(current);
        assertEquals(current.getTitle(), text(player, R.id.text_view_long_text));
        assertEquals(current.getArtist(), text(player, R.id.E1));
        // The screen's own header is the only one: the theme has no action bar.
        assertNull(player.getSupportActionBar());
        ViewPager library = view(player, R.id.c1);
        // The library pager has more than five pages.
        assertTrue(library.getAdapter().getCount() > 5);
        // Page 0 is the now-playing list; its k1 RecyclerView must hold all three songs.
        RecyclerView nowPlaying = library.getChildAt(0).findViewById(R.id.k1);
        assertEquals(3, nowPlaying.getAdapter().getItemCount());
    }

    @Test
    public void deniedPermissionStillOpensTheMainScreen() {
        // Robolectric keeps grants between tests.
        shadowOf(app).denyPermissions(PermissionFlow.getRequiredPermissions());
        // The same launcher intent the system would send, so SplashActivity runs its real
        // permission request.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle(100);
        // The system answers the request: denied.
        Fragment request = splash.getSupportFragmentManager().findFragmentByTag("permission_requester");
        // The denial array matches the asked list in length, since onRequestPermissionsResult
        // pairs results with permissions by index.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        request.onRequestPermissionsResult(1, asked, denied);
        idle(100);

        // Even when denied, the splash screen finishes and starts PlayerActivity.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // Denied for good: the code offers the app's settings page.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The player is built from the captured intent and run through setup.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        idle(100);
        // No scan ran without the permission, so the library is empty, yet the screen opens and
        // stays open.
        assertEquals(0, DatabaseManager.getInstance().getSongDao().getSongCount());
        assertNotNull(view(player, R.id.c1));
        assertFalse(player.isFinishing());
    }

    private static PlayerService service(PlayerActivity player) {
        return TestLibrary.playerService(player);
    }

    @Test
    public void playPauseNextPreviousAndSeek() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        PlayerService service = service(player);
        Song first = SongManager.getInstance().getCurrentSong();

        tap(view(player, R.id.ib_play_pause));
        assertTrue(service.isPlaying());
        tap(view(player, R.id.ib_play_pause));
        assertFalse(service.isPlaying());

        tap(view(player, R.id.ib_next));
        Song second = SongManager.getInstance().getCurrentSong();
        // One step forward puts the second song at index 1, and both header texts follow it.
        assertEquals(1, SongManager.getInstance().getCurrentSongIndex());
        assertEquals(second.getTitle(), text(player, R.id.text_view_long_text));
        assertEquals(second.getArtist(), text(player, R.id.E1));
        // The service drops a skip that comes within half a second of the last one.
        pause(510);
        // Without the real-time pause above, this tap would fall inside the service's half-second
        // window and be dropped.
        tap(view(player, R.id.ib_prev));
        assertEquals(first.getTitle(), text(player, R.id.text_view_long_text));

        // A drag of the seek bar to 1:30 moves the player there.
        SeekBar seekBar = view(player, R.id.seek_bar_default_player_control);
        // The listener is taken from the shadow and driven by hand in a drag's order: start,
        // progress in ms, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(90_000);
        drag.onStopTrackingTouch(seekBar);
        idle(300);
        // Allows 1000 ms either way, since playback may move on after the seek.
        assertEquals(90_000, service.getCurrentPosition(), 1000);
        assertEquals("01:30", text(player, R.id.tv_duration_current));
    }

    @Test
    public void shuffleRepeatAndFavouriteButtons() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        StateButton shuffle = view(player, R.id.ib_shuffle);
        StateButton repeat = view(player, R.id.ib_repeat);
        StateButton favourite = view(player, R.id.ib_favorite);
        // The starting modes are read first, so the expected values follow from whatever mode the
        // settings begin in.
        int shuffleWas = AppSettings.getInstance().getShuffleMode();
        int repeatWas = AppSettings.getInstance().getRepeatMode();

        tap(shuffle);
        // Shuffle flips between 0 and 1, and the button state id is 31 minus the old mode: from 0
        // the mode becomes 1 and the state 31.
        assertEquals(1 - shuffleWas, AppSettings.getInstance().getShuffleMode());
        assertEquals(31 - shuffleWas, shuffle.getCurrentStateId());
        tap(repeat);
        // Repeat steps through three modes, wrapping from 2 back to 0; the state id is 20 plus the
        // new mode, so 20 after a wrap.
        assertEquals((repeatWas + 1) % 3, AppSettings.getInstance().getRepeatMode());
        assertEquals(20 + (repeatWas + 1) % 3, repeat.getCurrentStateId());

        Song song = SongManager.getInstance().getCurrentSong();
        tap(favourite);
        // The button state is polled rather than read at once, then the DAO must hold the song.
        TestLibrary.waitFor(() -> favourite.getCurrentStateId() == 40);
        assertTrue(DatabaseManager.getInstance().getSongDao().getFavoriteSongs().contains(song));
        tap(favourite);
        TestLibrary.waitFor(() -> favourite.getCurrentStateId() == 41);
        assertTrue(DatabaseManager.getInstance().getSongDao().getFavoriteSongs().isEmpty());
    }

    @Test
    public void collapseExpandAndBack() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        View queue = view(player, R.id.queue_fragment_container);
        // The library area starts with zero height while the player is expanded.
        assertEquals(0, queue.getHeight());

        // The action button shows the library below a smaller player.
        tap(view(player, R.id.ib_action));
        assertTrue(queue.getHeight() > 0);
        // Collapsed, the library gets height and the maximized view is gone.
        assertEquals(View.GONE, view(player, R.id.maximized_view).getVisibility());
        // A tap on the small player makes it big again.
        tap(view(player, R.id.layout_player_control_root));
        assertEquals(0, queue.getHeight());
        assertEquals(View.VISIBLE, view(player, R.id.maximized_view).getVisibility());

        // Back first expands a collapsed player, then leaves.
        tap(view(player, R.id.ib_action));
        assertTrue(queue.getHeight() > 0);
        // The first back expands the collapsed player instead of leaving; idle lets that finish
        // before the height is checked.
        player.onBackPressed();
        idle(700);
        assertEquals(0, queue.getHeight());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        // With the player already expanded, back finishes the activity.
        assertTrue(player.isFinishing());
    }

    @Test
    public void queueChangeReachesTheLibraryOnce() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        // An array, so the anonymous receiver can count into it.
        int[] sent = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // More than three deliveries means the broadcast is being sent again and again;
                // the test fails at once.
                if (++sent[0] > 3) {
                    throw new AssertionError("the now-playing broadcast loops");
                }
            }
        }, new IntentFilter("com.jallevia.app.x.intent.action.np_changed"));
        Song extra = new Song();
        extra.setTitle("Delta");
        // addSong returns the written file, whose absolute path becomes the song's source.
        extra.setSource(TestLibrary.addSong(music, "d.mp3", "Delta", "Dan", "Fourth", "Pop", 200_000).getAbsolutePath());
        DatabaseManager.getInstance().getSongDao().saveSong(extra);

        // "Add to queue" from a song's action menu.
        player.addItemsToQueue(extra);
        ViewPager library = view(player, R.id.c1);
        RecyclerView nowPlaying = library.getChildAt(0).findViewById(R.id.k1);
        // Waits until the now-playing list shows four songs; by then exactly one change broadcast
        // must have gone out.
        TestLibrary.waitFor(() -> nowPlaying.getAdapter().getItemCount() == 4);
        assertEquals(1, sent[0]);
    }

    @Test
    public void editedSongShowsInThePlayer() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        Song song = SongManager.getInstance().getCurrentSong();
        // The edits go to the very Song object SongManager holds, and the broadcast carries it.
        song.setTitle("New Title");
        song.setArtist("New Artist");
        // What the song info dialog sends after saving its edits.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.jallevia.app.x.intent.action.song_updated")
                .putExtra("com.jallevia.app.x.intent.data.song", song));
        // idle lets the receiver run before the header texts are checked.
        idle(100);
        assertEquals("New Title", text(player, R.id.text_view_long_text));
        assertEquals("New Artist", text(player, R.id.E1));
    }
}
