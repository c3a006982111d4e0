/*
 * Drives one Android MediaPlayer through an integer state field: prepareAsync sets 1, onPrepared
 * sets 2, start sets 3, pauseNormal sets 4 and release sets 10. Many calls check this field before
 * they touch the player. Each start rebuilds the equalizer, asks for audio focus and reapplies the
 * saved speed and pitch from AppSettings. Focus callbacks pause playback or lower the volume.
 * ValueAnimator fades change the player volume without storing it, so the stored volume can be put
 * back afterwards.
 */
package media.player;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import app.settings.AppSettings;
import app.settings.SpeedSettings;
import effects.Equalizer;

import java.io.IOException;

/**
 * Registers itself as the player's prepared listener in createPlayer and setPlayer, so onPrepared
 * is the only path to state 2.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "MyMediaPlayer";

    /**
     * Null until setPlayer runs. prepareAsync builds a new player only when state is 10.
     */
    private MediaPlayer player;
    /**
     * The stored volume that fades return to. setVolume updates it; setVolumeInternal and the
     * animators leave it unchanged.
     */
    private float volume;
    private Equalizer equalizer;
    /**
     * Guards crossFadeIn against overlapping runs. It is cleared when the ramp ends or is stopped
     * by a fade-out.
     */
    private boolean crossFading;
    /**
     * Guards crossFadeOut against overlapping runs. crossFadeIn also checks it on every frame and
     * stops its ramp when it is set.
     */
    private boolean fadingOut;
    private boolean fadingIn;
    private boolean nextSet;
    /**
     * Set to true whenever createPlayer builds a player and cleared by setWakeMode, so callers can
     * tell that the fresh player has no wake mode yet.
     */
    private boolean wakeModeNeeded;
    /**
     * Stored by prepareAsync only for the caller to read through isAutoStart. onPrepared does not
     * start playback itself.
     */
    private boolean autoStart;

    private boolean paused;
    private String dataSource;

    /**
     * Uses 0 idle, 1 preparing, 2 prepared, 3 started, 4 paused and 10 released, as written by the
     * methods below. setState can write any value.
     */
    private int state = 0; // idle
    /**
     * An opaque tag stored by prepareAsync and returned by getPrepareType.
     */
    private int prepareType = 0;

    private PreparedCallback preparedListener;
    private AudioFocusHelper focusHelper;
    /**
     * Starts without focus, so the first start always asks the helper for focus.
     */
    private FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Set to AudioFocus after a no-duck focus loss, Normal after pauseNormal and None on start.
     */
    private PauseReason pauseReason = PauseReason.None;

    //region Audio Focus
    //=== Audio Focus Handler ===

    enum FocusState {NoFocusNoDuck, NoFocusCanDuck, Focused}

    enum PauseReason {None, Normal, AudioFocus}

    public void setFocusHelper(AudioFocusHelper focusHelper) {
        this.focusHelper = focusHelper;
    }

    /**
     * Asks the helper only when not already focused. With no helper, or when the request is
     * refused, focusState is left as it was and start still plays.
     */
    public void tryToGetAudioFocus() {
        if (focusState == FocusState.Focused) {
            Log.e("mmm", "tryToGetAudioFocus ignored. Already focused");
            return;
        }
        if (focusHelper != null && focusHelper.requestFocus()) {
            Log.e("mmm", "tryToGetAudioFocus success");
            focusState = FocusState.Focused;
        }else{
            Log.e("mmm", "tryToGetAudioFocus failed");
        }
    }

    public void onGainedAudioFocus() {
        Log.e("mmm", "onGainedAudioFocus");
        focusState = FocusState.Focused;

        // Puts the stored volume back, which undoes an earlier duck to 0.1.
        updateVolumeForFocus();
    }

    public void onLostAudioFocus(boolean canDuck) {
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        Log.e("mmm", "onLostAudioFocus: " + focusState);

        updateVolumeForFocus();
    }

    /**
     * With no focus and no ducking, a started player is paused. With ducking, a started player
     * drops to 0.1 on both channels. When focused, the stored volume is set again. Example: volume
     * 0.8 becomes 0.1 on a duck event and returns to 0.8 on the next gain.
     */
    private void updateVolumeForFocus() {
        if (focusState == FocusState.NoFocusNoDuck) {
            if (isPlaying()) {
                pauseNormal();
            }
            // Must come after pauseNormal, which sets the reason to Normal, so that AudioFocus is
            // the reason left recorded.
            pauseReason = PauseReason.AudioFocus;
            return;
        }
        if (focusState == FocusState.NoFocusCanDuck) {
            if (isPlaying()) {
                player.setVolume(0.1f, 0.1f);
            }
        } else if (player != null) {
            // A released player has none to set.
            player.setVolume(volume, volume);
        }
    }

    //endregion


    private void createPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        wakeModeNeeded = true;
    }

    /**
     * Does not check state first. An IllegalStateException from pause is swallowed, and state
     * still becomes 4.
     */
    public void pauseNormal() {
        Log.e(TAG, "pauseNormal");
        paused = false;

        try {
            player.pause();
        } catch (IllegalStateException ignored) {
        }
        state = 4;
        pauseReason = PauseReason.Normal;
    }

    /**
     * Lowers the player volume from the stored volume to 0 on a decelerating curve, then pauses.
     * It then puts the stored volume back on the player, so the next start plays at full level. If
     * the volume is already 0 or below, it pauses at once. Example: volume 0.6 over 500 ms ramps
     * toward 0, and the frame that reaches 0 pauses the player and sets it back to 0.6.
     */
    public void pauseWithFadeOut(long durationMs, final CompletionListener completionListener) {
        Log.e(TAG, "pauseWithFadeOut");
        paused = true;
        final float target = 0;
        if(volume<= target){
            Log.e(TAG, "pauseWithFadeOut pause immediately");
            pauseNormal();
            setVolume(volume);
            if(completionListener!=null) {
                completionListener.onComplete();
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(volume, target);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setVolumeInternal(value);

                // The final frame delivers the end value, so this branch runs when the fade
                // reaches 0. cancel then stops any further frames.
                if (value <= target) {
                    Log.e(TAG, "pauseWithFadeOut done");
                    pauseNormal();
                    setVolumeInternal(volume);
                    if(completionListener!=null) {
                        completionListener.onComplete();
                    }
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        });
        animator.start();
    }

    /**
     * Starts playback at volume 0 and ramps up to target, then sets the stored volume again, so
     * target is only the ramp's peak. A target of 0 or less starts playback at once at the stored
     * volume.
     */
    public void playWithFadeIn(final float target, long durationMs, final CompletionListener completionListener) {
        Log.e(TAG, "playWithFadingIn");

        fadingIn = true;
        if(target<=0){
            Log.e(TAG, "playWithFadingIn play immediately");
            setVolume(volume);
            start();
            return;
        }
        setVolumeInternal(0);
        start();
        final ValueAnimator animator = ValueAnimator.ofFloat(0, target);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setVolumeInternal(value);

                if (value >= target) {
                    Log.e(TAG, "playWithFadingIn done");
                    fadingIn = false;
                    setVolumeInternal(volume); // restore the stored volume
                    if(completionListener!=null) {
                        completionListener.onComplete();
                    }
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        });
        animator.start();
    }

    /**
     * Resets the player and begins asynchronous preparation of url. It returns 1 when preparation
     * begins, -1 when setDataSource throws IOException, and -10 for a null url, which leaves the
     * player reset in state 0. A released wrapper first gets a new player.
     */
    @TargetApi(23)
    public int prepareAsync(String url, boolean autoStart, int prepareType) {

        if (state == 10) {
            Log.e(TAG, "prepareAsync: ??? player get released");
            createPlayer();
        }

        // reset returns the player to idle, so setDataSource is allowed even mid-playback. state
        // and nextSet are cleared to match.
        player.reset();
        state = 0;
        nextSet = false;

        if (url != null) {
            try {
                this.dataSource = url;
                player.setDataSource(url);
                player.prepareAsync();

                // The prepare type and auto-start flag are stored only once the data source and
                // prepare call have gone through without an exception.
                state = 1;
                this.prepareType = prepareType;
                Log.e(TAG, "prepareAsync: prepare type " + prepareType);
                this.autoStart = autoStart;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            return 1;
        }

        return -10;
    }

    /**
     * Stops the player if started, then resets and releases it, drops the reference and releases
     * the equalizer. State becomes 10 even if a player call throws IllegalStateException, which
     * also skips the rest of the try. After that, setVolume, setVolumeInternal and crossFadeOut
     * skip the player.
     */
    public void release() {
        if (player != null) {
            Log.e(TAG, "release: " + player);
            try {
                if (isPlaying()) {
                    player.stop();
                }
                player.reset();
                player.release();
                player = null;
                if (equalizer != null) {
                    equalizer.release();
                }
            } catch (IllegalStateException ignored) {

            }

            state = 10;
        }
    }

    public void resetPitch(boolean force){
        applyPitch(1, force);
    }

    public void resetSpeed(boolean force){
        applySpeed(1, force);
    }

    /**
     * Seeks only when prepared, started or paused. Other calls are dropped silently.
     */
    public void seekTo(int pos) {
        if (state == 2 || state == 4 || state == 3) {
            player.seekTo(pos);
        }
    }

    public void setEqualizerEnabled(boolean enabled) {
        if (equalizer != null) {
            equalizer.setEnabled(enabled);
        }
    }

    public void setBassBoostEnabled(boolean enabled) {
        if (equalizer != null) {
            equalizer.setBassBoostEnabled(enabled);
        }
    }


    /**
     * Adopts an existing player and registers for its prepared event. State is left unchanged, so
     * start and the accessors still follow the previous state value.
     */
    public void setPlayer(MediaPlayer player, float vol) {
        this.player = player;
        player.setOnPreparedListener(this);
        volume = vol;
    }

    /**
     * Chains the other wrapper's player to play right after this one ends, but only if that
     * wrapper is prepared, started or paused. nextSet records the chain and is cleared by
     * prepareAsync.
     */
    public void setNextPlayer(MediaPlayerWrapper to) {
        Log.e(TAG, "setNextMediaPlayer: " + to);
        if (to != null && to.isPlayable()) {
            Log.e(TAG, "setNextMediaPlayer: " + to + " DONE");
            player.setNextMediaPlayer(to.getPlayer());
            nextSet = true;
        }
    }

    public void setPreparedCallback(PreparedCallback listener) {
        this.preparedListener = listener;
    }

    public void setPitch(float pitch){
        applyPitch(pitch, false);
    }

    /**
     * Needs API 23 or later for PlaybackParams. Clamps the pitch to 0.1..3, so 5 becomes 3 and
     * 0.05 becomes 0.1, and applies it only in state 3.
     */
    public void applyPitch(float val, boolean force){
        if (android.os.Build.VERSION.SDK_INT < 23) return;
        if(val < 0.1f){
            val = 0.1f;
        }else if(val>3f){
            val = 3f;
        }
        if (!isPlayable()) return;
        try {
            // Applied only while started; in other states the value is dropped. Fresh params
            // change only the value set on them, and getPlaybackParams may give none.
            if (state == 3) {
                player.setPlaybackParams(new PlaybackParams().setPitch(val));
            }
        } catch (IllegalStateException ignored) {

        }
    }

    public void setPitchFromSettings(boolean settingsEnabled){
        applyAudioOrResetPitch(settingsEnabled, false);
    }

    /**
     * When enabled, this goes through applyAudioSettings, which sets both speed and pitch from the
     * saved settings, not pitch alone.
     */
    public void applyAudioOrResetPitch(boolean settingsEnabled, boolean forceEffect){
        if (settingsEnabled) {
            applyAudioSettings(forceEffect);
        } else {
            resetPitch(forceEffect);
        }
    }

    public void setSpeed(float val){
        applySpeed(val, false);
    }

    /**
     * Same API check, clamping and started-only rule as applyPitch. For example, 0 becomes 0.1.
     */
    public void applySpeed(float val, boolean force){
        if (android.os.Build.VERSION.SDK_INT < 23) return;
        if(val < 0.1f){
            val = 0.1f;
        }else if(val>3){
            val = 3f;
        }
        if (!isPlayable()) return;
        try {
            if (state == 3) {
                player.setPlaybackParams(new PlaybackParams().setSpeed(val));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setSpeedFromSettings(boolean settingsEnabled) {
        applySpeedOrReset(settingsEnabled, false);
    }

    /**
     * As in applyAudioOrResetPitch, an enabled setting reapplies both speed and pitch.
     */
    public void applySpeedOrReset(boolean settingsEnabled, boolean forceEffect){
        if (settingsEnabled) {
            applyAudioSettings(forceEffect);
        } else {
            resetSpeed(forceEffect);
        }
    }

    /**
     * Writes state without any check, which changes what start, seekTo and the accessors allow.
     */
    public void setState(int val){
        state = val;
    }

    /**
     * Stores the volume and applies it unless released. Fades and focus regain return to this
     * stored value.
     */
    public void setVolume(float vol) {
        volume = vol;
        if(state != 10)
            player.setVolume(vol, vol);
    }

    /**
     * With no player yet, the flag stays set so the call can be made again later.
     */
    public void setWakeMode(Context context) {
        if(player!=null) {
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            wakeModeNeeded = false;
        }
    }

    /**
     * Works only from prepared (2) or paused (4). Otherwise it returns false without touching the
     * player, including when already started.
     */
    public boolean start() {
        // check it can be played
        if (state == 2 || state == 4) {
            Log.e(TAG, "start: from state " + state + " with volume " + volume);
            // Each start releases any earlier equalizer and binds a new one to the current audio
            // session.
            initEqualizer();
            tryToGetAudioFocus();
            pauseReason = PauseReason.None;
            player.start();
            state = 3;
            // The saved speed and pitch are applied once started, on a new song and on resume.
            applyAudioSettings(true);
            return true;
        }
        return false;
    }

    /**
     * Values are cast to short, so numbers outside that range wrap, e.g. 40000 becomes -25536.
     * setEqualizerBandLevel casts its band and level the same way.
     */
    public void setBassBoostStrength(int strength) {
        if (equalizer != null) {
            equalizer.setBassBoostStrength((short) strength);
        }
    }

    public void setEqualizerBandLevel(int band, int level) {
        if (equalizer != null) {
            equalizer.setBandLevel((short) band, (short) level);
        }
    }

    // sets the player volume without storing it
    public void setVolumeInternal(float vol) {
        // Skipped once released, because release sets the player reference to null.
        if(state != 10){
            player.setVolume(vol, vol);
        }
    }

    /**
     * Binds the equalizer to this player's audio session id, so its effects apply only to this
     * player's output.
     */
    public void initEqualizer() {
        if (equalizer != null) {
            equalizer.release();
        }
        if (player != null) {
            equalizer = new Equalizer(player.getAudioSessionId());
        }
    }

    public void resetAudioSettings(){
        applyAudioSettings(false);
    }

    /**
     * Reads the shared speed settings. Null settings leave the player as it is. A disabled feature
     * is reset to 1, so turning a setting off undoes the earlier change at the next start.
     */
    public void applyAudioSettings(boolean force){
        SpeedSettings settings = AppSettings.getInstance().getSpeedSettings();
        if(settings==null){
            return;
        }
        if(settings.isSpeedEnabled()){
            applySpeed(settings.getSpeed(),force);
        }else{
            resetSpeed(force);
        }
        if(settings.isPitchEnabled()){
            applyPitch(settings.getPitch(),force);
        }else{
            resetPitch(force);
        }
    }

    //region Accessor

    public boolean isReady() {
        // Prepared or paused, the same states that start accepts.
        return state == 2 || state == 4;
    }

    /**
     * Starts playback silent and ramps the volume to target over durationMs. A second call during
     * a run is ignored. If this wrapper starts fading out mid-ramp, the ramp stops and the
     * completion listener is not called. At the natural end the volume is set to target, not to
     * the stored volume.
     */
    public void crossFadeIn(final float target, final float durationMs, final CompletionListener listener) {
        Log.e(TAG, "crossFadeIn started for " + player + " from 0 to " + target);
        if (crossFading) {
            Log.e(TAG, "crossFadeIn: ignored. In progress");
            return;
        }
        crossFading = true;
        setVolumeInternal(0);
        start();
        final ValueAnimator animator = ValueAnimator.ofFloat(0, target);
        animator.setDuration((long) durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "crossFadeIn ended for " + player + " with vol " + target + ". actual " + volume + ", main: " + MediaPlayerWrapper.this);
                setVolumeInternal(target);
                if (listener != null) {
                    listener.onComplete();
                }
                // Clearing the flag after the listener means a new crossFadeIn can begin only once
                // the listener has run.
                setCrossFading(MediaPlayerWrapper.this, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setVolumeInternal(value);
                // Removing the listeners before cancel keeps onAnimationEnd, with its target
                // volume and completion call, from running.
                if (isFadingOut(MediaPlayerWrapper.this)) {
                    Log.e(TAG, "crossFadeIn: in progress but get faded out " + player);
                    animator.removeAllListeners();
                    animator.cancel();
                    setCrossFading(MediaPlayerWrapper.this, false);
                }
            }
        });
        animator.start();
    }

    public boolean isCrossFadingOut() {
        return fadingOut;
    }

    /**
     * Ramps from the stored volume to 0 with a stronger deceleration factor of 2.5, then pauses,
     * releases the player and calls the listener. It is ignored when already released or already
     * fading out. Because the player ends up released, prepareAsync must run before this wrapper
     * can play again.
     */
    public void crossFadeOut(long durationMs, final CompletionListener completionListener) {
        if (state == 10) {
            Log.e(TAG, "crossFadeOut: ignored. released");
            return;
        }
        Log.e(TAG, "crossFadeOut started for " + player + " from " + volume + " to 0");
        if (fadingOut) {
            Log.e(TAG, "crossFadeOut: ignored. In progress");
            return;
        }
        fadingOut = true;
        final ValueAnimator animator = ValueAnimator.ofFloat(volume, 0);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator(2.5f));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "crossFadeOut ended for " + player + ", main: " + MediaPlayerWrapper.this);
                // Pausing first sets state to 4, so release sees the player as not started and
                // skips stop.
                pauseNormal();
                release();
                if (completionListener != null) {
                    completionListener.onComplete();
                }
                // Cleared last, so no new crossFadeOut can begin until release and the listener
                // have finished.
                setFadingOut(MediaPlayerWrapper.this, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setVolumeInternal(value);
            }
        });
        animator.start();
    }

    @Override
    @TargetApi(23)
    public void onPrepared(MediaPlayer mp) {
        // Speed and pitch reach the player only in state 3, where start runs applyAudioSettings
        // again. The callback gets both this wrapper and the raw player.
        state = 2;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            resetAudioSettings();
        }
        if (preparedListener != null) {
            preparedListener.onPlayerPrepared(this, mp);
        }
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Returns 0 unless the player is prepared, started or paused, rather than asking the player.
     */
    public int getCurrentPosition() {
        if (isPlayable()) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public int getPrepareType() {
        return prepareType;
    }

    public boolean isWakeModeNeeded() {
        return wakeModeNeeded;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isPlaying() {
        return state == 3;
    }

    public boolean isPlayable() {
        return state == 2 || state == 4 || state==3;
    }
    //endregion

    //region Static utils


    static boolean isFadingOut(MediaPlayerWrapper mediaPlayerWrapper) {
        return mediaPlayerWrapper.fadingOut;
    }

    static MediaPlayer playerOf(MediaPlayerWrapper mediaPlayerWrapper) {
        return mediaPlayerWrapper.player;
    }

    static float volumeOf(MediaPlayerWrapper mediaPlayerWrapper) {
        return mediaPlayerWrapper.volume;
    }

    static void setCrossFading(MediaPlayerWrapper mediaPlayerWrapper, boolean crossFading) {
        mediaPlayerWrapper.crossFading = crossFading;
    }

    static void setFadingOut(MediaPlayerWrapper mediaPlayerWrapper, boolean fadingOut) {
        mediaPlayerWrapper.fadingOut = fadingOut;
    }

    static void setFadingIn(MediaPlayerWrapper mediaPlayerWrapper, boolean fadingIn) {
        mediaPlayerWrapper.fadingIn = fadingIn;
    }

    //endregion

    //region Interfaces
    public interface PreparedCallback {
        /**
         * Fired from onPrepared after state becomes 2.
         */
        void onPlayerPrepared(MediaPlayerWrapper me, MediaPlayer player);
    }

    public interface CompletionListener {
        /**
         * Called after a fade finishes its work. pauseWithFadeOut calls it once the player is
         * paused and the stored volume is back.
         */
        void onComplete();
    }
    //endregion
}
