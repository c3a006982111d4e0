package com.jallevia.app.x.base;

import android.app.Application;

import java.io.File;

import app.db.DatabaseManager;
import app.image.ImageLoader;
import app.settings.AppSettings;

/**
 * The application: sets up the library database, the saved settings and the art disk cache
 * before any screen or the player service reads them.
 */
public class XPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(this);
        AppSettings.loadInstance(this);
        ImageLoader.getInstance().initDiskCache(new File(getCacheDir(), "art"));
    }
}
