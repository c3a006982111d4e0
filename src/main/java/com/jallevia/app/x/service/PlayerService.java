/*
 * Runs the app's audio playback as an Android Service that owns a MediaPlayer inside a
 * MediaPlayerWrapper and takes orders either as integer request codes in start intents or through
 * direct calls via LocalBinder. The song list, current index and saved position live in the
 * SongManager singleton, and user preferences come from AppSettings; this service reads and
 * updates both. Preparation is asynchronous: openSource and prepareNextPlayer start it, and
 * onPlayerPrepared picks the next step from the prepare type (0 normal, 1 cross-fade, 2 gapless).
 * Each state change is reported as an integer code in a local broadcast and reflected in a
 * foreground notification plus a MediaSession, both rebuilt by switchForeground. A request that
 * arrives before the application is valid is kept in pendingCommand and handled once the
 * background load started by loadSettings finishes.
 */
package com.jallevia.app.x.service;

import android.annotation.TargetApi;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.DatabaseManager;
import app.db.SongDao;

import java.util.Random;

import media.player.AudioFocusHelper;
import media.player.FocusListener;
import media.player.MediaPlayerWrapper;

import app.settings.AppSettings;

import widget.WidgetUpdater;

public class PlayerService extends Service
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayerWrapper.PreparedCallback,
        FocusListener {
    private static final String TAG = "PlayerService";

    /**
     * Values read from the ps_request extra in onStartCommand and dispatched by handleCommand; a
     * code with no case there does nothing.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int REQUEST_PAUSE = 2;
    private static final int REQUEST_STOP = 3;
    private static final int REQUEST_PLAY_NEXT = 5;
    private static final int REQUEST_PLAY_PREVIOUS = 6;
    private static final int REQUEST_PLAY_PAUSE = 7;
    private static final int REQUEST_GET_STATE = 10;
    private static final int REQUEST_RELOAD_SETTINGS = 50;
    private static final int REQUEST_UPDATE_WIDGET = 1000;

    /**
     * Rejected in onStartCommand along with -1, the default used when the intent carries no
     * request extra.
     */
    private static final int REQUEST_UN_KNOW = 6969;

    /**
     * Returned from onBind so callers in the same process can call this service's public methods
     * directly.
     */
    private LocalBinder binder = new LocalBinder();

    private NotificationManager notificationManager;

    private MediaPlayerWrapper player;
    /**
     * Time in milliseconds of the last accepted command, used by isCommandAllowed for its 500 ms
     * window; it starts at 0, so the first command always passes.
     */
    private long lastCommandTime;
    private Song currentSong;
    private boolean isForeground;
    /**
     * Fixed id passed to startForeground, so each rebuilt notification replaces the previous one.
     */
    private int notificationId = 69;

    /**
     * True until a prepare without autostart completes; onPlayerPrepared then zeroes the saved
     * position once, and stopForegroundService sets it back when the notification is removed.
     */
    private boolean isFirstPrepare = true;

    /**
     * Created lazily in updateMediaSession and set back to null in releaseMediaSession, so the
     * next update builds a fresh session.
     */
    MediaSession mediaSession;

    private AudioFocusHelper audioFocusHelper;

    /**
     * -1 means no pending request. Only one is held, so a second request received while the app is
     * invalid replaces the first.
     */
    private int pendingCommand = -1;

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Applies the plug and unplug settings to ACTION_HEADSET_PLUG and ACTION_AUDIO_BECOMING_NOISY
     * events registered in registerHeadsetReceiver.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky state delivered on registering is no plug change, so it starts nothing.
            if (intent == null || isInitialStickyBroadcast()) {
                return;
            }

            // Becoming noisy (headphones unplugged, Bluetooth audio gone) counts as an unplug.
            boolean noisy = AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction());
            // Plug events carry the state in their extras; noisy events may have none, so missing
            // extras only end handling for plug events.
            Bundle extra = intent.getExtras();
            if (extra == null && !noisy) {
                return;
            }

            AppSettings appSettings = AppSettings.getInstance();
            if (appSettings == null) {
                return;
            }

            SongManager songManager = SongManager.getInstance();
            // Without a loaded now-playing cache, SongManager has no playback session to pause or
            // resume, so the event is ignored.
            if (songManager.getNowPlayingCache() == null) {
                return;
            }

            // isPlayOnPlug() decides whether plugging in starts playback, and isPauseOnUnplug()
            // decides whether unplugging pauses it.
            boolean isPlayOnPlugged = appSettings.isPlayOnPlug();
            boolean isPauseOnUnPlugged = appSettings.isPauseOnUnplug();
            // Noisy maps to 0 so it shares the unplug case. Bundle.getInt returns 0 for a missing
            // key, so a plug intent without "state" also counts as an unplug. Values 1 and 2 both
            // count as plugged; any other value does nothing.
            int state = noisy ? 0 : extra.getInt("state");
            switch (state) {
                case 0: {
                    // Unplugged
                    if (isPauseOnUnPlugged && isPlaying()) {
                        pauseWithState(true);
                    }
                    break;
                }
                case 1:
                case 2: {
                    // Plugged
                    if (isPlayOnPlugged && !isPlaying()) {
                        play();
                    }
                    break;
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Saves the position only while playing. Returning false means onRebind is not called when
     * clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (isPlaying()) {
            saveSongPosition(getCurrentPosition());
        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion() called with: mp = [" + mp + "]");

        // Send some broadcasts
        notifyBroadcast(20);

        // Play next song if player is able to play next song
        // Or, pause if player is not able to play next song
        if (!playNext(false)) {
            switchForeground(true, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError " + what);

        // Play error
        notifyBroadcast(30);

        // When the media server dies, the whole wrapper is rebuilt by initPlayer and the current
        // song is reopened with autostart as a normal (type 0) prepare. Returning true consumes
        // the error.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                // Re-Init
                releasePlayerAndNotification();
                initPlayer();

                // Play
                if (currentSong != null) {
                    openSource(currentSong.getSource(), true, 0);
                }

                return true;
            }
        }

        // MediaPlayer calls OnCompletionListener when the error handler returns false, which
        // happens here only for MEDIA_ERROR_IO, so an I/O failure goes on to onCompletion and the
        // next song.
        return !(extra == MediaPlayer.MEDIA_ERROR_IO);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The focus helper must exist before initPlayer, which hands it to the new wrapper.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        initPlayer();

        registerHeadsetReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, so the player is ensured before the null
        // check.
        ensurePlayer();

        // Get request from intent
        if (intent == null) {
            // Each path returns START_STICKY, asking the system to recreate the service after it
            // is killed.
            return START_STICKY;
        }

        int request = intent.getIntExtra("com.jallevia.app.x.intent.data.ps_request", -1);
        Log.e(TAG, "Player service request: " + request);
        if (request == -1 || request == REQUEST_UN_KNOW) {
            Log.e(TAG, "Player service request is not executable");
            return START_STICKY;
        }

        // Handle the message
        if(!((XPlayerApplication) getApplication()).isAppValid()) {
            Log.e(TAG, "App is not valid. wait for the init task");
            pendingCommand = request;
        } else {
            handleCommand(request);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the receivers
        unregisterHeadsetReceiver();

        // Release MediaSession
        releaseMediaSession();

        // The player, its wake lock and the notification go with the service
        releasePlayerAndNotification();
    }

    // This is called when top activity is removed from stack
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Remove notification if necessary
        if (!isPlaying()) {
            stopForegroundService(true);
        }
    }

    /**
     * Creates a wrapper only when none exists, using the stored volume, whereas initPlayer always
     * replaces the wrapper and starts it at full volume 1.0 until restorePlayer applies the stored
     * volume.
     */
    private void ensurePlayer() {
        if (player == null) {
            player = new MediaPlayerWrapper();
            player.setPreparedCallback(this);
            player.setPlayer(createMediaPlayer(), AppSettings.getInstance().getVolume());
            player.setFocusHelper(audioFocusHelper);
        }
    }

    private void initPlayer() {
        player = new MediaPlayerWrapper();
        player.setPreparedCallback(this);
        player.setPlayer(createMediaPlayer(), 1.0F);
        player.setFocusHelper(audioFocusHelper);

        // With no songs loaded, loadSettings loads them off the main thread and calls
        // restorePlayer when it finishes; otherwise restorePlayer runs at once.
        if (!SongManager.getInstance().hasSong()) {
            loadSettings();
        } else {
            Log.e(TAG, "initPlayer. OK. Doesnt need to reload");
            restorePlayer();
        }
    }

    @TargetApi(23)
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        return mp;
    }

    /**
     * Reopens the current song without starting it; code 1000 is sent instead when SongManager has
     * no current song.
     */
    private void prepareCurrentSong() {
        currentSong = SongManager.getInstance().getCurrentSong();
        if (currentSong != null) {
            notifyBroadcast(1);
            openCurrentSong(false);
        } else {
            notifyBroadcast(1000);
        }
    }

    private void openCurrentSong(boolean autoStart) {
        if (currentSong != null) {
            openSource(currentSong.getSource(), autoStart, 0);
        }
    }

    /**
     * Uses the prepare type as given, here always from callers passing 0. A -1 result from
     * prepareAsync is reported with code 30, the same code onError sends.
     */
    private void openSource(String source, boolean autoStart, int type) {
        if (player.prepareAsync(source, autoStart, type) == -1) {
            notifyBroadcast(30);
        }
    }

    /**
     * switchForeground(false, ...) removes the notification, cancels every notification, releases
     * the MediaSession and abandons audio focus.
     */
    private void onPlayerStopped() {
        // Send some broadcasts
        Log.e(TAG, "onPlayerStopped");
        notifyBroadcast(13);

        saveSongPosition(getCurrentPosition());

        switchForeground(false, false);
    }

    private void onPlayerPaused() {
        Log.e(TAG, "onPlayerPaused");
        // Send some broadcasts
        notifyBroadcast(11);

        saveSongPosition(getCurrentPosition());

        logTrackEvent("pause", currentSong);
    }

    /**
     * Builds a second wrapper with its own MediaPlayer. currentSong already holds the incoming
     * song because playSong set it. The type 1 prepare brings onPlayerPrepared to
     * handleCrossFadingIn, which makes this wrapper the active player.
     */
    private void prepareNextPlayer() {
        Log.e(TAG, "prepareNextPlayer");
        MediaPlayer mp = createMediaPlayer();
        final MediaPlayerWrapper nextPlayer = new MediaPlayerWrapper();
        nextPlayer.setPlayer(mp, AppSettings.getInstance().getVolume());
        nextPlayer.setPreparedCallback(this);
        nextPlayer.setFocusHelper(audioFocusHelper);

        // Prepare type 1: cross fade
        nextPlayer.prepareAsync(currentSong.getSource(), true, 1);
    }

    /**
     * Returns the index to play, or -1 when nothing should follow. A user skip (forceNext) always
     * wraps and ignores repeat mode. Example with 5 songs at index 4, no repeat and no shuffle: an
     * automatic next gives getNextIndex(4, false) = 5, not below 5, so -1; a forced next gives (4
     * + 1) % 5 = 0. Repeat one returns the current index unless forced, and an unknown repeat
     * value leaves -1.
     */
    private int getNextSongIndex(boolean next, boolean forceNext) {
        // Get the fading mode, 1 picks a random song
        int fadeMode = AppSettings.getInstance().getShuffleMode();
        int currentIndex = SongManager.getInstance().getCurrentSongIndex();

        int result = -1;
        if (forceNext) {
            if (fadeMode == 1) {
                // Get random index
                result = getRandomIndex();
            } else if (next) {
                result = getNextIndex(currentIndex, true);
            } else {
                result = getPreviousIndex(currentIndex, true);
            }

            return result;
        }

        // Get the play mode: 0 = no repeat, 1 = repeat one, 2 = repeat all
        int playMode = AppSettings.getInstance().getRepeatMode();

        // Based on play mode to retrieve next song index
        switch (playMode) {
            case 0:
                if (fadeMode == 1) {
                    result = getRandomIndex();
                } else if (next) {
                    result = getNextIndex(currentIndex, false);
                } else {
                    result = getPreviousIndex(currentIndex, false);
                }

                break;
            case 2:
                if (fadeMode == 1) {
                    result = getRandomIndex();
                } else if (next) {
                    result = getNextIndex(currentIndex, true);
                } else {
                    result = getPreviousIndex(currentIndex, true);
                }

                break;
            case 1:
                result = currentIndex;
                break;
        }

        return result;
    }

    /**
     * With count 3 at index 2, looping gives 0 and not looping gives -1. With no current song
     * (index -1), both give 0.
     */
    private int getNextIndex(int currentIndex, boolean loop) {
        int count = SongManager.getInstance().getCount();
        if (count < 1) {
            return -1;
        }

        if (loop) {
            return (currentIndex + 1) % count;
        }

        int next = currentIndex + 1;
        if (next < 0) {
            return -1;
        }

        return (next < count) ? next : -1;
    }

    /**
     * Without looping, index 0 has no previous song and returns -1.
     */
    private int getPreviousIndex(int currentIndex, boolean loop) {
        int count = SongManager.getInstance().getCount();
        if (count < 1) {
            return -1;
        }

        if (loop) {
            // With count 5, index 3 gives 2, and index 0 (or none) wraps to 4.
            return currentIndex <= 0 ? count - 1 : (currentIndex - 1) % count;
        }

        int previous = currentIndex - 1;
        if (previous < 0) {
            return -1;
        }

        return (previous < count) ? previous : -1;
    }

    /**
     * Random.nextInt throws on a count of 0; the only callers, via getNextSongIndex, are playNext
     * and playPrevious, which return earlier when the count is below 1. The current index itself
     * can be picked.
     */
    private int getRandomIndex() {
        Random rand = new Random();
        return rand.nextInt(SongManager.getInstance().getCount());
    }

    /**
     * stopPlayback passes false because onPlayerStopped sends its own broadcast and saves the
     * position, so the paused-side work is not done twice.
     */
    private void pausePlayer(boolean notifiable) {
        player.pauseNormal();
        if (notifiable) {
            onPlayerPaused();
        }
    }

    /**
     * The pause broadcast, the saved position and the paused notification wait until the fade
     * completes, so they reflect the player after it has really paused.
     */
    private void pauseWithFadeOut() {
        Log.e(TAG, "pauseWithFadeOut");
        player.pauseWithFadeOut(AppSettings.getInstance().getFadeDurationMs(), new MediaPlayerWrapper.CompletionListener() {
            @Override
            public void onComplete() {
                onPlayerPaused();
                // The session says paused once the fade has ended.
                switchForeground(true, false);
            }
        });
    }

    /**
     * The player is paused before release, and the stop side effects run only after release.
     */
    private void stopPlayback() {
        pausePlayer(false);
        player.release();
        onPlayerStopped();
    }

    /**
     * Reached both for an autostarted prepare and from playNow when resuming, so
     * incrementPlayedTimes runs on each of these starts.
     */
    private void startPlayback() {
        Log.e(TAG, "start");
        player.start();

        notifyBroadcast(10);

        incrementPlayedTimes();

        // Start service on foreground
        switchForeground(true, true);

        logTrackEvent("play", currentSong);
    }

    /**
     * Unlike startPlayback, this sends no code 10 and does not increment played times; play()
     * sends code 10 itself after playNow.
     */
    private void startWithFadeIn() {
        Log.e(TAG, "startWithFadeIn");
        player.playWithFadeIn(AppSettings.getInstance().getVolume(),
                AppSettings.getInstance().getFadeDurationMs(), null);

        // Start service on foreground
        switchForeground(true, true);

        logTrackEvent("play", currentSong);
    }

    /**
     * The outgoing player fades out while a second player is prepared as type 1. onPlayerPrepared then
     * calls handleCrossFadingIn, which fades it in and makes it the active player.
     */
    private void startCrossFadeNext() {
        // The outgoing wrapper only fades; nothing runs when its fade completes, and the new
        // wrapper is prepared at once so both overlap.
        player.crossFadeOut(AppSettings.getInstance().getCrossFadeDurationMs(), new MediaPlayerWrapper.CompletionListener() {
            @Override
            public void onComplete() {
            }
        });

        prepareNextPlayer();

        // Start service on foreground
        switchForeground(true, true);
    }

    /**
     * Code 2 is sent for every completed prepare, before the type is checked. Types other than 0,
     * 1 and 2 do nothing further.
     */
    @Override
    public void onPlayerPrepared(MediaPlayerWrapper mp, MediaPlayer mediaPlayer) {
        // Can play
        notifyBroadcast(2);

        // Wrappers flagged as needing the wake mode have it applied here, after preparation rather
        // than at creation.
        if (mp.isWakeModeNeeded()) {
            mp.setWakeMode(getApplicationContext());
            // A player the wrapper re-created after a release has none of the service's listeners.
            mp.getPlayer().setOnCompletionListener(this);
            mp.getPlayer().setOnErrorListener(this);
            mp.getPlayer().setOnSeekCompleteListener(this);
        }

        // Play song, depending on how the player was prepared
        int sourceType = mp.getPrepareType();
        switch (sourceType) {
            case 0: {
                if (mp.isAutoStart()) {
                    Log.e(TAG, "onPrepared: FINE PLAY");
                    // The prepared wrapper becomes the active player before it starts, so later
                    // commands reach it.
                    player = mp;
                    startPlayback();
                } else {
                    Log.e(TAG, "onPrepared: FINE PREPARE. Is first time prepared: " + isFirstPrepare);
                    // Restores the position saved by saveSongPosition. On the first prepare the
                    // stored value is then zeroed, so a later reopen starts from the beginning.
                    seekTo(SongManager.getInstance().getCurrentSongPosition());
                    // Reset the stored position
                    if (isFirstPrepare) {
                        saveSongPosition(0);
                    }

                    switchForeground(true, false);
                    isFirstPrepare = false;
                }

                break;
            }
            case 2: {
                // Set the prepared player as the next player
                Log.e(TAG, "onPrepared: GAPLESS");
                // A gapless prepare is attached to the active wrapper as its successor and does
                // not replace player.
                player.setNextPlayer(mp);
                break;
            }
            case 1: {
                Log.e(TAG, "onPrepared: CROSS_FADE");
                handleCrossFadingIn(mp);

                break;
            }
        }
    }

    /**
     * After player is reassigned, all controls, including canPerformAction and isPlaying, act on
     * the wrapper fading in.
     */
    private void handleCrossFadingIn(MediaPlayerWrapper mp) {
        Log.e(TAG, "handleCrossFadingIn");
        notifyBroadcast(10);

        mp.crossFadeIn(AppSettings.getInstance().getVolume(), AppSettings.getInstance().getCrossFadeDurationMs(), null);

        player = mp;

        incrementPlayedTimes();
    }

    private void incrementPlayedTimes() {
        // The database write runs on the thread pool and this method returns at once. currentSong
        // is read when the task runs, and nothing is written if there is no song or no DAO.
        AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (currentSong != null) {
                    SongDao songDao = DatabaseManager.getInstance().getSongDao();
                    if (songDao != null) {
                        songDao.incrementPlayedTimes(currentSong.getId());
                    }
                }

                return null;
            }
        };

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing while playing or while the current wrapper is cross-fading out.
     */
    private void playNow() {
        // Check if current is not playing
        if (isPlaying()) {
            return;
        }

        // Check if player can perform any action
        // Such as: starting fade in, stating fade out, prepare hidden player
        if (!canPerformAction()) {
            Log.e(TAG, "playNow: Can not play. Other action is in progress");
            return;
        }

        if (AppSettings.getInstance().isFadeEnabled()) {
            startWithFadeIn();
        } else {
            startPlayback();
        }
    }

    public boolean playIndex(boolean forcePlay, final int index) {
        // The flag is passed as playSong's first parameter, useCrossFade, with forcePlay and
        // isAutoNext both false.
        return playSong(forcePlay, index, false, false);
    }

    /**
     * Returns false when the index has no song, which also releases the player and clears the
     * selection, or when the song already playing is chosen again outside auto-next. Otherwise it
     * records the new index, id and a zero position, then either cross-fades or opens the song.
     */
    public boolean playSong(final boolean useCrossFade, final int index,
                            final boolean forcePlay, final boolean isAutoNext) {
        // Get song data
        currentSong = SongManager.getInstance().findSongByIndex(index);
        if (currentSong == null) {
            Log.e(TAG, "Current song is null");

            // Stop notification
            releasePlayerAndNotification();

            notifyBroadcast(1000);
            clearCurrentSong();

            return false;
        }

        // Keeps a second tap on the playing song from restarting it. Auto-next bypasses the check,
        // so with one song a forced next ((0 + 1) % 1 = 0) still restarts it.
        if (index == SongManager.getInstance().getCurrentSongIndex() && isPlaying() && !isAutoNext) {
            Log.e(TAG, "play ignored at " + index);
            return false;
        }

        SongManager.getInstance().setCurrentSongIndex(index);
        SongManager.getInstance().setCurrentSongId(currentSong.getId());

        // Update playing
        notifyBroadcast(1);

        saveSongPosition(0);

        // Use cross fading if possible
        if (useCrossFade
                && currentSong.isFlac()) {
            // Cross-fade needs a FLAC song and either forcePlay or a playing player with
            // cross-fade enabled in settings.
            if (forcePlay || (player.isPlaying() && AppSettings.getInstance().isCrossFadeEnabled())) {
                startCrossFadeNext();
                return true;
            }
        }

        // If fading not available. Just use default open feature
        // Start the new song immediately if old song is playing
        openCurrentSong(forcePlay || player.isPlaying());

        return true;
    }

    public boolean playNext(final boolean isForced) {
        Log.e(TAG, "playNext frmU " + isForced);
        if (SongManager.getInstance().getCount() < 1) {
            notifyBroadcast(1000);
            return false;
        }

        // A forced next ignores repeat mode; an automatic one follows it.
        int nextIndex = getNextSongIndex(true, isForced);

        if (nextIndex != -1) {
            if (isForced) {
                logTrackEvent("next_user", currentSong);
            } else {
                logTrackEvent("next_auto", currentSong);
            }

            // useCrossFade follows isForced, forcePlay is false and isAutoNext is true.
            playSong(isForced, nextIndex, false, true);

            return true;
        }

        Log.e(TAG, "playNext frmU " + isForced + ", PAUSED");
        notifyBroadcast(11);
        // Returning false after code 11 lets onCompletion move the notification to its paused
        // form.
        player.setState(4);

        return false;
    }

    /**
     * Logs only songs with a source; the track argument is used as the event name for the
     * application's logEvent.
     */
    public void logTrackEvent(String track, Song song) {
        if (song == null
                || !song.hasSource()) {
            return;
        }
        Bundle pars = new Bundle();
        pars.putString("track_title", song.getTitle());
        pars.putString("album", song.getAlbum());
        pars.putString("artist", song.getArtist());
        pars.putString("genre", song.getGenre());
        pars.putString("track_quality", song.getBitrateText());
        pars.putString("track_ext", song.getFileExtension());

        ((XPlayerApplication) getApplication()).logEvent(track, pars);
    }

    /**
     * Unlike playNext, nothing is logged for automatic moves and the player state is left alone on
     * -1. It goes through playIndex, so choosing the index that is already playing is ignored.
     */
    public boolean playPrevious(final boolean isForced) {
        if (SongManager.getInstance().getCount() < 1) {
            notifyBroadcast(1000);
            return false;
        }

        int previousIndex = getNextSongIndex(false, isForced);

        if (previousIndex != -1) {
            if (isForced) {
                logTrackEvent("prev_user", currentSong);
            }

            playIndex(isForced, previousIndex);

            return true;
        }

        notifyBroadcast(11);

        return false;
    }

    /**
     * Releases everything, then asks playSong for index 0 with cross-fade allowed, forced play and
     * auto-next.
     */
    public void restartPlayback() {
        releasePlayerAndNotification();
        playSong(true, 0, true, true);
    }

    public void clearPlayback() {
        releasePlayerAndNotification();
    }

    public void seekTo(int duration) {
        player.seekTo(duration);
    }

    /**
     * This setter and the effect setters below act on whichever wrapper is in player when called.
     */
    public void setEqualizerEnabled(boolean isEnable) {
        if (player != null) {
            player.setEqualizerEnabled(isEnable);
        }
    }

    public void setBassBoostEnabled(boolean isEnable) {
        if (player != null) {
            player.setBassBoostEnabled(isEnable);
        }
    }

    public void setPitchEnabled(boolean isEnable) {
        player.setPitchFromSettings(isEnable);
    }

    public void setBassStrength(int strength) {
        if (player != null) {
            player.setBassBoostStrength(strength);
        }
    }

    public void setSpeedEnabled(boolean isEnable) {
        player.setSpeedFromSettings(isEnable);
    }

    public void setEqualizerBandLevel(int band, int level) {
        if (player != null) {
            player.setEqualizerBandLevel(band, level);
        }
    }

    public void setPlaybackPitch(float pitch) {
        player.setPitch(pitch);
    }

    public void setPlaybackSpeed(float speed) {
        player.setSpeed(speed);
    }

    /**
     * Play, pause, play/pause, next and previous go through the 500 ms throttle; stop, state,
     * widget and settings requests do not.
     */
    private void handleCommand(int command) {
        Log.e(TAG, "handleCommand() called with: command = [" + command + "]");
        switch (command) {
            case REQUEST_PLAY: {
                if (!isCommandAllowed()) {
                    break;
                }

                play();
                break;
            }
            case REQUEST_PAUSE: {
                if (!isCommandAllowed()) {
                    break;
                }

                pause();
                break;
            }
            case REQUEST_PLAY_PAUSE: {
                if (!isCommandAllowed()) {
                    break;
                }

                if (!isPlaying()) {
                    play();
                } else {
                    pause();
                }
                break;
            }
            // Used to restore the notification without starting playback; while playing it does
            // nothing.
            case REQUEST_GET_STATE: {
                if (isPlaying()) {
                    break;
                }

                // When isPrepared() is true only the notification is refreshed. Otherwise the
                // current song is reopened without starting.
                if (!isPrepared()) {
                    prepareCurrentSong();
                } else {
                    switchForeground(true, false);
                }
                break;
            }
            case REQUEST_STOP: {
                stopPlayback();
                break;
            }
            case REQUEST_PLAY_NEXT: {
                if (!isCommandAllowed()) {
                    break;
                }

                playNext(true);
                break;
            }
            case REQUEST_PLAY_PREVIOUS: {
                if (!isCommandAllowed()) {
                    break;
                }

                playPrevious(true);
                break;
            }
            case REQUEST_UPDATE_WIDGET: {
                handleUpdateWidget();
                break;
            }
            case REQUEST_RELOAD_SETTINGS: {
                reloadSettings();
                break;
            }
        }
    }

    /**
     * A command is accepted only when more than 500 ms have passed since the last accepted one,
     * and rejected calls do not reset the clock. Example: accepted at 1000 ms, rejected at 1300
     * ms, accepted again at 1600 ms (600 > 500).
     */
    public boolean isCommandAllowed() {
        boolean allowed = System.currentTimeMillis() - lastCommandTime > 500;
        if (allowed) {
            lastCommandTime = System.currentTimeMillis();
        }
        return allowed;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Means the wrapper has a loaded source it can start or resume.
     */
    public boolean isPrepared() {
        return player != null && player.isPlayable();
    }

    public void play() {
        // If the player is not prepared, playing or paused, the current song is opened with
        // autostart, so playback begins once preparation completes.
        if (player.isPlayable()) {
            playNow();
            notifyBroadcast(10);
        } else {
            // With nothing playable, the current song is reopened with autostart after its
            // position is saved. Code 1000 is sent and the selection is cleared when there is no
            // current song.
            currentSong = SongManager.getInstance().getCurrentSong();
            if (currentSong != null) {
                SongManager.getInstance().setCurrentSongId(currentSong.getId());

                saveSongPosition(getCurrentPosition());
                notifyBroadcast(1);
                openCurrentSong(true);
            } else {
                notifyBroadcast(1000);
                clearCurrentSong();
            }
        }
    }

    public void pause() {
        // Pause if it is playing
        if (isPlaying()) {
            if (!canPerformAction()) {
                Log.e(TAG, "pause: Can not pause. Other action is in progress");
            } else if (AppSettings.getInstance().isFadeEnabled()) {
                pauseWithFadeOut();
            } else {
                pausePlayer(true);
            }
        }

        // The notification and media session are refreshed in their paused form after the pause,
        // and also when nothing is playing or the pause is refused.
        switchForeground(true, false);
    }

    /**
     * Skips the fade and the cross-fade check, so the headset receiver pauses at once.
     */
    public void pauseWithState(boolean notifiable) {
        pausePlayer(notifiable);

        switchForeground(true, false);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Play and pause are refused while the active wrapper is fading out during a cross-fade.
     */
    public boolean canPerformAction() {
        return !player.isCrossFadingOut();
    }

    /**
     * With setForeground true, the notification is built asynchronously and the callback always
     * calls startForeground first; for a paused state, stopForeground(false) then drops foreground
     * status but keeps the notification. A ForegroundServiceStartNotAllowedException, thrown on
     * Android 12 and later when starting from the background, is ignored; other exceptions go to
     * Crashlytics. The MediaSession is updated last, with the same artwork.
     */
    private void switchForeground(boolean setForeground, final boolean isPlaying) {
        Log.e(TAG, "switchForeground() called with: enable = [" + setForeground + "], playing = [" + isPlaying + "]");
        if (setForeground) {
            WidgetUpdater widgetUpdater = new WidgetUpdater();
            widgetUpdater.buildNotification(getApplicationContext(), isPlaying, new WidgetUpdater.WidgetUpdateListener() {
                @Override
                public void onNotificationReady(Notification notification, Bitmap bitmap) {
                    try {
                        startForeground(notificationId, notification);
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && (e instanceof ForegroundServiceStartNotAllowedException)) {
                            // App not in a valid state to start foreground service
                            // (e.g started from bg)
                        } else {
                            // Unknown crash
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    Log.e(TAG, "startForeground");
                    isForeground = true;

                    if (!isPlaying) {
                        stopForegroundService(false);
                    }

                    updateMediaSession(bitmap);
                }
            });
        } else {
            // The false branch tears down everything: notification, all of the app's
            // notifications, the session and audio focus.
            stopForegroundService(true);
            notificationManager.cancelAll();

            // Abandon Media button, make available for other app
            releaseMediaSession();
        }
    }

    /**
     * Removing the notification resets isFirstPrepare, so the next non-autostart prepare restores
     * and then clears the saved position again.
     */
    private void stopForegroundService(boolean removeNotification) {
        stopForeground(removeNotification);
        isForeground = false;

        if (removeNotification) {
            isFirstPrepare = true;
        }
    }

    private void handleUpdateWidget() {
        Log.e(TAG, "handleUpdateWidget() called");
        WidgetUpdater widgetUpdater = new WidgetUpdater();
        widgetUpdater.updateWidgets(getApplicationContext(), isPlaying(), true, null);
    }

    /**
     * Clears any sleep timer, pauses, then sends code 60.
     */
    private void reloadSettings() {
        AppSettings.getInstance().clearSleepTimer(getApplicationContext());
        pause();

        notifyBroadcast(60);
    }

    /**
     * cancelAll removes every notification posted through this manager, not only notificationId.
     * The released wrapper stays in player; callers such as onError and restartPlayback reopen or
     * replace it afterwards.
     */
    private void releasePlayerAndNotification() {
        if (player != null) {
            player.release();
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Deactivates before releasing and clears the field so updateMediaSession builds a new
     * session; audio focus is abandoned as well.
     */
    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
    }

    /**
     * Stores the position in SongManager and asks it to sync the now-playing cache, so playback
     * can resume at this point after a restart.
     */
    private void saveSongPosition(int position) {
        if (currentSong == null) {
            //  If there is no playing song
            // Just ignored
            return;
        }

        // for using next time
        SongManager.getInstance().setCurrentSongPosition(position);

        SongManager.getInstance().requestSyncNowPlayCache(getApplicationContext());
    }

    /**
     * LocalBroadcastManager delivers only to receivers inside this process; the integer code
     * travels in the ps_respond extra.
     */
    private void notifyBroadcast(int cmd) {
        Log.i(TAG, "notifyBroadcast() called with: cmd = [" + cmd + "]");

        Intent it = new Intent("com.jallevia.app.x.service.action.respond");
        it.putExtra("com.jallevia.app.x.intent.data.ps_respond", cmd);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
    }

    /**
     * Builds the session once, then on each call refreshes its metadata (album art only), its
     * state and its active flag. The state is playing or paused, with position unknown and speed
     * 0.
     */
    private void updateMediaSession(final Bitmap artwork) {
        // Create the MediaSession if it was not
        if (mediaSession == null) {
            mediaSession = new MediaSession(this, TAG);
            mediaSession.setCallback(new MediaSession.Callback() {
                                         @Override
                                         public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                                             Log.d(TAG, "onMediaButtonEvent() called with: intent = [" + mediaButtonIntent + "]");
                                             // The super call's default handling turns media key
                                             // events into the transport callbacks below.
                                             if ("android.intent.action.MEDIA_BUTTON".equals(mediaButtonIntent.getAction())) {
                                                 KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                                                 Log.d(TAG, "onMediaButtonEvent() keyevent: " + event.getKeyCode());

                                                 switch (event.getKeyCode()) {
                                                     case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                                                 }
                                             }
                                             return super.onMediaButtonEvent(mediaButtonIntent);
                                         }

                                         @Override
                                         public void onPause() {
                                             pause();
                                         }

                                         @Override
                                         public void onPlay() {
                                             play();
                                         }

                                         @Override
                                         public void onSkipToNext() {
                                             playNext(true);
                                         }

                                         @Override
                                         public void onSkipToPrevious() {
                                             playPrevious(true);
                                         }

                                         @Override
                                         public void onStop() {
                                             stopPlayback();
                                         }
                                     }
            );
        }

        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        final MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
        metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
        mediaSession.setMetadata(metaDataBuilder.build());

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setActions(
                PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_PLAY_PAUSE
        );

        stateBuilder.setState(
                player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0
        );

        mediaSession.setPlaybackState(stateBuilder.build());

        mediaSession.setActive(true);

        // Focus requests happen only here; releaseMediaSession is where focus is abandoned.
        if (audioFocusHelper != null && player.isPlaying()) {
            // Focus is asked for only while playing, never on a pause or focus-loss update.
            audioFocusHelper.requestFocus();
        }
    }

    @Override
    public void onFocusGain() {
        Log.d("mmm", "onGainedAudioFocus() called");
        if (player != null) {
            player.onGainedAudioFocus();
        }
    }

    /**
     * Compares the playing state before and after the wrapper handles the loss. Only a real change
     * rebuilds the notification, plus code 11 when it paused, so ducking that keeps playback going
     * changes nothing here.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        Log.d("mmm", "onLostAudioFocus() called with: canDuck = [" + canDuck + "]");
        if (player != null) {
            boolean isPlaying = player.isPlaying();
            player.onLostAudioFocus(canDuck);

            if (isPlaying != player.isPlaying()) {
                switchForeground(true, player.isPlaying());
                if (!player.isPlaying()) {
                    notifyBroadcast(11);
                }
            }
        }
    }

    private void registerHeadsetReceiver() {
        IntentFilter headSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headSetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once; onReceive skips that one and acts only on later changes.
        registerReceiver(headsetReceiver, headSetFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterHeadsetReceiver() {
        try {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    public int getCurrentSongIndex() {
        return SongManager.getInstance().getCurrentSongIndex();
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    private void loadSettings() {
        // The database is initialised on the calling thread before the background task uses
        // SongManager.
        DatabaseManager.init(getApplicationContext());
        Log.e(TAG, "loadSetting. Reload data from service");

        AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // hasSong is checked again on the background thread, and songs load only if still
                // missing.
                boolean hasSong = SongManager.getInstance().hasSong();
                Log.e(TAG, "loadSetting from service. has song: " + hasSong);

                if (!hasSong) {
                    SongManager.getInstance().loadSongs(getApplicationContext());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the player restore and the pending
                // command run there, in that order, after songs have loaded.
                restorePlayer();
                if (pendingCommand != -1) {
                    handleCommand(pendingCommand);

                    pendingCommand = -1;
                }
            }
        };

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the stored volume and reloads the now-playing cache if missing, then takes the
     * current song from SongManager. It does not prepare any source.
     */
    private void restorePlayer() {
        Log.e(TAG, "restorePlayer");
        // RESTORE VOLUME OF PLAYER
        player.setVolume(AppSettings.getInstance().getVolume());

        // Load the last playing data
        if (SongManager.getInstance().getNowPlayingCache() == null) {
            SongManager.getInstance().readNowPlayingCache(getApplicationContext());
        }

        currentSong = SongManager.getInstance().getCurrentSong();
    }

    /**
     * Index and id -1 mark that no song is selected; with index -1 the next looping step in
     * getNextIndex yields 0.
     */
    private void clearCurrentSong() {
        SongManager.getInstance().setCurrentSongIndex(-1);
        SongManager.getInstance().setCurrentSongId(-1);
        saveSongPosition(0);
    }
}
