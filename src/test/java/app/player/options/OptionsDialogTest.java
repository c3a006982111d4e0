/*
 * Drives the player screen's options dialog as a user would, under Robolectric. Each test starts
 * PlayerActivity from the launcher over a two-song library and opens the dialog with its button.
 * It then taps or drags views inside the dialog and checks started intents, scheduled alarms,
 * saved settings and the values the shadow media player received. Every helper that touches a view
 * then advances the main looper with idleFor, so posted work and animations have run before
 * anything is asserted. Reflection reaches private state twice: the service's player wrapper for
 * speed and pitch, and the shadow's activity controller to follow a recreated screen.
 */
package app.player.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.service.PlayerServiceTest;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.db.DatabaseManager;
import media.player.MediaPlayerWrapper;
import app.settings.AppSettings;
import app.settings.SpeedSettings;
import app.theme.ThemeManager;
import app.ui.settings.ModuleSettingFragment;
import provider.ThemeModuleProvider;
import testsupport.TestLibrary;

/**
 * The options dialog of the main screen's control, opened with its button, and what its rows do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerServiceTest.ShadowParamsMediaPlayer.class)
public class OptionsDialogTest {
    private Application app;
    private File music;

    @Before
    public void setUp() {
        // Each test starts over on a new app with two 200 000 ms songs, Alpha and Bravo, in the
        // Music folder.
        app = TestLibrary.freshApp();
        music = TestLibrary.musicFolder("Music");
        TestLibrary.addSong(music, "a.mp3", "Alpha", "Ann Lee", "First", "Pop", 200_000);
        TestLibrary.addSong(music, "b.mp3", "Bravo", "Ben Marsh", "Second", "Folk", 200_000);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever was posted or scheduled up to then;
     * clicks, animations and fragment transactions only finish through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PlayerService service(PlayerActivity player) {
        // The PlayerService that TestLibrary finds for this activity.
        return TestLibrary.playerService(player);
    }

    /** The speed or pitch the playing song's media player was given last. */
    private static float device(PlayerActivity player, String param) {
        // Reads the service's private player field by reflection, then the field called param on
        // the shadow attached to the wrapped platform player; param must name a field of that
        // shadow, such as speed or pitch.
        MediaPlayerWrapper wrapper = (MediaPlayerWrapper) TestLibrary.getField(PlayerService.class,
                service(player), "player");
        return (float) TestLibrary.getField(PlayerServiceTest.ShadowParamsMediaPlayer.class,
                Shadow.extract(wrapper.getPlayer()), param);
    }

    /** The play/pause button acts on a finger's touch. */
    private static void playPause(PlayerActivity player) {
        View button = player.findViewById(R.id.ib_play_pause);
        // Sends a down event, then an up event 50 ms later, at the view's origin; the 700 ms idle
        // lets the playback state change before the caller asserts.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(700);
    }

    /** Opens the options dialog with the control's button. */
    private static QuickSettingsDialog options(PlayerActivity player) {
        // Clicks the button and waits 500 ms for the fragment transaction, then finds the fragment
        // by its tag; if nothing was added under that tag, the lookup gives null and the isShowing
        // check throws a NullPointerException.
        player.findViewById(R.id.ib_open_quick_setting).performClick();
        idle(500);
        QuickSettingsDialog dialog = (QuickSettingsDialog) player.getSupportFragmentManager()
                .findFragmentByTag("QuickSettingDialog");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /** Taps a row of the dialog and lets its animation run. */
    private static void tap(QuickSettingsDialog dialog, int id) {
        // The id is looked up in the dialog's own view, not the activity's, so it must belong to
        // the dialog's layout.
        dialog.requireView().findViewById(id).performClick();
        idle(1000);
    }

    /**
     * True when any view in the dialog's window carries the text of the string resource; the
     * search starts at the decor view, so it covers the whole window.
     */
    private static boolean shows(QuickSettingsDialog dialog, int text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getDialog().getWindow().getDecorView().findViewsWithText(found,
                dialog.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be an androidx AlertDialog
     * or the cast fails; the idle lets the confirmed work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    /**
     * Imitates a finger drag by wrapping setProgress in the start and stop tracking callbacks of
     * the bar's listener, since setProgress alone reports the change as not coming from the user.
     */
    private static void drag(QuickSettingsDialog dialog, int id, int progress) {
        SeekBar bar = dialog.requireView().findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle(100);
    }

    /**
     * Checks the header icons' contrast under every theme, then which screen or dialog three views
     * of the dialog lead to.
     */
    @Test
    public void headerIconOpensSettingsRowS1TheEqualizerAndTheOtherRowTheSkinChooser() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        // The header's two icons stand out from it in every colour theme.
        for (XTheme theme : ThemeManager.getInstance().loadThemes(app)) {
            player.selectTheme(theme);
            View header = options(player).requireView().findViewById(R.id.D0);
            for (int icon : new int[] {R.id.V, R.id.X}) {
                // Each icon's tint must differ from the header's solid background colour; the
                // background must be a ColorDrawable or the cast fails.
                assertNotEquals(((ColorDrawable) header.getBackground()).getColor(),
                        ((ImageView) header.findViewById(icon)).getImageTintList().getDefaultColor());
            }
            ((QuickSettingsDialog) player.getSupportFragmentManager().findFragmentByTag("QuickSettingDialog")).dismiss();
            idle(500);
        }

        QuickSettingsDialog dialog = options(player);
        tap(dialog, R.id.X);
        assertFalse(dialog.isAdded());
        // getNextStartedActivity removes the intent it returns, so each check sees the start
        // caused by its own tap; getIntExtra falls back to -1, so the extra must be present and
        // equal to 1.
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("com.jallevia.app.x.screen.setting.type", -1));

        tap(options(player), R.id.S1);
        assertEquals(EQActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        tap(options(player), R.id.second_option);
        ThemeChooserDialog chooser = (ThemeChooserDialog) player.getSupportFragmentManager()
                .findFragmentByTag("ThemeChooserDialog");
        assertTrue(chooser.getDialog().isShowing());
    }

    /**
     * Follows the sleep timer: no alarm while paused, a five-minute alarm while playing, clearing
     * it through a confirm, and the service pausing when the alarm's intent is delivered.
     */
    @Test
    public void sleepTimerSetsTheAlarmWhilePlayingPausesWhenItFiresAndCanBeCleared() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        PlayerService service = service(player);
        // The shadow records every alarm scheduled through the system AlarmManager, so the test
        // can inspect them.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

        QuickSettingsDialog dialog = options(player);
        tap(dialog, R.id.v2);
        tap(dialog, R.id.R1);
        // With playback stopped, the tap only shows the S0 text and schedules nothing.
        assertTrue(shows(dialog, R.string.S0));
        assertNull(alarms.getNextScheduledAlarm());

        playPause(player);
        assertTrue(service.isPlaying());
        ((SeekBar) dialog.requireView().findViewById(R.id.x1)).setProgress(4);
        tap(dialog, R.id.R1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Progress 4 is expected to give 5 minutes, so the alarm is due about 300 000 ms from now;
        // the 5 000 ms delta allows for the time the test takes.
        assertEquals(System.currentTimeMillis() + 5 * 60_000, alarm.getTriggerAtMs(), 5_000);
        assertEquals(5, AppSettings.getInstance().getSleepMinutesLeft());

        // Cleared from the timer panel, after the confirm.
        tap(dialog, R.id.v2);
        // Once a timer is set, I1 is visible in the panel.
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.I1).getVisibility());
        tap(dialog, R.id.I1);
        confirm();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, AppSettings.getInstance().getSleepMinutesLeft());

        tap(dialog, R.id.v2);
        tap(dialog, R.id.R1);
        alarm = alarms.getNextScheduledAlarm();
        assertTrue(service.isPlaying());
        // The alarm fires: the system starts the player service with its intent.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // ShadowAlarmManager never fires alarms by itself, so the saved intent of the alarm's
        // PendingIntent is handed straight to onStartCommand, with flags 0 and a start id of its
        // own.
        service.onStartCommand(fired, 0, 99);
        idle(500);
        // Delivering the intent pauses playback and resets the minutes left to 0.
        assertFalse(service.isPlaying());
        assertEquals(0, AppSettings.getInstance().getSleepMinutesLeft());
    }

    /**
     * Checks that speed and pitch each change only their own parameter on the media player.
     * Unchecking a box resets only that parameter to 1.0, and the boxes and the speed value
     * survive a restart.
     */
    @Test
    public void speedAndPitchSlidersAndBoxesDriveTheirOwnParameterAndAreKept() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        playPause(player);
        QuickSettingsDialog dialog = options(player);
        tap(dialog, R.id.A2);

        // Sliders run from 0.1 in steps of 1/1000.
        drag(dialog, R.id.w1, 1400);
        // Progress 1400 gives 0.1 + 1400 / 1000 = 1.5 for speed, while pitch stays at its default
        // of 1.0.
        assertEquals(1.5f, device(player, "speed"), 0.01f);
        assertEquals(1.0f, device(player, "pitch"), 0.01f);
        drag(dialog, R.id.v1, 700);
        // Progress 700 gives 0.1 + 0.7 = 0.8 for pitch; the speed set before stays at 1.5.
        assertEquals(0.8f, device(player, "pitch"), 0.01f);
        assertEquals(1.5f, device(player, "speed"), 0.01f);

        // Unchecking the speed box disables speed in the settings and puts the player back to 1.0,
        // while pitch keeps its 0.8.
        tap(dialog, R.id.d);
        SpeedSettings speed = AppSettings.getInstance().getSpeedSettings();
        assertFalse(speed.isSpeedEnabled());
        assertTrue(speed.isPitchEnabled());
        assertEquals(1.0f, device(player, "speed"), 0.01f);
        assertEquals(0.8f, device(player, "pitch"), 0.01f);
        // Unchecking the pitch box disables pitch in the same way and drops it to 1.0.
        tap(dialog, R.id.b);
        assertFalse(speed.isPitchEnabled());
        assertEquals(1.0f, device(player, "pitch"), 0.01f);
        idle(500);

        // The app started again: the boxes are still off; speed on brings back its value only.
        TestLibrary.freshApp();
        player = TestLibrary.startFromLauncher(app);
        playPause(player);
        dialog = options(player);
        tap(dialog, R.id.A2);
        CheckBox speedBox = dialog.requireView().findViewById(R.id.d);
        CheckBox pitchBox = dialog.requireView().findViewById(R.id.b);
        // Both boxes load unchecked from the saved settings.
        assertFalse(speedBox.isChecked());
        assertFalse(pitchBox.isChecked());
        tap(dialog, R.id.d);
        // Checking speed again brings back the 1.5 kept from the drag; pitch, still unchecked,
        // stays at 1.0.
        assertEquals(1.5f, device(player, "speed"), 0.01f);
        assertEquals(1.0f, device(player, "pitch"), 0.01f);
    }

    /**
     * Deletes Alpha's file and adds Charlie, then runs t2 through its confirm and expects the
     * library and the player to be rebuilt from the folder as it now is.
     */
    @Test
    public void clearAndRescanRebuildsTheLibraryAndReloadsThePlayer() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        assertTrue(new File(music, "a.mp3").delete());
        TestLibrary.addSong(music, "c.mp3", "Charlie", "Cat Dow", "Third", "Rock", 200_000);
        tap(options(player), R.id.t2);
        confirm();
        SongManager songs = SongManager.getInstance();
        // Polls until the song list holds two songs and neither of them is Alpha, which leaves
        // Bravo and Charlie.
        TestLibrary.waitFor(() -> songs.getCount() == 2 && !songs.getSong(0).getTitle().equals("Alpha")
                && !songs.getSong(1).getTitle().equals("Alpha"));

        // The database agrees with the list, the current index is back at 0, and after idling the
        // service's song and the long title text both match song 0.
        assertEquals(2, DatabaseManager.getInstance().getSongDao().getSongCount());
        assertEquals(0, songs.getCurrentSongIndex());
        idle(500);
        assertEquals(songs.getSong(0).getId(), service(player).getCurrentSong().getId());
        assertEquals(songs.getSong(0).getTitle(),
                ((TextView) player.findViewById(R.id.text_view_long_text)).getText().toString());
    }

    /**
     * The dialog hosts a ModuleSettingFragment under child_tag inside its I0 container; a click on
     * m2 in that page must change the setting and hide the cover on the player screen behind the
     * dialog.
     */
    @Test
    public void skinSettingsPageShowsInTheDialogAndItsChangesReachThePlayerScreen() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        QuickSettingsDialog dialog = options(player);
        Fragment page = dialog.getChildFragmentManager().findFragmentByTag("child_tag");
        assertTrue(page instanceof ModuleSettingFragment);
        assertEquals(dialog.requireView().findViewById(R.id.I0), page.requireView().getParent());

        View cover = player.findViewById(R.id.iv_default_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        page.requireView().findViewById(R.id.m2).performClick();
        idle(100);
        assertFalse(((DefaultModuleSetting) ThemeManager.getInstance().getThemeModule().getSetting()).isVisible());
        // The cover becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, cover.getVisibility());
    }

    /** The card of the skin chooser at that place, swiped to. */
    private static View skinCard(ThemeChooserDialog chooser, int position) {
        // The pager gets a fixed 1080 by 1500 size and a layout before switching, which it needs
        // before it can create card fragments; the switch skips the scroll animation.
        ViewPager pager = chooser.requireView().findViewById(R.id.c1);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1500);
        pager.setCurrentItem(position, false);
        idle(100);
        // Cards are matched by module id, not by order, because the child fragment manager also
        // holds the neighbouring cards the pager keeps alive.
        int id = ThemeModuleProvider.getInstance().getModules(chooser.requireContext()).get(position).getId();
        for (Fragment card : chooser.getChildFragmentManager().getFragments()) {
            if (((XThemeModule) card.requireArguments().getParcelable("module_id")).getId() == id) {
                return card.requireView();
            }
        }
        // Reached when no card's module_id argument has the id, for instance when that page was
        // never created.
        throw new AssertionError("no card at " + position);
    }

    /**
     * Opens the options dialog, taps second_option, and returns the chooser found by its tag, or
     * null if none was added.
     */
    private static ThemeChooserDialog skinChooser(PlayerActivity player) {
        tap(options(player), R.id.second_option);
        return (ThemeChooserDialog) player.getSupportFragmentManager().findFragmentByTag("ThemeChooserDialog");
    }

    /** Picks a skin; the screen is built again with it and the new one is returned. */
    @SuppressWarnings("unchecked")
    private static PlayerActivity pick(PlayerActivity player, View card) {
        ActivityController<PlayerActivity> controller;
        try {
            // The shadow's private controller field is read by reflection because picking a skin
            // recreates the activity, and only the controller hands back the new instance.
            java.lang.reflect.Field field = shadowOf(player).getClass().getDeclaredField("controller");
            field.setAccessible(true);
            controller = (ActivityController<PlayerActivity>) field.get(shadowOf(player));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        card.findViewById(R.id.W2).performClick();
        // Polls until the controller holds a different activity, which shows that recreation has
        // happened.
        TestLibrary.waitFor(() -> controller.get() != player);
        return controller.get();
    }

    /**
     * Expects three cards, j1 gone on the first card, and, after picking it, theme module 1 with
     * DefaultPlayerControlFragment on the rebuilt screen.
     */
    @Test
    public void skinChooserListsTheThreeSkinsAndAppliesTheDefault() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        ThemeChooserDialog chooser = skinChooser(player);
        assertEquals(3, ((ViewPager) chooser.requireView().findViewById(R.id.c1)).getAdapter().getCount());
        View standard = skinCard(chooser, 0);
        assertEquals(View.GONE, standard.findViewById(R.id.j1).getVisibility());
        player = pick(player, standard);
        assertEquals(1, ThemeManager.getInstance().getThemeModule().getId());
        assertEquals(DefaultPlayerControlFragment.class, player.getSupportFragmentManager()
                .findFragmentByTag("BasePlayerControlFragment").getClass());

    }
}
