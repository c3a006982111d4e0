/*
 * Builds the player's control panel: it looks up the layout's buttons, seek bar and labels, wires
 * user taps to playback requests such as playNext, seekTo, nextRepeatMode and requestMarkFavorite,
 * and mirrors player callbacks back into those views. Taps only send requests. The icons change
 * later, when callbacks such as onRepeatModeChanged or onSongFavoriteChanged reach the update
 * helpers. mIsSeeking is shared between the seek bar listener and updateDurationUI, so that
 * playback ticks pause while the user drags. The action button swaps between one refresh state on
 * maximizing and two favorite-icon states on minimizing. Its click listener and updatePlayPauseUI
 * both branch on that state count.
 */
package com.jallevia.app.x.screen.main.fragment.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import app.util.AppFacade;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.StateButton;

import app.settings.AppSettings;

import app.theme.ThemeManager;

@Keep
public class DefaultPlayerControlFragment extends BasePlayerControlFragment {

    public static final String TAG = "DefaultPlayerControlFragment";
    /**
     * Returned by getFragmentName as the label of this control module.
     */
    public static final String NAME = "Default Player Control";

    private ImageButton mIbNext;
    protected StateButton mIbPlay;
    private ImageButton mIbPrev;

    private StateButton mIbFavorite;
    private StateButton mIbRepeat;
    private StateButton mIbShuffle;

    private SeekBar mSeekDuration;

    private TextView mTvCurrentTime;
    protected TextView mTvTotalTime;
    private TextView mTvSongTitle;

    /**
     * Holds either one refresh state or two favorite-icon play states, depending on whether the
     * player last started maximizing or minimizing; getStateCount tells the two apart.
     */
    private StateButton mIbAction;
    private ImageButton mIbOpenQuickSetting;

    private TextSwitcher mTextSwitcherSongInfo;
    private ImageButton mIbVolume;

    /**
     * Set from touch start to touch end on the seek bar. While it is true, updateDurationUI leaves
     * the bar and the current-time label alone, so position updates cannot move the thumb under
     * the user's finger.
     */
    private boolean mIsSeeking;

    @Override
    protected int getLayoutId() {
        return R.layout.apx_fragment_player_default_control;
    }

    @Override
    protected void initBasicViews() {
        // After super runs, each view is looked up by id; an id missing from the layout leaves its
        // field null, and many setup and update methods check for that before use.
        super.initBasicViews();

        mTvCurrentTime = findViewById(R.id.tv_duration_current);
        mTvTotalTime = findViewById(R.id.tv_duration_total);
        mTvSongTitle = findViewById(R.id.text_view_long_text);
        mSeekDuration = findViewById(R.id.seek_bar_default_player_control);
        mIbFavorite = findViewById(R.id.ib_favorite);
        mIbNext = findViewById(R.id.ib_next);
        mIbPrev = findViewById(R.id.ib_prev);
        mIbPlay = findViewById(R.id.ib_play_pause);
        mIbRepeat = findViewById(R.id.ib_repeat);
        mIbShuffle = findViewById(R.id.ib_shuffle);
        mIbOpenQuickSetting = findViewById(R.id.ib_open_quick_setting);
        // The root layout goes into the inherited mViewMiniPlayerBg field rather than a field of
        // this class.
        mViewMiniPlayerBg = findViewById(R.id.layout_player_control_root);
    }

