/*
 * A base class for player screens. It inflates getLayoutId and then runs initVars, initViews and
 * setupViews in that order. Playback commands go to a PlayerControllable supplied from outside;
 * when none is set they return false or do nothing. Library actions, favorites, ringtone,
 * equalizer and bass-boost requests go to the hosting BasePlayerActivity and are ignored under any
 * other host. Song, favorite, sort and now-playing notifications are forwarded recursively to
 * child BasePlayerFragments, and every PlayerListener callback has an empty default for subclasses
 * to override.
 */
package com.jallevia.app.x.base.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import action.ActionItem;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;

import java.util.List;

import app.util.AppFacade;
import app.util.CommonUtils;

@Keep
public abstract class BasePlayerFragment extends BaseFragment implements PlayerListener {
    public static final String TAG = "BasePlayerFragment";

    /**
     * Null until setPlayerControllableListener is called, which is why every playback method
     * checks it first.
     */
    private PlayerControllable mPlayerControllable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves attaching to the fragment manager. Assigning
        // mRootView here is what makes the inherited findViewById usable from initViews onward.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        // initVars runs before initViews so state is ready when views are looked up, and
        // setupViews runs last so it can use the views just found.
        initVars();
        initViews();
        setupViews();

        return mRootView;
    }

    protected abstract int getLayoutId();

    protected void initVars() {

    }

    protected abstract void initViews();

    protected abstract void setupViews();

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces any earlier controller; passing null detaches playback control, and the playback
     * methods then fall back to false or no-ops.
     */
    public void setPlayerControllableListener(PlayerControllable listener) {
        mPlayerControllable = listener;
    }

    public PlayerControllable getPlayerControllable() {
        return mPlayerControllable;
    }

    @Override
    public void onPlayerReady(int songIndex, Song song, int position) {

    }

    @Override
    public void onPlayerEmpty() {

    }

    @Override
    public void onPlayerError() {

    }

    @Override
    public void onSongPlayed(int songIndex, Song song) {

    }

    @Override
    public void onSongPlaying(Song song, long position) {

    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {

    }

    @Override
    public void onSongPreparing(int songIndex, Song song) {

    }

    @Override
    public void onSongPaused(Song song) {

    }

    @Override
    public void onSongStopped(Song song) {

    }

    @Override
    public void onPlayerCompletion() {

    }

    @Override
    public void onShuffleModeChanged(int newShuffleMode) {

    }

    @Override
    public void onRepeatModeChanged(int newRepeatMode) {

    }

    @Override
    public String getFragmentName() {
        return null;
    }

    /**
     * Returns null by default; subclasses that offer actions for a library item override this.
     */
    public List<ActionItem> buildActionItems(ILibraryItem libraryItem) {
        return null;
    }

    /**
     * Consulted by a parent's onSortChanged; returning false makes this fragment and its children
     * skip sort changes.
     */
    public boolean canSort() {
        return true;
    }

    public void onSongUpdated(Song updatedSong) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment) {
                    ((BasePlayerFragment) fragment).onSongUpdated(updatedSong);
                }
            }
        }
    }

    public void onSongFavoriteChanged(Song song, boolean favorite) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment) {
                    ((BasePlayerFragment) fragment).onSongFavoriteChanged(song, favorite);
                }
            }
        }
    }

    /**
     * Only children that are added and report canSort receive the change, and each one recurses
     * into its own children. The base version does nothing for the fragment itself.
     */
    public void onSortChanged(int sortByType) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment
                        && fragment.isAdded()
                        && ((BasePlayerFragment) fragment).canSort()) {
                    ((BasePlayerFragment) fragment).onSortChanged(sortByType);
                }
            }
        }
    }

    /**
     * Reports false when no controller is attached.
     */
    public boolean isPlaying() {
        return mPlayerControllable != null && mPlayerControllable.isPlaying();
    }

    /**
     * prepareForPlayback runs with the activity before the controller starts, and only when a
     * controller exists.
     */
    public boolean play() {
        if (mPlayerControllable != null) {
            AppFacade.prepareForPlayback(getActivity());
            return mPlayerControllable.play();
        }

        return false;
    }

    public boolean pause() {
        if (mPlayerControllable != null) {
            return mPlayerControllable.pause();
        }

        return false;
    }

    public void requestActionPlay(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).replaceNowPlaying(libraryItem);
        }
    }

    public void requestActionPlayNext(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).insertAsNext(libraryItem);
        }
    }

    public void requestActionEnqueue(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).addItemsToQueue(libraryItem);
        }
    }

    public void requestActionMergeToPlaylist(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).addToPlaylistReplacing(libraryItem);
        }
    }

    public void requestActionAddToPlaylist(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).addToPlaylist(libraryItem);
        }
    }

    public void requestActionGoToArtist(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).openArtist(libraryItem);
        }
    }

    public void requestActionInfo(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).showItemInfo(libraryItem);
        }
    }

    public void onActionItemClicked(int actionId, ActionItem actionItem) {

    }

    public void requestMarkFavorite(Song song, boolean favorite) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setFavoriteAsync(song, favorite);
        }
    }

    public void setSongAsRingtone(Song song) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).confirmSetRingtone(song);
        }
    }

    public void notifyLibraryItemSelected(ILibraryItem libraryItem) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).onLibraryItemSelected(libraryItem);
        }
    }

    public void openQuickSetting() {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).showQuickSettingsDialog();
        }
    }

    public void setVolume(float left, float right) {

    }

    public void onVolumeChanged(float left, float right) {

    }

    /**
     * Returns null when the host is not a BasePlayerActivity.
     */
    public Song getCurrentSong() {
        if (getActivity() instanceof BasePlayerActivity) {
            return ((BasePlayerActivity) getActivity()).getPlayingSong();
        }

        return null;
    }

    /**
     * Selects the item without starting it immediately, because startImmediately defaults to
     * false.
     */
    public boolean play(int position) {
        return play(position, false);
    }

    public boolean play(int position, boolean startImmediately) {
        if (mPlayerControllable != null) {
            return mPlayerControllable.playIndex(position, startImmediately);
        }

        return false;
    }

    /**
     * isAutoNext is passed on to the controller unchanged.
     */
    public boolean play(int position, boolean startImmediately, boolean isAutoNext) {
        if (mPlayerControllable != null) {
            return mPlayerControllable.playIndexWithOptions(position, startImmediately, isAutoNext);
        }

        return false;
    }

    /**
     * Resolves the song's queue index by id and passes it on unchecked. The song must not be null,
     * because getId is called on it.
     */
    public void play(Song song) {
        play(SongManager.getInstance().findSongIndexById(song.getId()));
    }

    public void playNext() {
        if (mPlayerControllable != null) {
            mPlayerControllable.playNext();
        }
    }

    public void playPrevious() {
        if (mPlayerControllable != null) {
            mPlayerControllable.playPrevious();
        }
    }

    public void nextShuffleMode() {
        if (mPlayerControllable != null) {
            mPlayerControllable.nextShuffleMode();
        }
    }

    public void nextRepeatMode() {
        if (mPlayerControllable != null) {
            mPlayerControllable.nextRepeatMode();
        }
    }

    public void seekTo(int position) {
        if (mPlayerControllable != null) {
            mPlayerControllable.seekTo(position);
        }
    }

    public void resetPlayer() {
        if (mPlayerControllable != null) {
            mPlayerControllable.resetPlayer();
        }
    }

    /**
     * An empty hook; unlike pause it never reaches the controller.
     */
    public void stop() {

    }

    /**
     * The broadcast stays inside the app through LocalBroadcastManager. Receivers must register
     * for this exact action string; the reset broadcast below uses a separate action.
     */
    public void broadcastNowPlayingChanged() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_changed"));
    }

    public void broadcastNowPlayingReset() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_reset"));
    }

    public void setEQEnable(boolean enable) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setEqualizerEnabled(enable);
        }
    }

    public void adjustEQ(int index, int level) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setEqualizerBandLevel(index, level);
        }
    }

    public void setBassBoostEnable(boolean enable) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setBassBoostEnabled(enable);
        }
    }

    public void adjustBassBoost(int level) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setBassBoostStrength(level);
        }
    }

    public void sendSong(Song song) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).shareSong(song);
        }
    }

    /**
     * Goes up to the activity; onNowPlayingChanged is the matching path down into child fragments.
     */
    public void notifyNowPlayingChanged() {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).notifyQueueChanged();
        }
    }

    protected void notifyNowPlayingReset() {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).notifyQueueReset();
        }
    }

    /**
     * The base version only forwards to child BasePlayerFragments. An override must call super to
     * keep nested fragments informed.
     */
    public void onNowPlayingChanged() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment) {
                    ((BasePlayerFragment) fragment).onNowPlayingChanged();
                }
            }
        }
    }

    public void onNowPlayingReset() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment) {
                    ((BasePlayerFragment) fragment).onNowPlayingReset();
                }
            }
        }
    }

    /**
     * Empty hooks for the minimize and maximize transition. The float is passed through as given,
     * so its range is set by the caller.
     */
    public void onMinimizing(float progress) {

    }

    public void onMaximizing(float progress) {

    }

    public void onStartMinimizing() {

    }

    public void onStartMaximizing() {

    }

    public void onMinimized() {

    }

    public void onMaximized() {
    }
}
