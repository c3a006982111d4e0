/*
 * Starts and binds the playback service for player screens, listens for local broadcasts from that
 * service and from the application, and passes each event to the attached fragments that implement
 * the matching listener interface. Binding is requested from onResume once a current song exists,
 * and it is released only in onDestroy, together with the receivers registered in onCreate.
 * Playback commands reach the service only while it is bound, and the boolean ones return false
 * otherwise. Queue edits and favorite changes share one background task slot, where each new
 * request cancels the previous task before its result is shown on the main thread.
 */
package com.jallevia.app.x.base.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppFacade;
import app.util.CommonUtils;
import app.util.PermissionFlow;
import app.db.DatabaseManager;
import app.db.SongDao;
import app.player.options.AddToPlaylistDialog;
import app.player.options.LibraryItemInfoFragment;
import app.player.options.QuickSettingsDialog;
import app.player.options.ThemeChooserDialog;
import app.player.options.PlaylistCreatedListener;
import app.player.options.SongInfoFragment;
import app.settings.AppSettings;
import app.songs.SongsPagerFragment;
import menu.ActionMenu;
import action.ActionItem;
import action.ActionItemClickListener;
import model.ContentCounts;
import fragment.PlayerFragment;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.service.PlayerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class BasePlayerActivity extends BaseActivity implements PlayerControllable,
        QuickSettingsDialog.SleepTimerListener {
    /**
     * Non-null exactly while connected; isPlayerServiceBound, and with it the command guards,
     * tests this field rather than serviceConnected.
     */
    private PlayerService playerService;
    protected ActionMenu actionMenu;
    /**
     * Set by the connection callbacks; only bindPlayerService reads it, to skip bindService when a
     * connection already exists.
     */
    private boolean serviceConnected;
    /**
     * True from the bind request until unbindPlayerService runs; it keeps onResume from binding
     * again and tells unbindPlayerService there is something to unbind.
     */
    private boolean bindRequested;
    /**
     * Package-private so RingtoneConfirmListener can check and request WRITE_SETTINGS before
     * Android M.
     */
    PermissionFlow permissionHelper;
    private QuickSettingsDialog quickSettingDialog;
    /**
     * Kept so showItemInfo can refuse to open a second song dialog while the first is still added.
     */
    private SongInfoFragment songInfoDialog;
    /**
     * The single slot shared by the queue and favorite tasks; starting any of them cancels
     * whatever task is still held here.
     */
    protected AsyncTask<Void, Void, Object> backgroundTask;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Log.e("BasePlayerActivity", "onServiceConnected");

            // The cast only works for the local binder that PlayerService returns in this process.
            playerService = ((PlayerService.LocalBinder) serviceBinder).getService();
            serviceConnected = true;
            // Fragments first get the current song, index and position, and then the playing or
            // prepared state is replayed, so a screen that binds after playback started catches up
            // without waiting for the next broadcast.
            dispatchPlayerReady();

            // isPlaying is checked first, so a song that is playing gets only the played event,
            // which also starts the progress loop.
            if (playerService.isPlaying()) {
                onSongPlayedAction();
            } else if (playerService.isPrepared()) {
                onSongPreparedAction();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            playerService = null;
            // Without a service the progress loop would end on its next tick anyway; clearing the
            // handler here ends it at once.
            stopProgressUpdates();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so fragments keep getting queue and
        // song updates while the screen is stopped; service responses are still dropped until
        // binding succeeds.
        registerReceivers();
        // WRITE_SETTINGS is needed to change the default ringtone; RingtoneConfirmListener uses
        // this helper on versions before M.
        permissionHelper = new PermissionFlow(this, new String[]{Manifest.permission.WRITE_SETTINGS});
    }

    private void registerReceivers() {
        // All three are local broadcasts, so only senders inside this process reach these
        // receivers.
        IntentFilter respondFilter = new IntentFilter("com.jallevia.app.x.service.action.respond");
        LocalBroadcastManager.getInstance(this).registerReceiver(playerResponseReceiver, respondFilter);

        // One receiver handles both queue actions and tells them apart by the action name.
        IntentFilter queueReceiverFilter = new IntentFilter("com.jallevia.app.x.intent.action.np_changed");
        queueReceiverFilter.addAction("com.jallevia.app.x.intent.action.np_reset");
        LocalBroadcastManager.getInstance(this).registerReceiver(nowPlayingReceiver, queueReceiverFilter);

        IntentFilter updateSongFilter = new IntentFilter("com.jallevia.app.x.intent.action.song_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(songUpdatedReceiver, updateSongFilter);
    }

    private BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The application sends these from notifyQueueChanged/Reset; the screens' fragments
            // are told here, without notifying the application again.
            if ("com.jallevia.app.x.intent.action.np_changed".equalsIgnoreCase(intent.getAction())) {
                notifyNowPlayingChanged();
            }

            if ("com.jallevia.app.x.intent.action.np_reset".equalsIgnoreCase(intent.getAction())) {
                notifyNowPlayingReset();
            }
        }
    };

    private BroadcastReceiver songUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jallevia.app.x.intent.action.song_updated".equalsIgnoreCase(intent.getAction())) {
                // A missing extra yields null, which notifySongUpdated ignores.
                Song song = intent.getParcelableExtra("com.jallevia.app.x.intent.data.song");
                notifySongUpdated(song);
            }
        }
    };

    /**
     * Goes through the application, which broadcasts np_changed back, so this screen and any other
     * one still registered refresh through nowPlayingReceiver.
     */
    public void notifyQueueChanged() {
        ((XPlayerApplication) getApplication()).notifyQueueChanged();
    }

    /**
     * The queue was replaced from this screen: the screens start over and so does the player, at
     * the new first song.
     */
    public void notifyQueueReset() {
        ((XPlayerApplication) getApplication()).notifyQueueReset();
        clearPlayer();
    }

    private BroadcastReceiver playerResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every handler below reads playerService, so responses that arrive before the
            // connection or after a disconnect are dropped instead of failing on null.
            if (!isPlayerServiceBound()) {
                return;
            }

            // -1 is used when the extra is missing; like any code not listed, it matches no case,
            // so such a broadcast does nothing.
            int what = intent.getIntExtra("com.jallevia.app.x.intent.data.ps_respond", -1);

            // state codes broadcast by PlayerService
            switch (what) {
                case 1:
                    onSongPreparingAction();
                    break;

                case 2:
                    onSongPreparedAction();
                    break;

                // Play starts the 100 ms progress loop; the handlers for 11 and 13 end it again.
                case 10:
                    onSongPlayedAction();
                    break;

                case 11:
                    onSongPausedAction();
                    break;

                case 13:
                    onSongStoppedAction();
                    break;

                case 12:
                    onPlayerSkipped();
                    break;

                case 30:
                    dispatchPlayerError();
                    break;

                case 20:
                    dispatchPlayerCompletion();
                    break;

                case 60:
                    onPlayerIdle();
                    break;

                case 1000:
                    dispatchPlayerEmpty();
                    break;

                case 40:
                    onPlayerLoading();
                    break;
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so progress ticks and the
     * fragment callbacks they trigger run there.
     */
    private Handler handler = new Handler();

    /**
     * Reports the position by reposting itself every 100 ms, and it ends once the service is gone
     * or the handler is cleared. Example: ten minutes of playback gives about 6000 onSongPlaying
     * calls to each listening fragment.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlayerServiceBound()) {
                long currentPosition = playerService.getCurrentPosition();
                dispatchSongPlaying(playerService.getCurrentSong(), currentPosition);
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };

    @Override
    protected void setupListeners() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; once a bind has been requested, bindPlayerService turns later
        // calls into no-ops.
        bindPlayerService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getMimeType(String url) {
        String type = null;
        // Looks only at the extension of the path; the result is null when the platform knows no
        // type for it, and each caller has to handle that.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public boolean isPlayerServiceBound() {
        return playerService != null;
    }

    private Intent startPlayerService() {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.putExtra("com.jallevia.app.x.intent.data.ps_request", 10);
        Log.d("BasePlayerActivity", "startPlayerService");

        // From Android O a background app may only start a service as a foreground service, and
        // the platform then expects the service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // The same intent is reused for bindService, so starting and binding address the same
        // component.
        return intent;
    }

    private void startProgressUpdates() {
        // Clearing first keeps at most one progress loop running, even if play is reported twice
        // in a row; in this class the handler carries nothing but progress ticks.
        handler.removeCallbacksAndMessages(null);
        handler.post(progressRunnable);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean play() {
        // canPerformAction is the service's own gate; a false return tells the caller that nothing
        // was sent.
        if (isPlayerServiceBound() && playerService.canPerformAction()) {
            playerService.play();
            return true;
        }

        return false;
    }

    @Override
    public boolean pause() {
        if (isPlayerServiceBound() && playerService.canPerformAction()) {
            playerService.pause();
            return true;
        }

        return false;
    }

    /**
     * False while unbound, whatever the service itself may be doing.
     */
    @Override
    public boolean isPlaying() {
        return isPlayerServiceBound() && playerService.isPlaying();
    }

    @Override
    public boolean playPrevious() {
        // Skipping also needs isCommandAllowed, which play and pause do not check.
        if (isPlayerServiceBound() && playerService.canPerformAction()
                && playerService.isCommandAllowed()) {
            playerService.playPrevious(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean playNext() {
        if (isPlayerServiceBound() && playerService.canPerformAction()
                && playerService.isCommandAllowed()) {
            playerService.playNext(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean playIndex(int index, boolean forcePlay) {
        // Plain play by index is never an automatic next.
        return playIndexWithOptions(index, forcePlay, false);
    }

    @Override
    public boolean playIndexWithOptions(int index, boolean forcePlay, boolean isAutoNext) {
        if (isPlayerServiceBound() && playerService.canPerformAction()) {
            playerService.playSong(true, index, forcePlay, isAutoNext);
            return true;
        }
        return false;
    }

    /**
     * Reaches only top-level SongsPagerFragments; it runs after a playlist is created so that
     * their child lists reload.
     */
    private void notifyFragmentsRefreshed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof SongsPagerFragment) {
                    ((SongsPagerFragment) fragment).refreshChildFragments();
                }
            }
        }
    }

    private void unbindPlayerService() {
        // unbindService throws for a connection that is not bound, so the call is limited to a
        // requested binding, connected or not yet.
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
        }
    }

    private void unregisterReceivers() {
        // The three receivers are registered together in onCreate, so they are removed together;
        // an IllegalArgumentException from the manager is swallowed so the rest of the teardown
        // still runs.
        try {
            if (playerResponseReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(playerResponseReceiver);
            }

            if (nowPlayingReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(nowPlayingReceiver);
            }

            if (songUpdatedReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(songUpdatedReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Binding is not dropped in onPause, so the service stays bound while the screen is in the
        // background; everything acquired is released here, after super.
        super.onDestroy();
        unbindPlayerService();
        unregisterReceivers();
        stopProgressUpdates();

        if (actionMenu != null && actionMenu.isShowing()) {
            // Destroyed only while showing; a dismissed menu is left as it is.
            actionMenu.destroy();
        }
    }

    public Song getPlayingSong() {
        // Read from SongManager rather than the service, so it answers even before binding.
        return SongManager.getInstance().getCurrentSong();
    }

    public void bindPlayerService() {
        // With no current song, nothing is started or bound; the next onResume tries again.
        if (!bindRequested && SongManager.getInstance().getCurrentSong() != null) {
            Intent intent = startPlayerService();

            // A connection that still exists is reused instead of binding a second time.
            if (!serviceConnected) {
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }

            // Marked right after the request and before onServiceConnected, so a quick second
            // onResume does not bind again.
            bindRequested = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open action menu and is consumed by that; the screen handles it
        // only when no menu is showing.
        if (closePopupMenu()) {
            return;
        }

        super.onBackPressed();
    }

    protected boolean closePopupMenu() {
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
            return true;
        }

        return false;
    }

    public void showActionMenu(View anchor, List<ActionItem> items, int position, ActionItemClickListener listener) {
        // A second request while the menu is open is ignored instead of stacking menus.
        if (actionMenu != null && actionMenu.isShowing()) {
            return;
        }

        if (actionMenu == null) {
            // The menu is built once and reused; only its click listener is replaced on each call.
            actionMenu = new ActionMenu(this);
        }

        // The wrapper captures this call's position and listener, so the index reported to the
        // caller is the list position the menu was opened for, not the row clicked inside the
        // menu.
        actionMenu.setOnActionItemClickedListener(new ActionItemClickListener() {
            @Override
            public void onActionItemClicked(int index, ActionItem item) {
                dispatchActionItemClicked(position, item, listener);
            }
        });
        actionMenu.show(anchor, items);
    }

    // Reports the clicked item together with the position the menu was opened for.
    private void dispatchActionItemClicked(int position, ActionItem item, ActionItemClickListener listener) {
        // A null item is dropped, and a null listener means the click goes nowhere.
        if (item == null) {
            return;
        }

        if (listener != null) {
            listener.onActionItemClicked(position, item);
        }
    }

    public void showItemInfo(ILibraryItem item) {
        // Library items get a fresh dialog on every call, song info opens only if the previous
        // song dialog is no longer added, and items of any other type open nothing.
        if (item instanceof LibraryItem) {
            LibraryItemInfoFragment infoDialog = new LibraryItemInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
            infoDialog.setArguments(bundle);
            infoDialog.show(getSupportFragmentManager(), "LibraryItemInfoDialog");
        } else if (item instanceof Song) {
            if (songInfoDialog != null && songInfoDialog.isAdded()) {
                return;
            }

            songInfoDialog = new SongInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.jallevia.app.x.intent.data.song", item);
            songInfoDialog.setArguments(bundle);
            songInfoDialog.show(getSupportFragmentManager(), "SongInfoDialog");
        }
    }

    public void showQuickSettingsDialog() {
        // A new dialog is made on each call; its closing code comes back through onTimerSet, and
        // the latest instance stays reachable through getQuickSettingDialog.
        quickSettingDialog = new QuickSettingsDialog();
        quickSettingDialog.setTimerListener(this);
        quickSettingDialog.show(getSupportFragmentManager(), "QuickSettingDialog");
    }

    /**
     * Null until the dialog has been opened once.
     */
    public QuickSettingsDialog getQuickSettingDialog() {
        return quickSettingDialog;
    }

    /**
     * The options dialog's closing code: 1 its header icon, 2 its equalizer row, 3 its skin row.
     */
    @Override
    public void onTimerSet(int what) {
        // Only the equalizer branch checks binding here. Codes other than 1 to 3 are ignored.
        switch (what) {
            case 1:
                openSettings();
                break;

            case 2:
                if (isPlayerServiceBound()) {
                    openEqualizer();
                }
                break;

            case 3:
                showThemeChooser();
                break;
        }
    }

    /**
     * Opens the settings index (setting type 1).
     */
    public void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("com.jallevia.app.x.screen.setting.type", 1);
        startActivity(intent);
    }

    public void openEqualizer() {
        // The quick settings path reaches this only while bound (see onTimerSet), but the method
        // itself has no binding check.
        startActivity(new Intent(this, EQActivity.class));
    }

    public void showThemeChooser() {
        new ThemeChooserDialog().show(getSupportFragmentManager(), "ThemeChooserDialog");
    }

    public void clearPlayer() {
        if (isPlayerServiceBound()) {
            // Needs only binding, while resetPlayer also requires canPerformAction.
            playerService.restartPlayback();
        }
    }

    @Override
    public void nextShuffleMode() {
        if (isPlayerServiceBound()) {
            // Shuffle cycles through two values and changes only while bound. Example: 1 + 1 = 2,
            // and 2 % 2 = 0, so value 1 wraps back to 0.
            int shuffleMode = AppSettings.getInstance().getShuffleMode();
            shuffleMode++;
            shuffleMode %= 2;
            AppSettings.getInstance().setShuffleMode(shuffleMode);
            // The save runs in the background; fragments get the new value right away instead of
            // after the save.
            AppSettings.getInstance().saveInBackground(getApplicationContext());
            dispatchShuffleModeChanged(shuffleMode);
            logSetting("shuffle", AppSettings.getInstance().getShuffleModeLabel(this));
        }
    }

    @Override
    public void nextRepeatMode() {
        // Repeat cycles through three values even when the service is not bound. Example: 2 + 1 =
        // 3, and 3 % 3 = 0, so the last value wraps to 0.
        int repeatMode = AppSettings.getInstance().getRepeatMode();
        repeatMode++;
        repeatMode %= 3;
        AppSettings.getInstance().setRepeatMode(repeatMode);
        AppSettings.getInstance().saveInBackground(getApplicationContext());
        dispatchRepeatModeChanged(repeatMode);
        logSetting("repeat", AppSettings.getInstance().getRepeatModeLabel(this));
    }

    @Override
    public void resetPlayer() {
        // Needs canPerformAction as well as binding, unlike clearPlayer.
        if (isPlayerServiceBound() && playerService.canPerformAction()) {
            playerService.clearPlayback();
        }
    }

    @Override
    public void seekTo(int position) {
        if (isPlayerServiceBound()) {
            // The position is passed on without any range check.
            playerService.seekTo(position);
        }
    }

    public void notifyNowPlayingChanged() {
        // Only fragments added to this activity's own fragment manager are reached; fragments
        // nested inside them get the call only if their parent forwards it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onNowPlayingChanged();
                }
            }
        }
    }

    public void notifyNowPlayingReset() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onNowPlayingReset();
                }
            }
        }
    }

    private void notifySongFavoriteChanged(Song song, boolean favorite) {
        // The shared Song object is changed before the fragments are told, so any of them that
        // reads song.isFavorite() sees the new value.
        song.setFavorite(favorite);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onSongFavoriteChanged(song, favorite);
                }
            }
        }

        logEvent("favorite", favorite ? "on" : "off");
    }

    private void notifySongUpdated(Song song) {
        // Null arrives when the broadcast lacks the song extra; nothing is sent then.
        if (song == null) {
            return;
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onSongUpdated(song);
                }
            }
        }

        logSongEvent("update", song);
    }

    public void onLibraryItemSelected(ILibraryItem item) {
    }

    /**
     * This and the other dispatch methods address any fragment implementing PlayerListener, not
     * only BasePlayerFragment subclasses.
     */
    public void dispatchPlayerCompletion() {
        Log.d("BasePlayerActivity", "onPlayerCompletion");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onPlayerCompletion();
                }
            }
        }
    }

    public void dispatchPlayerEmpty() {
        Log.e("BasePlayerActivity", "onPlayerEmpty");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onPlayerEmpty();
                }
            }
        }
    }

    public void dispatchPlayerError() {
        Log.e("BasePlayerActivity", "onPlayerError");
        // An error is the only player event here that also shows a toast, which appears before the
        // fragments hear of it.
        showToast(getString(R.string.msg_player_error));
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onPlayerError();
                }
            }
        }
    }

    protected void dispatchPlayerReady() {
        // Reads the service without a guard, so it must only run while bound, as it does from
        // onServiceConnected; with no current song nothing is sent.
        Song song = playerService.getCurrentSong();
        int songIndex = playerService.getCurrentSongIndex();
        int position = playerService.getCurrentPosition();

        if (song == null) {
            return;
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onPlayerReady(songIndex, song, position);
                }
            }
        }
    }

    protected void dispatchRepeatModeChanged(int repeatMode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onRepeatModeChanged(repeatMode);
                }
            }
        }
    }

    protected void dispatchShuffleModeChanged(int shuffleMode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onShuffleModeChanged(shuffleMode);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override; the response receiver calls it for code 60.
     */
    public void onPlayerIdle() {
    }

    public void onSongPausedAction() {
        // Like the other action methods, this reads playerService without a guard and relies on
        // the receiver's binding check.
        dispatchSongPaused(playerService.getCurrentSong());
        stopProgressUpdates();
    }

    protected void dispatchSongPaused(Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongPaused(song);
                }
            }
        }
    }

    public void onSongPlayedAction() {
        // Progress ticks start only after the fragments have been told which song is playing, so
        // their first onSongPlaying refers to a song they already know.
        Song song = playerService.getCurrentSong();
        dispatchSongPlayed(playerService.getCurrentSongIndex(), song);
        startProgressUpdates();
    }

    protected void dispatchSongPlayed(int songIndex, Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongPlayed(songIndex, song);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override; the response receiver calls it for code 12.
     */
    public void onPlayerSkipped() {
    }

    protected void dispatchSongPlaying(Song song, long currentPosition) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongPlaying(song, currentPosition);
                }
            }
        }
    }

    public void onSongPreparedAction() {
        Song song = playerService.getCurrentSong();
        dispatchSongPrepared(playerService.getCurrentSongIndex(), song, playerService.getCurrentPosition());
    }

    protected void dispatchSongPrepared(int songIndex, Song song, int position) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongPrepared(songIndex, song, position);
                }
            }
        }
    }

    public void onSongPreparingAction() {
        Song song = playerService.getCurrentSong();
        dispatchSongPreparing(playerService.getCurrentSongIndex(), song);
    }

    protected void dispatchSongPreparing(int songIndex, Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongPreparing(songIndex, song);
                }
            }
        }
    }

    public void onSongStoppedAction() {
        // Stop, like pause, ends the progress loop after the fragments have been told.
        dispatchSongStopped(playerService.getCurrentSong());
        stopProgressUpdates();
    }

    protected void dispatchSongStopped(Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener && fragment.isAdded()) {
                    ((PlayerListener) fragment).onSongStopped(song);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override; the response receiver calls it for code 40.
     */
    public void onPlayerLoading() {
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void collapsePlayer(int duration) {
    }

    /**
     * Sent only to PlayerFragment instances, the one type that takes quick-setting commands in
     * this class.
     */
    public void dispatchQuickSettingCommand(int what) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerFragment && fragment.isAdded()) {
                    ((PlayerFragment) fragment).onHandleQuickSettingCommand(what);
                }
            }
        }
    }

    @Override
    protected void onLayoutReady() {
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    public void setPlaybackSpeed(float speed) {
        // Saves AppSettings as they already stand; the speed argument itself is not written here
        // and is only handed to the service, and only while bound.
        AppSettings.getInstance().saveInBackground(getApplicationContext());

        if (isPlayerServiceBound()) {
            playerService.setPlaybackSpeed(speed);
        }
    }

    public void setPlaybackPitch(float pitch) {
        // Works the same way as setPlaybackSpeed, but for pitch.
        AppSettings.getInstance().saveInBackground(getApplicationContext());

        if (isPlayerServiceBound()) {
            playerService.setPlaybackPitch(pitch);
        }
    }

    public void setEqualizerBandLevel(int index, int value) {
        // The equalizer and effect setters below act only while bound and persist nothing
        // themselves.
        if (isPlayerServiceBound()) {
            playerService.setEqualizerBandLevel(index, value);
        }
    }

    public void setEqualizerEnabled(boolean value) {
        if (isPlayerServiceBound()) {
            playerService.setEqualizerEnabled(value);
        }
    }

    public void setBassBoostEnabled(boolean value) {
        if (isPlayerServiceBound()) {
            playerService.setBassBoostEnabled(value);
        }
    }

    public void setPitchEnabled(boolean value) {
        if (isPlayerServiceBound()) {
            playerService.setPitchEnabled(value);
        }
    }

    public void setSpeedEnabled(boolean value) {
        if (isPlayerServiceBound()) {
            playerService.setSpeedEnabled(value);
        }
    }

    public void setBassBoostStrength(int value) {
        if (isPlayerServiceBound()) {
            playerService.setBassStrength(value);
        }
    }

    public void addItemsToQueue(ILibraryItem item) {
        // A task still held here is cancelled with interruption; AsyncTask then skips its
        // onPostExecute, so only the newest task touches the UI and clears the field.
        if (backgroundTask != null && !backgroundTask.isCancelled()) {
            backgroundTask.cancel(true);
        }

        backgroundTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected ContentCounts doInBackground(Void... params) {
                // An item without songs returns null, which onPostExecute reports as a failure.
                List songs = item.toList();

                if (CommonUtils.isNotEmpty(songs)) {
                    return SongManager.getInstance().addSongs(songs);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object success) {
                // A task that finishes after the screen is destroyed leaves the UI alone.
                if (isDestroyed()) {
                    return;
                }

                // Any ContentCounts counts as success here, even one where nothing was added;
                // insertAsNext is the method that checks the count.
                if (success != null) {
                    notifyQueueChanged();
                    showToast(getString(R.string.msg_added_to_queue));
                } else {
                    showError(getString(R.string.msg_action_failed), null);
                }

                backgroundTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void replaceNowPlaying(ILibraryItem item) {
        if (backgroundTask != null && !backgroundTask.isCancelled()) {
            backgroundTask.cancel(true);
        }

        backgroundTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                List songs = item.toList();

                if (CommonUtils.isNotEmpty(songs)) {
                    // The queue is replaced on the worker thread; the screens and the player learn
                    // of it only in onPostExecute, through notifyQueueReset.
                    SongManager.getInstance().setNewNowPlaying(songs);
                    return Boolean.TRUE;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    return;
                }

                if (result != null) {
                    notifyQueueReset();
                } else {
                    showError(getString(R.string.msg_action_failed), null);
                }

                backgroundTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void insertAsNext(ILibraryItem item) {
        if (backgroundTask != null && !backgroundTask.isCancelled()) {
            backgroundTask.cancel(true);
        }

        backgroundTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected ContentCounts doInBackground(Void... params) {
                List songs = item.toList();

                if (CommonUtils.isNotEmpty(songs)) {
                    return SongManager.getInstance().addSongNextToTheCurrent(songs);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    return;
                }

                // Casting null is harmless, and the count is read only inside the non-null branch.
                // Example: a result whose getAddedCount() is 0 shows the nothing-added toast and
                // does not announce a queue change.
                ContentCounts contentCounts = (ContentCounts) result;

                if (result != null) {
                    if (contentCounts.getAddedCount() > 0) {
                        notifyQueueChanged();
                        showToast(getString(R.string.msg_added_to_queue));
                    } else {
                        showToast(getString(R.string.msg_nothing_added));
                    }
                } else {
                    showError(getString(R.string.msg_action_failed), null);
                }

                backgroundTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setFavoriteAsync(Song song, boolean favorite) {
        if (backgroundTask != null && !backgroundTask.isCancelled()) {
            backgroundTask.cancel(true);
        }

        backgroundTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A null DAO counts as a failed write.
                SongDao songDao = DatabaseManager.getInstance().getSongDao();

                if (songDao != null) {
                    // The DAO's answer decides whether onPostExecute sends the new value or the
                    // unchanged one.
                    return songDao.setFavorite(song.getId(), favorite);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    return;
                }

                // On failure the fragments are sent the song's current flag, so they redraw with
                // the unchanged value. Example: setting favorite to true fails while
                // song.isFavorite() is false, so listeners get false.
                if (result != null && (Boolean) result) {
                    notifySongFavoriteChanged(song, favorite);
                } else {
                    notifySongFavoriteChanged(song, song.isFavorite());
                }

                backgroundTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void confirmSetRingtone(final Song song) {
        // The title goes into an HTML-formatted message shown through Html.fromHtml; when the user
        // confirms, RingtoneConfirmListener checks the settings permission before setAsRingtone
        // runs.
        showConfirmDialog(Html.fromHtml(String.format(getString(R.string.msg_confirm_set_ringtone), song.getTitle())),
                new RingtoneConfirmListener(this, song));
    }

    /*
     * Adds the song to the media store as a ringtone and makes it the default ringtone.
     */
    public void setAsRingtone(Song song) {
        // A null song ends with the failure message and changes nothing.
        if (song == null) {
            showMessage(getString(R.string.msg_ringtone_failed));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        // The MIME type comes from the file extension and may be null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(song.getSource()));
        values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
        // The entry is flagged only as a ringtone, not as music, alarm or notification sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // From Android Q the entry is created first and the audio bytes are copied into it through
        // the resolver, instead of pointing the row at the existing file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null URI means the store refused the row; the method stops before any copying.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                showMessage(getString(R.string.msg_ringtone_failed));
                return;
            }

            OutputStream outputStream = null;
            InputStream fileInputStream = null;

            try {
                outputStream = getContentResolver().openOutputStream(uri);

                File file = new File(song.getSource());
                // The whole file is held in one buffer of its length, and it is read and written
                // on the calling thread.
                int size = (int) file.length();
                values.put(MediaStore.MediaColumns.SIZE, size);

                byte[] buffer = new byte[size];
                fileInputStream = new BufferedInputStream(new FileInputStream(file));
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();

                outputStream.write(buffer);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // The half-written entry is dropped and the default ringtone stays as it was.
                getContentResolver().delete(uri, null, null);
                showMessage(getString(R.string.msg_ringtone_failed));
                return;
            } finally {
                // This block runs on every path, including the early return from the catch block,
                // so both streams get a close attempt.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after a successful copy, since the catch block returns before this
            // line.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        } else {
            // Before Q the row points at the existing file through DATA, and any row with the same
            // path is deleted first so that the insert does not add a duplicate.
            values.put(MediaStore.MediaColumns.DATA, song.getSource());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getSource());

            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{song.getSource()});
            Uri newUri = getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, newUri);
        }

        showMessage(getString(R.string.msg_ringtone_set));
    }

    public void shareSong(Song song) {
        if (song == null) {
            return;
        }

        AppFacade.loadInterstitial();

        // The stream is shared through the app's FileProvider, whose getUriForFile throws
        // IllegalArgumentException if the song's file lies outside the provider's configured
        // paths.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String type = getMimeType(song.getSource());
        // Unknown extensions fall back to the generic audio type.
        sendIntent.setType(type != null ? type : "audio/*");
        // A content URI from the app's FileProvider, readable by the receiver through the grant.
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", new File(song.getSource())));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_subject), song.getTitle()));
        // The body text fills in title, artist, album and duration, in the order the share_text
        // format expects.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text), song.getTitle(), song.getArtist(),
                song.getAlbum(), song.getDurationText(this)));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
    }

    public void addToPlaylist(ILibraryItem item) {
        // Opens the playlist picker for the item; creating a playlist there makes the song pager
        // fragments reload.
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
        dialog.setArguments(bundle);

        dialog.setPlaylistCreatedListener(new PlaylistCreatedListener() {
            @Override
            public void onPlaylistCreated() {
                notifyFragmentsRefreshed();
            }
        });
        dialog.show(getSupportFragmentManager(), "AddToPlayListDialogFragment");
    }

    public void addToPlaylistReplacing(ILibraryItem item) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
        // Differs from addToPlaylist only by setting clear_old_data to true in the dialog's
        // arguments.
        bundle.putBoolean("clear_old_data", true);
        dialog.setArguments(bundle);

        dialog.setPlaylistCreatedListener(new PlaylistCreatedListener() {
            @Override
            public void onPlaylistCreated() {
                notifyFragmentsRefreshed();
            }
        });
        dialog.show(getSupportFragmentManager(), "AddToPlayListDialogFragment");
    }

    public void openArtist(ILibraryItem item) {
        LibraryItem libraryItem = null;

        // Both branches build the same type-3 item; for a Song, the artist name becomes the
        // name and source. Any other item type leaves libraryItem null, and that null is what
        // ArtistActivity receives.
        if (item instanceof Song) {
            Song song = (Song) item;
            libraryItem = new LibraryItem();
            libraryItem.setName(song.getArtist());
            libraryItem.setSource(song.getArtist());
            libraryItem.setType(3);
        } else if (item instanceof LibraryItem) {
            libraryItem = new LibraryItem();
            libraryItem.setName(item.getSource());
            libraryItem.setSource(item.getSource());
            libraryItem.setType(3);
        }

        Intent intent = new Intent(this, ArtistActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", libraryItem);
        intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
        startActivity(intent);
    }

    public void reorderNowPlaying(int from, int to) {
        // Moving an entry onto its own slot changes nothing.
        if (from == to) {
            return;
        }

        // Only the target value is stored as the sort order, and the source index is used only for
        // the no-op check. Example: moving from 0 to 2 saves 2 and sends onSortChanged(2).
        AppSettings.getInstance().setSortOrder(to);
        AppSettings.getInstance().saveInBackground(getApplicationContext());
        // SongManager is told, with the playing song, before any fragment redraws.
        SongManager.getInstance().notifyNowPlayingSorted(getPlayingSong());

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                // Fragments whose canSort returns false are skipped.
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()
                        && ((BasePlayerFragment) fragment).canSort()) {
                    ((BasePlayerFragment) fragment).onSortChanged(to);
                }
            }
        }
    }
}
