/*
 * Drives a circular cover image in the player body. It loads the current song's art, shows
 * playback progress on the circle and a progress bar, and scales and fades the circle while the
 * player minimizes or maximizes. nowPlayingLoaded limits cover loading to once per song, and only
 * onSongPrepared clears it. transitioning holds back progress updates during size animations until
 * onMaximized. The view fields are assigned in initViews and dereferenced by nearly every other
 * method.
 */
package app.x.cover;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.image.ImageLoader;
import app.settings.IndexState;
import app.theme.ThemeManager;
import app.util.CommonUtils;
import app.util.MathUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.CircleProgressImageView;
import com.jallevia.app.x.view.MainBackgroundImageView;

public class NowPlayingCoverFragment extends BasePlayerBodyFragment implements MainBackgroundImageView.OnNewImageSetListener {
    private ProgressBar songProgress;
    private CircleProgressImageView circleCover;
    private TextView timeText;
    private ImageButton playButton;
    private ProgressBar loadingProgress;

    /**
     * Set at the end of a startCover call that gets past its checks. While it is true, later
     * startCover calls from onSongPlayed, onMaximized or onLayoutReady return at once.
     */
    private boolean nowPlayingLoaded;
    /**
     * Set on each minimize or maximize frame and cleared in onMaximized. While it is true,
     * onSongPlaying leaves progress alone.
     */
    private boolean transitioning;
    private Handler handler = new Handler();
    /**
     * Kept apart from handler because removeCallbacksAndMessages(null) clears everything on a
     * handler. Cancelling the pending spinner must not drop the pending time fade-out, and the
     * reverse.
     */
    private Handler delayHandler = new Handler();

    @Override
    protected boolean useSolidBackground() {
        return false;
    }

    private void fadeOutTime() {
        if (timeText.getVisibility() == View.INVISIBLE) return;
        timeText.animate().alpha(0f)
                .setDuration(getResources().getInteger(R.integer.b))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        timeText.setVisibility(View.INVISIBLE);
                        // The listener stays on the view's animator for later animations. Clearing
                        // it stops showTime's fade-in from ending with the text hidden again.
                        timeText.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
    }

    @Override
    public void onMaximized() {
        super.onMaximized();
        transitioning = false;

        circleCover.refreshProgress();
        // Starts at cursor 0, and does nothing if the cover was already loaded for this song.
        startCover(getCurrentSong(), 0);
    }

    private void applyThemeForSong(Song song) {
        applyTheme(song, false);
    }