    protected void initExtraViews() {
        mTextSwitcherSongInfo = findViewById(R.id.text_switcher_flac);
        // The factory has to be in place before setText, because a TextSwitcher builds its child
        // views through it; each child comes from makeTextViewExtra.
        if (mTextSwitcherSongInfo != null) {
            mTextSwitcherSongInfo.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    return makeTextViewExtra();
                }
            });
        }

        if (mTextSwitcherSongInfo != null) {
            mTextSwitcherSongInfo.setText("FLAC");
        }

        mIbAction = findViewById(R.id.ib_action);
        mIbVolume = findViewById(R.id.ib_volume);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs after super.initViews; setupExtraViews later relies on the mIbAction and mIbVolume
        // fields found here.
        initExtraViews();
    }

    @Override
    public boolean onHandleQuickSettingCommand(int commandId) {
        // Declines every quick setting command by returning false.
        return false;
    }

    @Override
    public String getFragmentName() {
        return NAME;
    }

    @Override
    public int getModuleId() {
        return 1;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        // The base theming runs even for a null theme; only this class's extra text colors and
        // tints are skipped.
        if (theme == null) {
            return;
        }

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(),
                mTvCurrentTime, mTvSongTitle, mTvTotalTime);

        ThemeManager.getInstance().tintPrimaryBackground(mIbAction, mSeekDuration);
        ThemeManager.getInstance().tintIcons(mIbAction, mIbNext, mIbPlay, mIbPrev, mIbVolume,
                mIbOpenQuickSetting);
    }

    @Override
    public void onVolumeChanged(float oldVolume, float newVolume) {

    }

    /**
     * Returns false if the play or action button is missing or still animating, and next/previous
     * taps are then ignored. For example, a layout with no ib_action view leaves mIbAction null,
     * so next and previous never act.
     */
    protected boolean isUIReady() {
        if (mIbPlay == null) {
            return false;
        }

        if (mIbPlay.isAnim()) {
            return false;
        }

        if (mIbAction == null) {
            return false;
        }

        if (mIbAction.isAnim()) {
            return false;
        }

        return true;
    }

    private void setupButtonPlay() {
        if (mIbPlay == null) {
            return;
        }
        setupButtonPlayIcon(mIbPlay);
        mIbPlay.setState(0, false);
        mIbPlay.setOnStateChangedListener(this);
    }

    protected void setupButtonPlayIcon(StateButton stateButton) {
        if (stateButton == null) {
            return;
        }
        // The paused state shows the play icon and the playing state the pause icon, so the button
        // always offers the opposite of the current state.
        stateButton.addState(STATE_PAUSE, String.valueOf(R.drawable.slts_play));
        stateButton.addState(STATE_PLAY, String.valueOf(R.drawable.slts_pause));
    }

    private void setupActionButton() {
        if (mIbAction == null) {
            return;
        }
        // Id 10 is the only state added here. The click listener below therefore sees a count of
        // one and collapses the player, and updatePlayPauseUI leaves the button alone.
        mIbAction.addState(10, String.valueOf(R.drawable.slts_refresh));
        mIbAction.setOnStateChangedListener(this);
        mIbAction.setOnClickListener(new StateButton.OnStateClickListener() {
            @Override
            public boolean onStateClick(View view) {
                // Only in the single-state layout does a click collapse the player and count as
                // handled; with any other set of states it returns false.
                if (mIbAction.getStateCount() == 1) {
                    if (getActivity() instanceof BasePlayerActivity) {
                        ((BasePlayerActivity) getActivity()).collapsePlayer(0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void setupBasicViews() {
        super.setupBasicViews();
        setupButtonPlay();
        // Next and previous taps are dropped while isUIReady is false, for example during the play
        // button's animation.
        if (mIbNext != null) {
            mIbNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUIReady()) {
                        playNext();
                    }
                }
            });
        }
        if (mIbPrev != null) {
            mIbPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUIReady()) {
                        playPrevious();
                    }
                }
            });
        }

        setupSeekBar();

        setupRepeatAndShuffleAndFavorite();

        if (mTvSongTitle != null) {
            mTvSongTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModuleSetting moduleSetting = ThemeManager.getInstance().getThemeModule().getSetting();
                    // Title clicks act only for a DefaultModuleSetting. Mode 1 collapses the player,
                    // mode 0 requests song info, and any other mode does nothing.
                    if (!(moduleSetting instanceof DefaultModuleSetting)) {
                        return;
                    }

                    DefaultModuleSetting setting = (DefaultModuleSetting) moduleSetting;
                    switch (setting.getMode()) {
                        case 1: {
                            if (getActivity() instanceof BasePlayerActivity) {
                                ((BasePlayerActivity) getActivity()).collapsePlayer(0);
                            }
                        } break;
                        case 0: {
                            requestActionInfo(getCurrentSong());
                        } break;
                    }
                }
            });
        }

        if (mIbOpenQuickSetting != null) {
            mIbOpenQuickSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuickSetting();
                }
            });
        }
    }

    protected void setupExtraViews() {
        // Depends on mIbAction and mIbVolume having been found by initExtraViews.
        setupActionButton();
        mIbVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the system volume panel without changing the music volume
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
        });
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupExtraViews();
    }

    private void setupRepeatAndShuffleAndFavorite() {
        if (mIbRepeat != null) {
            mIbRepeat.addState(STATE_REPEAT_NONE, String.valueOf(R.drawable.slts_repeat_off));
            mIbRepeat.addState(STATE_REPEAT_ONE, String.valueOf(R.drawable.slts_repeat_once));
            mIbRepeat.addState(STATE_REPEAT_ALL, String.valueOf(R.drawable.slts_repeat_all));
            mIbRepeat.setOnClickListener(new StateButton.OnStateClickListener() {
                @Override
                public boolean onStateClick(View view) {
                    // The click only asks for the next repeat mode; the icon and tint change when
                    // onRepeatModeChanged calls updateRepeatUI.
                    nextRepeatMode();
                    return true;
                }
            });
        }

        if (mIbShuffle != null) {
            mIbShuffle.addState(STATE_SHUFFLE_OFF, String.valueOf(R.drawable.slts_shuffle_off));
            mIbShuffle.addState(STATE_SHUFFLE_ON, String.valueOf(R.drawable.slts_shuffle_on));
            mIbShuffle.setOnClickListener(new StateButton.OnStateClickListener() {
                @Override
                public boolean onStateClick(View view) {
                    // As with repeat, the icon follows later through onShuffleModeChanged and
                    // updateShuffleUI.
                    nextShuffleMode();
                    return true;
                }
            });
        }

        if (mIbFavorite != null) {
            mIbFavorite.addState(STATE_NOT_FAVORITE, String.valueOf(R.drawable.ic_favorite_outline_white_24dp));
            mIbFavorite.addState(STATE_FAVORITE, String.valueOf(R.drawable.ic_favorite_white_24dp));
            mIbFavorite.setOnClickListener(new StateButton.OnStateClickListener() {
                @Override
                public boolean onStateClick(View view) {
                    // Requests the opposite of the song's current favorite flag: a favorite song
                    // is unmarked and any other is marked.
                    Song currentSong = getCurrentSong();
                    if (currentSong != null) {
                        if (!currentSong.isFavorite()) {
                            // The ad is shown only when a song is being marked, not when it is
                            // unmarked; the cast expects the host to be an AppCompatActivity.
                            AppFacade.showAd((AppCompatActivity) getActivity());
                        }
                        // The icon is not switched here but in updateFavoriteUI, run from
                        // onSongFavoriteChanged. The handler returns true even when there is no
                        // current song.
                        requestMarkFavorite(currentSong, !currentSong.isFavorite());
                    }
                    return true;
                }
            });
        }
    }

    private void setupSeekBar() {
        if (mSeekDuration == null) {
            return;
        }

        mSeekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                // isUser is ignored, so this also runs when updateDurationUI sets the progress;
                // the label then gets the same text it was just given.
                onSeeking(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onStartSeeking();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player is sought once, on release, to the final progress. seekTo runs while
                // mIsSeeking is still true, and clearing the flag afterwards lets later position
                // updates drive the bar again.
                seekTo(seekBar.getProgress());
                onStopSeeking();
            }
        });
    }

    private void onSeeking(int progress) {
        if (mTvCurrentTime != null) {
            mTvCurrentTime.setText(CommonUtils.formatDuration(getContext(), progress));
        }
    }

    protected void onStartSeeking() {
        // The flag is set before the theme check, so position updates are held off even when no
        // theme is available; only the accent coloring of the label depends on the theme.
        mIsSeeking = true;

        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) {
            return;
        }

        if (mTvCurrentTime != null) {
            mTvCurrentTime.setTextColor(theme.getAccentColor());
        }
    }

    protected void onStopSeeking() {
        // The flag is cleared before the theme check as well, and the label goes back to the
        // primary text color.
        mIsSeeking = false;

        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) {
            return;
        }

        if (mTvCurrentTime != null) {
            mTvCurrentTime.setTextColor(theme.getPrimaryTextColor());
        }
    }

    @Override
    protected void updatePlayPauseUI(int playState) {
        super.updatePlayPauseUI(playState);

        if (mIbPlay != null) {
            mIbPlay.setStateById(playState, false, false);
        }

        // Only the two-state layout set by onStartMinimizing follows the play state; the single
        // refresh state left by maximizing keeps its icon.
        if (mIbAction != null && mIbAction.getStateCount() != 1) {
            mIbAction.setStateById(playState, false, false);
        }
    }

    private void updateDurationUI(long pos) {
        // Progress uses the same units as the max set from song.getDuration. For example, with a
        // max of 180000 a position of 90000 puts the thumb halfway. Both values are cast to int,
        // so a long beyond int range would be cut down.
        if (!mIsSeeking) {
            if (mSeekDuration != null) {
                mSeekDuration.setProgress((int) pos);
            }

            if (mTvCurrentTime != null) {
                mTvCurrentTime.setText(CommonUtils.formatDuration(getContext(), pos));
            }
        }
    }

    private void updateRepeatUI(int repeatMode) {
        if (mIbRepeat == null) {
            return;
        }

        final XTheme theme = ThemeManager.getInstance().getTheme();
        // Mode 0 shows repeat-off with the secondary tint, and modes 1 and 2 show repeat-one and
        // repeat-all with the primary tint. Any other value leaves the button unchanged.
        switch (repeatMode) {
            case 0: {
                mIbRepeat.setStateById(STATE_REPEAT_NONE, true, false);
                if (theme != null) {
                    mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
                }
            } break;
            case 1: {
                mIbRepeat.setStateById(STATE_REPEAT_ONE, true, false);
                if (theme != null) {
                    mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                }
            } break;
            case 2: {
                mIbRepeat.setStateById(STATE_REPEAT_ALL, true, false);
                if (theme != null) {
                    mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                }
            }
        }
    }

    private void updateShuffleUI(int shuffleMode) {
        if (mIbShuffle == null) {
            return;
        }

        final XTheme theme = ThemeManager.getInstance().getTheme();
        // Mode 0 selects the off icon with the secondary tint and 1 the on icon with the primary
        // tint. Other values change nothing.
        switch (shuffleMode) {
            case 0: {
                mIbShuffle.setStateById(STATE_SHUFFLE_OFF, true, false);
                if (theme != null) {
                    mIbShuffle.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
                }
            } break;
            case 1: {
                mIbShuffle.setStateById(STATE_SHUFFLE_ON, true, false);
                if (theme != null) {
                    mIbShuffle.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                }
            } break;
        }
    }

    private void updateFavoriteUI(boolean isFavorite) {
        if (mIbFavorite == null) {
            return;
        }

        final XTheme theme = ThemeManager.getInstance().getTheme();
        // Follows the same tint rule as repeat and shuffle: the primary icon color when active and
        // the secondary when inactive.
        if (isFavorite) {
            mIbFavorite.setStateById(STATE_FAVORITE, true, false);
            if (theme != null) {
                mIbFavorite.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
            }
        } else {
            mIbFavorite.setStateById(STATE_NOT_FAVORITE, true, false);
            if (theme != null) {
                mIbFavorite.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
            }
        }
    }

    private void updateUIWhenSongChanged(Song song, int pos) {
        // A song fills in the title, total time, seek max, position and favorite icon. With no
        // song, the title shows a prompt, the total shows the zero duration and the position is
        // reset, while the seek max and favorite icon keep their earlier values.
        if (song != null) {
            if (mTvSongTitle != null) {
                mTvSongTitle.setText(song.getTitle());
                mTvSongTitle.setSelected(true);
            }

            if (mTvTotalTime != null) {
                mTvTotalTime.setText(song.getDurationText(getContext()));
            }

            if (mSeekDuration != null) {
                mSeekDuration.setMax((int) song.getDuration());
            }

            updateDurationUI(pos);

            updateFavoriteUI(song.isFavorite());
        } else {
            mTvSongTitle.setText(getString(R.string.text_please_select_song));

            if (mTvTotalTime != null) {
                mTvTotalTime.setText(getString(R.string.text_zero_duration));
            }

            updateDurationUI(pos);
        }
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        // Only the title is refreshed when the song's data changes; the duration and favorite
        // state stay as they were set earlier.
        if (mTvSongTitle != null) {
            mTvSongTitle.setText(song.getTitle());
        }
    }

    @Override
    public void onSongPreparing(int songIndex, Song song) {
        super.onSongPreparing(songIndex, song);
        // Passes position 0, so the bar and the current-time label start at zero while the new
        // song is being prepared.
        updateUIWhenSongChanged(song, 0);
    }

    @Override
    public void onPlayerReady(int songIndex, Song song, int position) {
        super.onPlayerReady(songIndex, song, position);
        updateUIWhenSongChanged(song, position);

        // These stored AppSettings modes give the repeat and shuffle buttons their look before any
        // mode-change callback arrives.
        updateRepeatUI(AppSettings.getInstance().getRepeatMode());
        updateShuffleUI(AppSettings.getInstance().getShuffleMode());
    }

    /**
     * Callback when a song is prepared.
     */
    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);
        updateDurationUI(position);
    }

    @Override
    public void onSongStopped(Song song) {
        // A stop is shown the same way as a pause, and then the position goes back to 0.
        onSongPaused(song);
        updateDurationUI(0);
    }

    @Override
    public void onSongFavoriteChanged(Song song, boolean favorite) {
        super.onSongFavoriteChanged(song, favorite);
        updateFavoriteUI(favorite);
    }

    @Override
    public void onSongPlaying(Song song, long position) {
        // Each playback position update moves the bar and label unless the user is dragging the
        // thumb.
        updateDurationUI(position);
    }

    @Override
    public void onPlayerCompletion() {

    }

    @Override
    public void onPlayerEmpty() {
        super.onPlayerEmpty();
        // A null song takes the empty branch of updateUIWhenSongChanged, which shows the
        // select-a-song prompt.
        updateUIWhenSongChanged(null, 0);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        updateRepeatUI(repeatMode);
    }

    @Override
    public void onShuffleModeChanged(int shuffleMode) {
        updateShuffleUI(shuffleMode);
    }

    protected View makeTextViewExtra() {
        TextView textView = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        // This fixed color is kept only when no theme is available; otherwise the theme's
        // secondary text color replaces it below.
        textView.setTextColor(0x90FFFFFF);
        textView.setTextSize(12.5f);

        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme != null) {
            ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), textView);
        }
        return textView;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed (true) while the action button animates; otherwise false passes the
        // press on.
        if (mIbAction != null && mIbAction.isAnim()) {
            return true;
        }

        return false;
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();

        if (mIbAction != null) {
            // Returns the action button to the single refresh state, so its click collapses the
            // player again.
            mIbAction.clearAll();
            mIbAction.addState(10, String.valueOf(R.drawable.slts_refresh));
            mIbAction.setState(0, true, false);
        }
    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();

        if (mIbAction != null) {
            mIbAction.clearAll();
            // The order puts the current play state at index 0, which setState(0, ...) then shows.
            // For example, while playing, STATE_PLAY is added first and the filled favorite icon
            // appears; when paused, the outline icon appears. With two states, updatePlayPauseUI
            // keeps the button in step afterwards.
            if (isPlaying()) {
                mIbAction.addState(STATE_PLAY, String.valueOf(R.drawable.slts_favorite));
                mIbAction.addState(STATE_PAUSE, String.valueOf(R.drawable.slts_favorite_outline));
            } else {
                mIbAction.addState(STATE_PAUSE, String.valueOf(R.drawable.slts_favorite_outline));
                mIbAction.addState(STATE_PLAY, String.valueOf(R.drawable.slts_favorite));
            }
            mIbAction.setState(0, true, false);
        }
    }
}
