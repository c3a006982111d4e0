/*
 * On launch, an ACTION_VIEW intent from another app is handed to the mini player with its data
 * string as an extra, and the splash finishes. Otherwise a permission check runs, and a background
 * task bumps the play count, loads the theme and songs, and starts a device scan when none are
 * stored or loaded. The flow continues by passing the callback to the parent's t, either from the
 * task's onPostExecute or from the scan listener.
 */
package com.jallevia.app.x.screen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.db.DatabaseManager;
import app.scan.ScanListener;
import app.scan.SongScanner;
import app.settings.AppSettings;
import app.theme.ThemeManager;

import app.util.AppFacade;
import app.util.PermissionFlow;

import model.SplashResult;

import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.mini.MiniPlayerActivity;
import com.telriro.premiumhelper.ui.splash.PHSplashActivity;

import callback.ResultCallback;

public class SplashActivity extends PHSplashActivity {

    /**
     * Null after onDestroy, and t then passes the callback straight to the parent without checking
     * permissions or loading.
     */
    private PermissionFlow permissionFlow;
    /**
     * Kept so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    private SongScanner songScanner;

    /**
     * Runs before super.onCreate; a VIEW intent starts an interstitial load, and a null action
     * returns at once.
     */
    private void handleViewIntent() {
        final Intent intent = getIntent();
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            AppFacade.loadInterstitial();
        }
    }

    private void startLoading(final ResultCallback<SplashResult> callback) {
        songScanner = new SongScanner(this);
        songScanner.setOnUiThread(true);
        songScanner.setListener(new ScanListener() {
            @Override
            public void onSongFound(Song song) {

            }

            @Override
            public void onScanComplete(int result) {
                // The scanner is released before the flow continues. Results other than -2, -1 and
                // 1 do not continue the flow from here.
                songScanner.release();
                // -2 and -1 continue directly; 1 starts from the first song
                if (result == -2
                        || result == -1) {
                    SplashActivity.super.t(callback);
                } else if (result == 1) {
                    SongManager.getInstance().resetToFirst();
                    SplashActivity.super.t(callback);
                }

            }
        });

        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                AppSettings.getInstance().incrementPlayCount();
                // Load theme
                ThemeManager.getInstance().loadThemeFromFile(getApplicationContext());

                if (!SongManager.getInstance().hasSong()) {
                    SongManager.getInstance().loadSongs(SplashActivity.this);
                }

                // No songs stored or loaded: scan for them
                if (SongManager.getInstance().getSongCountInDB() < 1
                        && !SongManager.getInstance().hasSong()) {
                    songScanner.startScan();
                    // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so
                    // after a scan starts the flow continues only from onScanComplete and the
                    // callback is passed on once.
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                SplashActivity.super.t(callback);
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handleViewIntent();
        super.onCreate(savedInstanceState);
        DatabaseManager.init(getApplicationContext());
        permissionFlow = new PermissionFlow(this, PermissionFlow.getRequiredPermissions());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // cancel(true) may interrupt doInBackground if it is still running.
            loadTask.cancel(true);
        }
        permissionFlow = null;
    }

    @Override
    protected void t(@NonNull final ResultCallback<SplashResult> callback) {
        final Intent intent = getIntent();
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                // handle new intent from other apps...
                Intent miniIntent = new Intent(this, MiniPlayerActivity.class);
                miniIntent.putExtra("com.jallevia.app.x.intent.data.song_uri", intent.getDataString());
                startActivity(miniIntent);
                overridePendingTransition(0, 0); // disable default window animation
                finish();
                return;
            }
        }

        overridePendingTransition(0, 0); // disable default window animation
        if (permissionFlow == null) {
            super.t(callback);
        } else if (permissionFlow.isGranted()) {
            startLoading(callback);
        } else {
            permissionFlow.start(new PermissionFlow.PermissionListener() {
                @Override
                public void onGranted() {
                    // PermissionFlow calls this when some permissions are denied: this continues
                    // without running startLoading. All granted arrives in onDenied, which loads.
                    SplashActivity.super.t(callback);
                }

                @Override
                public void onDenied() {
                    startLoading(callback);
                }
            });
        }
    }
}
