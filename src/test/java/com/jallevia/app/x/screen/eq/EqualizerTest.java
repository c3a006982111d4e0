/*
 * Robolectric tests for EQActivity, opened from the player's options dialog once a song is
 * playing. Two custom shadows give the device Equalizer a band level range of -1500 to 1500
 * millibels and make BassBoost report strength support. The tests read the player's Equalizer and
 * BassBoost objects by reflection and check presets, a band drag, both on/off switches and the
 * bass knob against them. Once the screen is destroyed and the app restarted, the screen and the
 * effects must come back as they were left.
 */
package com.jallevia.app.x.screen.eq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.view.CircleProgressImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Optional;

import app.settings.AppSettings;
import audio.EqualizerPreset;
import media.player.MediaPlayerWrapper;
import menu.ActionMenu;
import testsupport.TestLibrary;

/**
 * The equalizer and bass-boost screen, opened from the main screen's options dialog, driving the
 * playing song's audio effects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.DeviceEqualizer.class, EqualizerTest.DeviceBassBoost.class})
public class EqualizerTest {
    private Application app;

    // Four bytes in native order holding the int id, written at index 0 without moving the
    // position. ByteBuffer.equals compares the remaining bytes, so this can be matched against the
    // parameter buffer the shadows receive.
    private static ByteBuffer param(int id) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, id);
    }

    /** The device's equalizer: five bands from -15 to +15 dB. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Answers the level-range query with two shorts, min -1500 at offset 0 and max 1500 at
            // offset 2 (millibels, so ±15 dB).
            if (parameter.equals(param(Equalizer.PARAM_LEVEL_RANGE))) {
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putShort(0, (short) -1500).putShort(2, (short) 1500));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /** The device's bass boost, which takes a strength. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // An int 1 for the strength-supported query, so BassBoost reports that it supports
            // setting a strength.
            if (parameter.equals(param(BassBoost.PARAM_STRENGTH_SUPPORTED))) {
                return Optional.of(param(1));
            }
            // The strength read before anything is set is two zero bytes, a short 0.
            return parameter.equals(param(BassBoost.PARAM_STRENGTH))
                    ? Optional.of(ByteBuffer.allocate(2)) : super.getDefaultParameter(parameter);
        }
    }

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        TestLibrary.addSong(TestLibrary.musicFolder("Music"), "a.mp3", "Alpha", "Ann Lee", "First", "Pop", 200_000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The effect of that name ("equalizer", "bassBoost") on the playing song's audio session. */
    private static <T extends AudioEffect> T effect(EQActivity screen, String name) {
        // Follows private fields: the PlayerService's "player", that wrapper's "equalizer", and in
        // it the effect field called name. The cast is unchecked, so a wrong T fails only where
        // the caller stores the result.
        Object player = TestLibrary.getField(PlayerService.class, TestLibrary.playerService(screen), "player");
        Object audio = TestLibrary.getField(MediaPlayerWrapper.class, player, "equalizer");
        @SuppressWarnings("unchecked")
        T effect = (T) TestLibrary.getField(effects.Equalizer.class, audio, name);
        return effect;
    }

    private static int[] bandLevels(EQActivity screen) {
        Equalizer equalizer = effect(screen, "equalizer");
        // Reads bands 0 to 4, assuming the five bands of the shadowed device.
        int[] levels = new int[5];
        for (short band = 0; band < 5; band++) {
            levels[band] = equalizer.getBandLevel(band);
        }
        return levels;
    }

    /**
     * Starts the app, plays the song and opens the equalizer screen from the options dialog's
     * row S1.
     */
    private ActivityController<EQActivity> openEqualizer() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        View play = player.findViewById(R.id.ib_play_pause);
        long now = SystemClock.uptimeMillis();
        // Play is pressed with raw down and up touch events rather than performClick; the 700 ms
        // idle gives playback time to start before the effects are read.
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(700);
        player.findViewById(R.id.ib_open_quick_setting).performClick();
        idle(500);
        DialogFragment options = (DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("QuickSettingDialog");
        options.requireView().findViewById(R.id.S1).performClick();
        idle(1000);
        // The options row only records the intent it starts; the equalizer screen is built from
        // that intent.
        Intent intent = shadowOf(player).getNextStartedActivity();
        ActivityController<EQActivity> screen = Robolectric.buildActivity(EQActivity.class, intent).setup();
        idle(500);
        return screen;
    }

    private static void pickPreset(EQActivity screen, String name) {
        screen.findViewById(R.id.k2).performClick();
        // The preset menu is held in BasePlayerActivity's private field "actionMenu", so it is
        // read by reflection.
        ActionMenu menu = (ActionMenu) TestLibrary.getField(BasePlayerActivity.class, screen, "actionMenu");
        assertTrue(menu.isShowing());
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        menu.findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text without regard to case and by containment, and the first
        // match is tapped. An empty list throws IndexOutOfBoundsException.
        rows.get(0).performClick();
        idle(100);
    }

    private static String text(EQActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A finger turns the bass knob a quarter round clockwise from twelve o'clock. */
    private static void turnKnobQuarter(EQActivity screen) {
        CircleProgressImageView knob = screen.findViewById(R.id.h0);
        // A 200 by 200 knob has its centre at (100, 100). The press at (100, 0) is twelve o'clock
        // and the move to (200, 100) is three o'clock, a quarter turn that later reads as strength
        // 250.
        knob.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 100, 0));
        idle(100);
    }

    @Test
    public void presetsSwitchesAndBassBoostDriveThePlayersEffectsAndAreKept() {
        ActivityController<EQActivity> controller = openEqualizer();
        EQActivity screen = controller.get();
        Equalizer equalizer = effect(screen, "equalizer");
        BassBoost bassBoost = effect(screen, "bassBoost");
        // Starting switch states are kept so the switch checks hold whichever state the effects
        // start in.
        boolean eqOn = equalizer.getEnabled();
        boolean bassOn = bassBoost.getEnabled();

        // A preset from the menu: its levels reach the player's equalizer.
        EqualizerPreset rock = AppSettings.getInstance().getEqualizerPresets().get(6);
        pickPreset(screen, rock.getName());
        assertEquals(rock.getName(), text(screen, R.id.k2));
        assertArrayEquals(rock.getBandLevels(), bandLevels(screen));

        // Own levels: a drag of the first band makes the custom preset.
        View band = screen.findViewById(R.id.t1);
        // Laid out 40 px wide and 300 px tall, so a touch's y position maps onto the bar's 0 to
        // 3000 progress range.
        band.layout(0, 0, 40, 300);
        long now = SystemClock.uptimeMillis();
        // 60 px below the top of 300: progress 2400 of 3000, i.e. +9 dB.
        band.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 60, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 20, 60, 0));
        int[] custom = rock.getBandLevels().clone();
        // The drag changes band 0 alone, to 900 millibels; the other four bands keep the preset's
        // levels.
        custom[0] = 900;
        assertArrayEquals(custom, bandLevels(screen));
        String customName = screen.getString(R.string.J1);
        assertEquals(customName, text(screen, R.id.k2));
        // Leaving for the preset and coming back must restore the dragged levels, so the custom
        // levels are kept apart from the built-in presets.
        pickPreset(screen, rock.getName());
        pickPreset(screen, customName);
        assertArrayEquals(custom, bandLevels(screen));

        // Each switch turns its own effect on or off.
        screen.findViewById(R.id.T1).performClick();
        // T1 flips only the equalizer and G1 below only the bass boost; each time the other
        // effect's state is checked as unchanged.
        assertEquals(!eqOn, equalizer.getEnabled());
        assertEquals(bassOn, bassBoost.getEnabled());
        screen.findViewById(R.id.G1).performClick();
        assertEquals(!bassOn, bassBoost.getEnabled());
        assertEquals(!eqOn, equalizer.getEnabled());
        turnKnobQuarter(screen);
        assertEquals(250, bassBoost.getRoundedStrength());
        // Labels are captured as shown rather than compared with fixed strings.
        String eqLabel = text(screen, R.id.T1);
        String bassLabel = text(screen, R.id.G1);
        // The full pause, stop and destroy run the screen's lifecycle steps before the app is
        // started again.
        controller.pause().stop().destroy();
        idle(500);

        // The app started again: the screen and the player's effects come back as left.
        TestLibrary.freshApp();
        // freshApp just before this call stands for a new process, so everything checked below
        // must come from saved state.
        screen = openEqualizer().get();
        assertEquals(customName, text(screen, R.id.k2));
        // The band SeekBar is offset by 1500, so -1500..1500 maps to 0..3000 and 900 millibels
        // reads as 2400.
        assertEquals(1500 + 900, ((SeekBar) screen.findViewById(R.id.t1)).getProgress());
        assertEquals(eqLabel, text(screen, R.id.T1));
        assertEquals(bassLabel, text(screen, R.id.G1));
        assertEquals(250, ((ProgressBar) screen.findViewById(R.id.d1)).getProgress());
        assertArrayEquals(custom, bandLevels(screen));
        // Both effects are fetched again from the new player rather than reused from before the
        // restart.
        bassBoost = effect(screen, "bassBoost");
        assertEquals(!eqOn, effect(screen, "equalizer").getEnabled());
        assertEquals(!bassOn, bassBoost.getEnabled());
        assertEquals(250, bassBoost.getRoundedStrength());
    }
}
