/*
 * Base for player fragments that carry a mini player bar. onCreateView inflates the subclass
 * layout, initViews finds the mini views and setupViews gives the play button its play and pause
 * states and a click listener. Player callbacks keep the mini title, artist and play or pause icon
 * in step with playback. Button presses call play() or pause() and put the icon back when the call
 * fails. Minimize and maximize events flip a ViewSwitcher between the normal and minimized
 * layouts.
 */
package com.jallevia.app.x.screen.main.fragment.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.theme.ThemeManager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.StateButton;

import fragment.PlayerFragment;

@Keep
public abstract class BasePlayerControlFragment extends BasePlayerFragment
        implements StateButton.OnStateChangedListener, PlayerFragment {
    public static final String TAG = BasePlayerControlFragment.class.getSimpleName();

    /**
     * The values are grouped by tens per control: play and pause are 1 and 2, library is 10,
     * repeat is 20 to 22, shuffle is 30 and 31, and favorite is 40 and 41; only play and pause are
     * registered on the mini button here.
     */
    public static final int STATE_FAVORITE = 40;
    public static final int STATE_LIBRARY = 10;

    public static final int STATE_NOT_FAVORITE = 41;

    public static final int STATE_PAUSE = 2;

    public static final int STATE_PLAY = 1;

    public static final int STATE_REPEAT_ALL = 22;

    public static final int STATE_REPEAT_NONE = 20;

    public static final int STATE_REPEAT_ONE = 21;

    public static final int STATE_SHUFFLE_OFF = 30;

    public static final int STATE_SHUFFLE_ON = 31;
    /**
     * Any of these views may be null when the layout lacks its id, so every use checks for null
     * first.
     */
    protected StateButton mIbPlayMini;
    protected View mViewMiniPlayerBg;
    private ImageView mIvTrackMini;
    private TextView mTvSongArtistMini;
    private TextView mTvSongTitleMini;
    /**
     * Child 0 holds the normal player UI and child 1 the minimized bar.
     */
    private ViewSwitcher mViewSwitcher;

    @Override
    protected abstract int getLayoutId();

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme == null) {
            return;
        }

        if (useSolidBackground()) {
            // mRootView is the view that onCreateView inflated.
            mRootView.setBackgroundColor(theme.getBackgroundColor());

            if (mViewMiniPlayerBg != null) {
                mViewMiniPlayerBg.setBackgroundColor(theme.getBackgroundColor());
            }
        }

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), mTvSongTitleMini);
        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), mTvSongArtistMini);
        ThemeManager.getInstance().tintIcons(mIvTrackMini, mIbPlayMini);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    public ModuleSetting getModuleSetting() {
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        return (module != null ? module.getSetting() : null);
    }

    /**
     * Each lookup returns null when the subclass layout has no such id.
     */
    protected void initBasicViews() {
        mViewSwitcher = findViewById(R.id.b3);
        if (mViewSwitcher != null) {
            mViewSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
            mViewSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);
        }

        mTvSongTitleMini = findViewById(R.id.G2);
        mTvSongArtistMini = findViewById(R.id.E1);
        mIvTrackMini = findViewById(R.id.p0);
        mViewMiniPlayerBg = findViewById(R.id.J0);
        mIbPlayMini = findViewById(R.id.n1);
    }

    @Override
    protected void initViews() {
        initBasicViews();
    }

    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // A layout id of zero or below means there is no view, so initViews and setupViews are
        // skipped and null is returned.
        if (getLayoutId() <= 0) {
            return null;
        }

        // Passing false leaves attaching the view to the fragment system while the container still
        // supplies layout params.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        // Setup runs after init because it works on the views that init found.
        setupViews();
        return mRootView;
    }

    public abstract int getModuleId();

    @Override
    public abstract boolean onHandleQuickSettingCommand(int commandId);

    @Override
    public void onPlayerEmpty() {
        super.onPlayerEmpty();
        // With no song, the mini bar shows a placeholder title, an empty artist and the pause
        // icon.
        setMiniInfo(null);
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onPlayerError() {
        super.onPlayerError();
        // Only the icon is reset here; the last title and artist stay shown.
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onPlayerReady(int songIndex, Song currentSong, int position) {
        super.onPlayerReady(songIndex, currentSong, position);
        setMiniInfo(currentSong);
    }

    @Override
    public void onSongPaused(Song song) {
        super.onSongPaused(song);
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onSongPlayed(int songIndex, Song song) {
        super.onSongPlayed(songIndex, song);
        updatePlayPauseUI(STATE_PLAY);
    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);
        // A prepared song has not started yet, so the icon stays on pause until onSongPlayed.
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onSongPreparing(int songIndex, Song song) {
        super.onSongPreparing(songIndex, song);
        setMiniInfo(song);
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        setMiniInfo(song);
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();
        showNormalPlayerUI();
    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();
        showMinimizedPlayerUI();
    }

    @Override
    public void onStateChanged(int state) {
        // The button reports the state the user switched to; if play() or pause() returns false,
        // the icon goes back to the opposite state to match playback, and any other state is
        // ignored.
        switch (state) {
            case STATE_PLAY:
                if (!play()) {
                    updatePlayPauseUI(STATE_PAUSE);
                }
                break;

            case STATE_PAUSE:
                if (!pause()) {
                    updatePlayPauseUI(STATE_PLAY);
                }
                break;

            default:
                break;
        }
    }

    public void setMiniInfo(Song song) {
        if (song != null) {
            if (mTvSongTitleMini != null) {
                mTvSongTitleMini.setText(song.getTitle());
            }

            if (mTvSongArtistMini != null) {
                mTvSongArtistMini.setText(song.getArtist());
            }

        } else {
            if (mTvSongTitleMini != null) {
                // The null case shows the string resource as the title and clears the artist text.
                mTvSongTitleMini.setText(getString(R.string.o));
            }

            if (mTvSongArtistMini != null) {
                mTvSongArtistMini.setText(null);
            }
        }
    }

    protected void setupBasicViews() {
        if (mIbPlayMini != null) {
            // Each state maps to a drawable, with the resource id stored as a string.
            mIbPlayMini.addState(STATE_PAUSE, String.valueOf(R.drawable.y));
            mIbPlayMini.addState(STATE_PLAY, String.valueOf(R.drawable.t));
            mIbPlayMini.setState(0, false);
            mIbPlayMini.setOnStateChangedListener(this);
        }

        if (mViewMiniPlayerBg != null) {
            mViewMiniPlayerBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click expands the player only when the host is PlayerActivity; in any
                    // other host it does nothing.
                    if (getActivity() instanceof PlayerActivity) {
                        ((PlayerActivity) getActivity()).expandPlayer();
                    }
                }
            });
        }
    }

    @Override
    protected void setupViews() {
       setupBasicViews();
    }

    protected void showMinimizedPlayerUI() {
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(1);
        }
    }

    protected void showNormalPlayerUI() {
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(0);
        }
    }

    protected void updatePlayPauseUI(int state) {
        if (mIbPlayMini != null) {
            // Changes only the mini button's shown state, and does nothing when the layout has no
            // play button.
            mIbPlayMini.setStateById(state, false, false);
        }
    }

    protected boolean useSolidBackground() {
        // A subclass returning false keeps its layout's own background instead of the theme
        // background color.
        return true;
    }
}