    /**
     * Does nothing without a theme or a style setting. A selected setting sends the accent color,
     * otherwise the background color. The host activity must be a PlayerActivity or the cast
     * throws.
     */
    private void applyTheme(Song song, boolean animate) {
        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) return;
        ModuleSetting setting = getModuleSetting();
        if (setting instanceof StyleModuleSetting) {
            ((PlayerActivity) getActivity())
                    .updateBackgroundColors(song,
                            ((StyleModuleSetting) setting).isSelected() ?
                                    theme.getAccentColor() : theme.getBackgroundColor(), animate);
        }

    }


    private void updateCover(boolean enabled) {
        loadCover(enabled, false);
    }

    /**
     * When enabled, requests the current song's art, using animation 1 or 0 and the placeholder.
     * When disabled, shows the placeholder directly and themes with a null song.
     */
    private void loadCover(boolean enabled, boolean animate) {
        if (enabled) {
            ImageLoader.getInstance().newRequest(circleCover)
                    .setSong(getCurrentSong())
                    .setAnimation(animate ? 1 : 0)
                    .setPlaceholder(R.drawable.K)
                    .load();
            applyTheme(getCurrentSong(), animate);
        } else {
            circleCover.setImageResource(R.drawable.K);
            applyTheme(null, animate);
        }
    }

    private void startCover(Song song, int cursor) {
        // Returning here leaves nowPlayingLoaded false, so a later call, such as the one in
        // onLayoutReady after layout, can still load the cover.
        if (song == null || mRootView == null || mRootView.getWidth() == 0 || mRootView.getHeight() == 0)
            return;
        if (nowPlayingLoaded) return;

        // Drops any image request still pending for the circle before the new one is made.
        ImageLoader.getInstance().cancelRequest(circleCover);

        int total = (int) song.getDuration();

        updateProgress(total, cursor);
        ModuleSetting setting = ThemeManager.getInstance().getThemeModule().getSetting();
        if (setting instanceof StyleModuleSetting) {
            // Shows the loading spinner only if 1750 ms pass before onNewImageSet gets a bitmap
            // and cancels it. isAdded guards against touching views after the fragment is
            // detached.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }, 1750);
            updateCover(((StyleModuleSetting) setting).isEnabled());
        }

        // Set even when the setting is not a style setting and no cover was loaded.
        nowPlayingLoaded = true;
    }

    private void updateProgress(int duration, int cursor) {
        // Keeps the max from ever being zero. A duration of 0 with cursor 0 gives max 1 and
        // progress 0.
        if (duration == 0) duration = 1;
        songProgress.setMax(duration);
        circleCover.setMax(duration);

        // do not update progress if the user is touching
        if (circleCover.isTouching()) return;
        songProgress.setProgress(cursor);
        circleCover.setProgress(cursor);
    }

    private void showTime(int position) {
        timeText.setText(CommonUtils.formatDuration(getContext(), position));
        // The text is always refreshed. The fade-in runs only when the text is not already
        // visible, so repeated calls during a drag do not restart it.
        if (timeText.getVisibility() == View.VISIBLE) {
            return;
        }
        timeText.setVisibility(View.VISIBLE);
        timeText.animate().alpha(1).setDuration(getResources().getInteger(R.integer.b)).start();
    }

    @Override
    public void onLocalArtChanged(Song song) {
        ModuleSetting setting = ThemeManager.getInstance().getThemeModule().getSetting();
        if (setting instanceof StyleModuleSetting) {
            loadCover(((StyleModuleSetting) setting).isEnabled(), true);
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme == null) return;

        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), timeText);

        ThemeManager.getInstance().tintIcons(playButton);
        ThemeManager.getInstance().tintPrimaryBackground(songProgress, loadingProgress);

        circleCover.setCircleColor(theme.getBackgroundColor());
    }

    @Override
    public void onNewImageSet(Bitmap bitmap, int[] colors, int mainColor) {
        if (bitmap != null) {
            // Only a non-null bitmap cancels the pending spinner and hides it. A null bitmap
            // leaves it scheduled.
            delayHandler.removeCallbacksAndMessages(null);
            loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onHandleQuickSettingCommand(int command) {
        ModuleSetting setting = ThemeManager.getInstance().getThemeModule().getSetting();
        if (!(setting instanceof StyleModuleSetting)) return false;

        switch (command) {
            case 1: {
                boolean enabled = ((StyleModuleSetting) setting).isEnabled();
                updateCover(enabled);
                return true;
            }
            case 10: {
                boolean enabled = ((StyleModuleSetting) setting).isEnabled();
                if (enabled) {
                    applyThemeForSong(getCurrentSong());
                } else {
                    applyThemeForSong(null);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public int getModuleId() {
        return 100;
    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);
        // Clearing the flag lets startCover load the new song at the prepared position.
        nowPlayingLoaded = false;
        startCover(song, position);

    }

    @Override
    public void onSongPlayed(int songIndex, Song song) {
        super.onSongPlayed(songIndex, song);
        // Does not clear the flag, so this only takes effect if no cover has been loaded yet.
        startCover(song, 0);
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onSongPlaying(Song song, long currentPosition) {
        super.onSongPlaying(song, currentPosition);

        if (transitioning) return;
        updateProgress((int) song.getDuration(), (int) currentPosition);

    }

    @Override
    public void onMinimizing(float progress) {
        super.onMinimizing(progress);
        circleCover.setScaleY(1 - progress);
        circleCover.setScaleX(1 - progress);
        // Alpha falls twice as fast as scale. At progress 0.25 the scale is 0.75 and alpha is 0.5;
        // alpha reaches 0 at 0.5.
        circleCover.setAlpha(1 - (2 * progress));
        transitioning = true;
    }

    @Override
    public void onMaximizing(float progress) {
        super.onMaximizing(progress);
        circleCover.setScaleY(progress);
        circleCover.setScaleX(progress);
        // Below 0.25 the alpha is not set, so it keeps the value left by onMinimizing. From there,
        // mapRange is given a 0.5 to 1 input span and a 0 to 1 output span.
        if (progress >= 0.25f)
            circleCover.setAlpha(MathUtils.mapRange(progress, 0.5f, 1f, 0, 1));
        transitioning = true;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        IndexState playNowCache = SongManager.getInstance().getNowPlayingCache();
        if (playNowCache != null) {
            startCover(getCurrentSong(), playNowCache.getPosition());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.y;
    }

    @Override
    protected void initViews() {
        circleCover = findViewById(R.id.n0);
        songProgress = findViewById(R.id.h1);
        timeText = findViewById(R.id.O1);
        playButton = findViewById(R.id.Q);
        loadingProgress = findViewById(R.id.g1);
    }

    @Override
    protected void setupViews() {
        circleCover.setOnNewImageSetListener(this);
        circleCover.setOnRotatedListener(new CircleProgressImageView.OnRotatedListener() {
            @Override
            public void onRotationFinished(double value, boolean byUser) {
                // Only user rotations seek. Clearing the handler first means each new seek
                // restarts the 2500 ms countdown to fading out the time.
                if (byUser) {
                    seekTo((int) value);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            fadeOutTime();
                        }
                    }, 2500);
                }
            }

            @Override
            public void onRotationChanged(double value, boolean byUser) {
                // During a user drag, the bar and time text follow the circle live. Changes not
                // made by the user are ignored here.
                if (byUser) {
                    songProgress.setProgress((int) value);
                    showTime((int) value);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The collapse is requested only when the host is a BasePlayerActivity. Otherwise
                // the click does nothing.
                if (getActivity() instanceof BasePlayerActivity) {
                    ((BasePlayerActivity) getActivity()).collapsePlayer(0);
                }
            }
        });
    }
}
