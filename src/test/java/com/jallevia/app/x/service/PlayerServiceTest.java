/*
 * Exercises the player service under Robolectric, with a MediaPlayer shadow that also records the
 * speed and pitch the player is given. Before each test, three 10-second songs are stored and set
 * as the now-playing queue, and a local receiver collects every response code the service
 * broadcasts. Tests start the service with request 10 and bind to it through its LocalBinder. They
 * then send request codes as start intents, calling service methods or session callbacks directly,
 * and advance the main looper's clock so that posted work and playback progress run. Internals
 * such as the player wrapper, the session's inner callback and the command timestamp are reached
 * by reflection.
 */
package com.jallevia.app.x.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.DatabaseManager;
import app.settings.AppSettings;
import app.settings.IndexState;
import media.player.MediaPlayerWrapper;
import testsupport.TestLibrary;

/**
 * Drives PlayerService the way the app does: request codes in start intents (screens, notification
 * actions, the sleep alarm), the local binder, the MediaSession and system broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerServiceTest.ShadowParamsMediaPlayer.class)
public class PlayerServiceTest {
    /**
     * Length of every test song in milliseconds; it is passed to addSong as the duration, and
     * playToEnd seeks 500 ms before it.
     */
    private static final int SONG_MS = 10_000;

    private Application app;
    private List<Song> queue;
    private ServiceController<PlayerService> controller;
    private PlayerService service;
    /**
     * Response extras in arrival order, with -1 for a broadcast lacking the extra; tests only use
     * contains, so order and repeats do not matter.
     */
    private final List<Integer> responses = new ArrayList<>();
    /**
     * Incremented for each startCommand and reset in startService, so a restarted service again
     * sees ids from 1.
     */
    private int startId;

    /** Records the playback params the player is given; the stock shadow drops them. */
    @Implements(MediaPlayer.class)
    public static class ShadowParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Both start at 1, as for normal playback; a test resets them to 1 to prove that resume
         * sets them again.
         */
        float speed = 1f;
        float pitch = 1f;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // A PlaybackParams getter throws IllegalStateException when that value was never set,
            // so the previously recorded value is kept.
            try {
                speed = params.getSpeed();
            } catch (IllegalStateException notSet) {
            }
            try {
                pitch = params.getPitch();
            } catch (IllegalStateException notSet) {
            }
        }
    }

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        File folder = TestLibrary.musicFolder("Music");
        queue = new ArrayList<>();
        for (String title : Arrays.asList("One", "Two", "Three")) {
            // SONG_MS becomes the file's duration, which the shadow player reports and completion
            // timing depends on.
            File file = TestLibrary.addSong(folder, title + ".mp3", title, "Artist " + title, "Album", "Pop", SONG_MS);
            Song song = new Song();
            song.setTitle(title);
            song.setArtist("Artist " + title);
            song.setSource(file.getAbsolutePath());
            DatabaseManager.getInstance().getSongDao().saveSong(song);
            queue.add(song);
        }
        // The queue as a screen sets it ("play this list"), saved through the application.
        SongManager.getInstance().readNowPlayingCache(app);
        SongManager.getInstance().setNewNowPlaying(queue);
        ((XPlayerApplication) app).notifyQueueReset();
        // Polls until the stored queue holds all three songs, so no test starts before the save
        // has finished.
        TestLibrary.waitFor(() -> DatabaseManager.getInstance().getSongDao().getQueueSongs().size() == 3);

        // Registered as BasePlayerActivity registers its receiver, reading the same extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same extra the player screens read; -1 marks a broadcast that lacks it.
                responses.add(intent.getIntExtra("com.jallevia.app.x.intent.data.ps_respond", -1));
            }
        }, new IntentFilter("com.jallevia.app.x.service.action.respond"));
    }

    private Intent request(int code) {
        // The service reads its request code from this extra of the start intent.
        return new Intent(app, PlayerService.class).putExtra("com.jallevia.app.x.intent.data.ps_request", code);
    }

    /** Starts the service as the player screen does (request 10), then binds to it. */
    private void startService() {
        startId = 0;
        // create() runs onCreate, then startCommand delivers the start intent with flags 0 and
        // start id 1.
        controller = Robolectric.buildService(PlayerService.class, request(10)).create().startCommand(0, ++startId);
        // onBind is called on the service instance itself, and the binder hands back that
        // instance, so tests can call its methods directly.
        service = ((PlayerService.LocalBinder) controller.get().onBind(request(10))).getService();
        // Runs only tasks already due, without moving the clock.
        idle(0);
    }

    /** Sends a request code as a start intent; the 500 ms tap throttle is cleared first. */
    private void send(Intent intent) {
        TestLibrary.setField(service, "lastCommandTime", 0L);
        // Reuses the same controller, so the running service receives the new intent through
        // onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
        // One simulated second lets posted work and state changes settle, and playback advances by
        // that much.
        idle(1000);
    }

    private void send(int code) {
        send(request(code));
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs everything due in that
        // window; the tests rely on the shadow player's position moving with this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowParamsMediaPlayer shadowPlayer() {
        MediaPlayerWrapper wrapper = (MediaPlayerWrapper) field(service, "player");
        // The @Config shadow registration makes shadowOf return a ShadowParamsMediaPlayer, so the
        // cast holds.
        return (ShadowParamsMediaPlayer) shadowOf(wrapper.getPlayer());
    }

    /** The callback the system calls for media keys and controllers on the service's session. */
    private MediaSession.Callback session() {
        // MediaSession wraps the registered callback in an inner handler object that has its own
        // mCallback field, so two reflective reads reach the service's callback.
        return (MediaSession.Callback) field(field(service.mediaSession, "mCallback"), "mCallback");
    }

    private int index() {
        return service.getCurrentSongIndex();
    }

    @Test
    public void playPauseResumeToggleStop() {
        startService();
        assertEquals("One", service.getCurrentSong().getTitle());
        assertFalse(service.isPlaying());

        send(1);
        assertTrue(service.isPlaying());
        idle(3000);
        int playedTo = service.getCurrentPosition();
        // After three simulated seconds the position must be at least 3000 ms.
        assertTrue(playedTo >= 3000);

        // Play while playing goes on where it is.
        send(1);
        assertTrue(service.isPlaying());
        // The send idles another second, so the position has moved past the earlier reading
        // instead of restarting.
        assertTrue(service.getCurrentPosition() > playedTo);

        send(2);
        assertFalse(service.isPlaying());
        int pausedAt = service.getCurrentPosition();
        idle(2000);
        // No progress while paused, even though two seconds of clock pass.
        assertEquals(pausedAt, service.getCurrentPosition());
        send(1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= pausedAt);

        // Code 7 toggles: it pauses while playing and plays while paused.
        send(7);
        assertFalse(service.isPlaying());
        send(7);
        assertTrue(service.isPlaying());

        send(3);
        assertFalse(service.isPlaying());
        // Stop also ends foreground state, and the test expects response 13 among the broadcasts.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(responses.contains(13));
    }

    @Test
    public void nextPreviousInOrderAndShuffled() {
        startService();
        send(1);
        // Code 5 moves from index 0 to 1 and keeps playing.
        send(5);
        assertEquals(1, index());
        assertEquals("Two", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());
        // Code 6 steps back from index 1 to 0.
        send(6);
        assertEquals(0, index());
        // Previous on the first song wraps to the last, also while playing.
        send(6);
        assertEquals(2, index());
        assertTrue(service.isPlaying());
        // Next on the last song (index 2) wraps around to index 0.
        send(5);
        assertEquals(0, index());

        // With shuffle mode 1 the next index is unpredictable, so each step only checks that the
        // index is in range, that the current song matches that queue entry, and that playback
        // continues.
        AppSettings.getInstance().setShuffleMode(1);
        for (int i = 0; i < 4; i++) {
            send(i % 2 == 0 ? 5 : 6);
            assertTrue(index() >= 0 && index() < 3);
            assertEquals(queue.get(index()), service.getCurrentSong());
            assertTrue(service.isPlaying());
        }
    }

    /** Seeks near the end of the playing song and lets it end under each repeat mode. */
    private void playToEnd() {
        // For a 10000 ms song this seeks to 9500 ms.
        service.seekTo(SONG_MS - 500);
        idle(0);
        assertTrue(service.getCurrentPosition() >= SONG_MS - 500);
        // The end comes 500 ms into this window, so completion fires and the following 1000 ms run
        // under whatever the repeat mode chose.
        idle(1500);
    }

    @Test
    public void completionFollowsRepeatModeAndSeek() {
        startService();
        send(1);
        // With repeat mode 0 and a later song in the queue, completion advances from index 0 to 1
        // and keeps playing.
        AppSettings.getInstance().setRepeatMode(0);
        playToEnd();
        assertEquals(1, index());
        assertTrue(service.isPlaying());

        // Repeat mode 1 restarts the same song: completion at 10000 ms plus about 1000 ms of idle
        // leaves the position near 1000, hence the bound of 2000.
        AppSettings.getInstance().setRepeatMode(1);
        playToEnd();
        assertEquals(1, index());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 2000);

        AppSettings.getInstance().setRepeatMode(0);
        // Moves to the last song, index 2, so that completion under repeat mode 0 has nowhere to
        // go.
        send(5);
        assertEquals(2, index());
        playToEnd();
        assertEquals(2, index());
        // Playback stops at the end of the queue, and the test expects response 20.
        assertFalse(service.isPlaying());
        assertTrue(responses.contains(20));

        // Repeat mode 2 wraps from the last song back to index 0.
        AppSettings.getInstance().setRepeatMode(2);
        send(1);
        playToEnd();
        assertEquals(0, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playIndexAndRestoreAfterRestart() throws Exception {
        startService();
        // Plays queue entry 2 directly through the bound service; the call is expected to return
        // true.
        assertTrue(service.playSong(true, 2, true, false));
        idle(0);
        assertEquals("Three", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());
        idle(4000);
        service.pause();
        idle(1000);
        int pausedAt = service.getCurrentPosition();
        // Saving is not immediate, so the test polls the saved file until it holds the paused
        // position, then checks the saved index.
        TestLibrary.waitFor(() -> savedState().getPosition() == pausedAt);
        assertEquals(2, savedState().getSongIndex());
        controller.destroy();

        // A new process: the queue, the song and the position come from what was saved.
        TestLibrary.freshApp();
        startService();
        // Restoring is not immediate either; the test waits until a song is loaded with a nonzero
        // position.
        TestLibrary.waitFor(() -> service.getCurrentSong() != null && service.getCurrentPosition() > 0);
        assertEquals(3, SongManager.getInstance().getCount());
        assertEquals(queue.get(2), service.getCurrentSong());
        // The restored position must match the paused one exactly.
        assertEquals(pausedAt, service.getCurrentPosition());
    }

    private IndexState savedState() {
        // Reads the serialized IndexState from the np_c file in the app's files directory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "np_c")))) {
            return (IndexState) in.readObject();
        } catch (Exception e) {
            // Any failure, such as a missing or partly written file, yields a default IndexState,
            // so waitFor keeps polling instead of throwing.
            return new IndexState();
        }
    }

    @Test
    public void speedAndPitchAppliedOnStartAndResume() {
        // Set before the service starts, so the values must be applied when playback first starts.
        AppSettings.getInstance().getSpeedSettings().setSpeed(1.5f);
        AppSettings.getInstance().getSpeedSettings().setPitch(0.8f);
        startService();
        send(1);
        assertEquals(1.5f, shadowPlayer().speed, 0.001f);
        assertEquals(0.8f, shadowPlayer().pitch, 0.001f);

        send(2);
        // Clearing the recorded values after the pause means the assertions below prove that
        // resume applies the parameters again.
        shadowPlayer().speed = 1f;
        shadowPlayer().pitch = 1f;
        send(1);
        assertEquals(1.5f, shadowPlayer().speed, 0.001f);
        assertEquals(0.8f, shadowPlayer().pitch, 0.001f);
    }

    @Test
    public void sleepTimerPausesAndResponds() {
        startService();
        send(1);
        // The timer is set one minute ahead; code 50 is then sent as the alarm would send it.
        AppSettings.getInstance().setSleepTimer(app, System.currentTimeMillis() + 60_000);
        send(50);
        assertFalse(service.isPlaying());
        assertEquals(0, AppSettings.getInstance().getSleepMinutesLeft());
        // Code 50 is expected to pause playback, leave no sleep minutes, and broadcast response
        // 60.
        assertTrue(responses.contains(60));
    }

    @Test
    public void notificationActionsDriveService() {
        startService();
        send(1);
        // The foreground notification carries the current song's title and artist.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // previous, pause, next, stop
        send(actionIntent(notification, 1));
        assertFalse(service.isPlaying());
        // After the pause, the notification is read from the NotificationManager under id 69
        // rather than from the foreground record.
        Notification paused = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(69);
        // Action slot 1 of the paused notification resumes playback.
        send(actionIntent(paused, 1));
        assertTrue(service.isPlaying());
        send(actionIntent(shadowOf(service).getLastForegroundNotification(), 2));
        assertEquals(1, index());
        send(actionIntent(shadowOf(service).getLastForegroundNotification(), 0));
        assertEquals(0, index());
        send(actionIntent(shadowOf(service).getLastForegroundNotification(), 3));
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static Intent actionIntent(Notification notification, int action) {
        // Recovers the intent saved in the action's PendingIntent, so send delivers it through
        // onStartCommand as a notification tap would.
        return shadowOf(notification.actions[action].actionIntent).getSavedIntent();
    }

    @Test
    public void mediaSessionNoisyAndFocusLoss() {
        startService();
        send(1);
        // Session callbacks are invoked directly, as a controller or media key would invoke them.
        session().onPause();
        idle(1000);
        assertFalse(service.isPlaying());
        session().onPlay();
        idle(1000);
        assertTrue(service.isPlaying());
        session().onSkipToNext();
        idle(1000);
        assertEquals(1, index());
        session().onSkipToPrevious();
        idle(1000);
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        // The system's becoming-noisy broadcast must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(1000);
        assertFalse(service.isPlaying());

        send(1);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Kept so that a later identity check can show that no new focus request was made.
        Object request = shadowOf(audio).getLastAudioFocusRequest();
        // A transient focus loss pauses playback, and the test expects response 11.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(1000);
        assertFalse(service.isPlaying());
        assertTrue(responses.contains(11));
        // The paused refresh after the loss does not take the focus back.
        assertSame(request, shadowOf(audio).getLastAudioFocusRequest());

        // The library is cleared (the player released), then the focus comes back: nothing plays.
        service.clearPlayback();
        // Gaining focus back after clearPlayback must not start playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void errorAndEmptyQueueRespond() {
        // Preparing song Two's source now throws IOException, so next from song One fails, and the
        // test expects response 30.
        ShadowMediaPlayer.addException(DataSource.toDataSource(queue.get(1).getSource()), new IOException());
        startService();
        send(5);
        assertTrue(responses.contains(30));
        // With an empty queue, next is expected to broadcast response 1000.
        SongManager.getInstance().setNewNowPlaying(new ArrayList<Song>());
        send(5);
        assertTrue(responses.contains(1000));
        // Responses 1 and 2 must also have arrived at some point during the run.
        assertTrue(responses.containsAll(Arrays.asList(1, 2)));
    }

    @Test
    public void afterStopSongsStillAdvanceAndMediaKeysWork() {
        startService();
        send(1);
        send(3);
        assertFalse(service.isPlaying());
        // Play works again after a stop, and completion still advances to the next song.
        send(1);
        assertTrue(service.isPlaying());
        playToEnd();
        assertEquals(1, index());
        assertTrue(service.isPlaying());
        session().onPause();
        idle(1000);
        assertFalse(service.isPlaying());

        // The service goes with its player.
        MediaPlayer player = ((MediaPlayerWrapper) field(service, "player")).getPlayer();
        controller.destroy();
        // END is the shadow's state after release(), so destroying the service released its
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** One press of a headset's play/pause key, as the system hands it to the session. */
    private void pressHeadsetKey() throws ReflectiveOperationException {
        // dispatchMediaButton is not public, so it is called by reflection with a sender and the
        // button intent.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        // The sender is given as the android package with uid 1000, the system uid; only an
        // ACTION_DOWN play/pause event is sent.
        dispatch.invoke(service.mediaSession, new MediaSessionManager.RemoteUserInfo("android", 0, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle(1000);
    }

    @Test
    public void aHeadsetsPlayPauseKeyResumesAfterAPauseAndPausesAgain() throws ReflectiveOperationException {
        startService();
        send(1);
        send(2);
        assertFalse(service.isPlaying());
        pressHeadsetKey();
        assertTrue(service.isPlaying());
        pressHeadsetKey();
        assertFalse(service.isPlaying());
    }

    @Test
    public void headsetStateAtStartStartsNothing() {
        // A sticky plugged-in state exists before the service starts; the service must not start
        // playback from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        startService();
        idle(1000);
        assertFalse(service.isPlaying());
        // Unplug and then plug while running: the plug must start playback and broadcast response
        // 10.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(1000);
        assertTrue(service.isPlaying());
        assertTrue(responses.contains(10));
    }

    private static Object field(Object target, String name) {
        // Reads the named field through TestLibrary, using the target's runtime class.
        return TestLibrary.getField(target.getClass(), target, name);
    }
}
