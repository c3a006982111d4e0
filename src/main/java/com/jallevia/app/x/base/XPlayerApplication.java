package com.jallevia.app.x.base;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.app.x.manager.SongManager;

import java.io.File;

import app.db.DatabaseManager;
import app.image.ImageLoader;
import app.settings.AppSettings;
import app.ui.FontCache;

/**
 * The application: sets up the library database, the saved settings, the art disk cache and the
 * skin fonts before any screen or the player service reads them.
 */
public class XPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(this);
        AppSettings.loadInstance(this);
        ImageLoader.getInstance().initDiskCache(new File(getCacheDir(), "art"));
        // The skin fonts are read from assets once, before any view asks for them.
        FontCache.getInstance().load(this);
    }

    /**
     * True once the settings, the database and the now-playing state are loaded; until then the
     * player service keeps the latest request and runs it after its own load.
     */
    public boolean isAppValid() {
        return AppSettings.getInstance() != null && DatabaseManager.getInstance() != null
                && SongManager.getInstance().getNowPlayingCache() != null;
    }

    /**
     * Analytics: there is no analytics service, so the event is only logged.
     */
    public void logEvent(String event, Bundle params) {
        Log.d("XPlayerApplication", "event " + event + " " + params);
    }

    /**
     * Saves the changed queue and the current song, then tells the open screens.
     */
    public void notifyQueueChanged() {
        saveQueue();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_changed"));
    }

    /**
     * Like notifyQueueChanged, for a queue that was replaced as a whole.
     */
    public void notifyQueueReset() {
        saveQueue();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_reset"));
    }

    /**
     * The library was scanned again and the queue reloaded from it: the screens start over.
     */
    public void onLibraryReloaded() {
        notifyQueueReset();
    }

    private void saveQueue() {
        SongManager.getInstance().requestSyncNowPlayingDB();
        if (SongManager.getInstance().getNowPlayingCache() != null) {
            SongManager.getInstance().requestSyncNowPlayCache(this);
        }
    }
}
