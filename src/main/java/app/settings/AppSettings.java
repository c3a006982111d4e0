/*
 * Keeps one process-wide settings object and persists it by Java serialization to the app-private
 * file "cf". The object holds mode numbers, timing values, a sleep-timer end, sub-objects for
 * storage scanning, toggles, speed and effects, and a list of equalizer presets. loadInstance has
 * to run first: it deserializes that file or, when reading fails, builds defaults, and in both
 * cases it rebuilds the transient preset list. The setters change memory only, except
 * setSleepTimer, which also saves. saveSync writes the static instance, and saveInBackground runs
 * that write on AsyncTask's thread pool. sortItems and the label methods turn the stored mode
 * numbers into an item order and display text.
 */
package app.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import audio.EqualizerPreset;
import audio.PlayerEffects;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serializable, so loadInstance and saveSync can read and write the whole object graph; every
 * non-transient field, nested objects included, must itself be serializable or writeObject fails
 * with an IOException that saveSync only prints.
 */
public class AppSettings implements Serializable {
    private int playCount = 0;
    private int pageSize = 20;
    /**
     * Computed in int arithmetic: 7*24*60*60*1000 = 604,800,000 ms, seven days, which is below
     * Integer.MAX_VALUE, so the product does not overflow before it widens to long.
     */
    private long cacheDuration = 7 * 24 * 60 * 60 * 1000;
    private int repeatMode = 0;
    private int fadeMode = 0;
    /**
     * Zero means no timer; getSleepMinutesLeft reads any positive value as an absolute end time in
     * epoch milliseconds.
     */
    private long sleepTimerEnd;
    private boolean pendingReset = false;
    /**
     * Static, so it is not part of the serialized data; it is set only by loadInstance, and
     * getInstance returns null until that has run.
     */
    private static AppSettings instance;
    private StorageScanner storageScanner;
    /**
     * Handed out by getArtworkSettings.
     */
    private ToggleSettings options;
    private boolean autoPlay = true;
    private boolean resumeOnStart = true;
    private int scrollThreshold = 500;
    private int seekIntervalMs = 2000;
    private float threshold = 0.9f;
    private int fadeSeconds = 15;
    private int sortOrder = 0;
    private PlayerEffects lastPosition;
    private boolean showCovers = true;
    private boolean showTitles = true;
    /**
     * Transient, so this is null after deserialization until initEqualizerPresets runs.
     */
    private transient List<EqualizerPreset> equalizerPresets;
    private SpeedSettings speedSettings;
    /**
     * Saved with the object and reused by initEqualizerPresets; EqualizerPreset has to be
     * serializable for saveSync to succeed, since this field is non-null after construction.
     */
    private EqualizerPreset rootItem;

    /**
     * Private, so loadInstance is the one place that builds an instance, and it does so only when
     * no saved file could be read.
     */
    private AppSettings(Context context) {
        Log.e("sss", "Setting cons");
        this.storageScanner = new StorageScanner(context);
        this.options = new ToggleSettings();
        this.lastPosition = new PlayerEffects();
        this.speedSettings = new SpeedSettings();
        initEqualizerPresets(context);
    }

    public List<EqualizerPreset> getEqualizerPresets() {
        return equalizerPresets;
    }

    public SpeedSettings getSpeedSettings() {
        return speedSettings;
    }

    /**
     * A loaded rootItem is kept. The other entries are always rebuilt: root (-1) plus indexes 0 to
     * 9 gives 11 presets.
     */
    private void initEqualizerPresets(Context context) {
        equalizerPresets = new ArrayList<>();
        if (rootItem == null) {
            rootItem = EqualizerPreset.create(context, -1);
        }
        // The root preset sits at position 0, so the preset at list position k+1 was created with
        // index k; for example, position 1 holds EqualizerPreset.create(context, 0).
        equalizerPresets.add(rootItem);
        for (int i = 0; i < 10; i++) {
            equalizerPresets.add(EqualizerPreset.create(context, i));
        }
    }

    @UiThread
    public static void loadInstance(Context context) {
        // A second call returns at once, so settings already in memory, including unsaved changes,
        // are not replaced by the file.
        if (instance != null) {
            return;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        AppSettings foundSettings;

        try {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException,
            // which leads to defaults in the finally block.
            fis = context.openFileInput("cf");
            ois = new ObjectInputStream(fis);
            // readObject skips the AppSettings constructor and field initializers, so every
            // non-transient field keeps the value read from the file.
            foundSettings = (AppSettings) ois.readObject();
            instance = foundSettings;
        } catch (IOException | ClassNotFoundException exception) {
            exception.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, so instance is non-null afterwards and
            // its transient presets are rebuilt.
            if (instance == null) {
                instance = new AppSettings(context);
            } else {
                instance.initEqualizerPresets(context);
            }

            // The file stream is closed on its own when the object stream could not be made.
            Closeable stream = ois != null ? ois : fis;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * synchronized covers only starting the task. The write itself runs later on a pool thread,
     * one write at a time, since saveSync is synchronized too.
     */
    public synchronized void saveInBackground(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                saveSync(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearSleepTimer(Context context) {
        // Stores 0, which getSleepMinutesLeft reports as 0 minutes, and saves in the background
        // through setSleepTimer.
        setSleepTimer(context, 0);
    }

    public static AppSettings getInstance() {
        return instance;
    }

    @WorkerThread
    public synchronized void saveSync(Context context) {
        // Checks the static instance rather than this; the object written below is also the static
        // instance, whichever object this method is called on.
        if (instance == null) {
            return;
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // MODE_PRIVATE replaces any existing contents of "cf", so each save is a full rewrite.
            fos = context.openFileOutput("cf", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(instance);
            oos.flush();
            // Flushes and closes on success; the finally block closes again for the path where an
            // exception skipped this line.
            oos.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            Closeable stream = oos != null ? oos : fos;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores into autoPlay, which isCrossFadeEnabled returns; nothing reaches "cf" until saveSync
     * runs.
     */
    public void setCrossFadeEnabled(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stored in seekIntervalMs and returned by getCrossFadeDurationMs.
     */
    public void setCrossFadeDurationMs(int seekIntervalMs) {
        this.seekIntervalMs = seekIntervalMs;
    }

    public void setFadeEnabled(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    /**
     * Stored in scrollThreshold and returned by getFadeDurationMs.
     */
    public void setFadeDurationMs(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    /**
     * Stored in showTitles and read back by isPauseOnUnplug.
     */
    public void setPauseOnUnplug(boolean showTitles) {
        this.showTitles = showTitles;
    }

    public void setPlayOnPlug(boolean showCovers) {
        this.showCovers = showCovers;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Stored in fadeMode, which getShuffleMode and getShuffleModeLabel read.
     */
    public void setShuffleMode(int fadeMode) {
        this.fadeMode = fadeMode;
    }

    /**
     * Stored in fadeSeconds and returned by getSleepMinutes; it is separate from sleepTimerEnd,
     * which setSleepTimer writes.
     */
    public void setSleepMinutes(int fadeSeconds) {
        this.fadeSeconds = fadeSeconds;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The value is stored as given and getSleepMinutesLeft reads it as an end time; the save
     * starts right away on a background thread.
     */
    public void setSleepTimer(Context context, long duration) {
        this.sleepTimerEnd = duration;
        saveInBackground(context);
    }

    /**
     * Sorts the given list in place with Collections.sort and returns the same reference, so the
     * list must be modifiable. Each comparison passes the current sortOrder to compareBySort.
     * Input that CommonUtils.isNotEmpty rejects is returned unchanged.
     */
    public List<? extends ILibraryItem> sortItems(List<? extends ILibraryItem> items) {
        if (CommonUtils.isNotEmpty(items)) {
            Collections.sort(items, new Comparator<ILibraryItem>() {
                public int compare(ILibraryItem first, ILibraryItem second) {
                    return first.compareBySort(second, getSortOrderOf(AppSettings.this));
                }
            });
        }

        return items;
    }

    public void incrementPlayCount() {
        playCount++;
    }

    public ToggleSettings getArtworkSettings() {
        return options;
    }

    public int getCrossFadeDurationMs() {
        return seekIntervalMs;
    }

    public String getRepeatModeLabel(Context context) {
        String label = null;

        // Values other than 0, 1 and 2 fall through and return null.
        switch (repeatMode) {
            case 0:
                label = "off";
                break;
            case 1:
                label = "one";
                break;
            case 2:
                label = "all";
                break;
        }

        return label;
    }

    public String getShuffleModeLabel(Context context) {
        String label = null;

        // Only 0 and 1 have labels; any other fadeMode returns null.
        switch (fadeMode) {
            case 0:
                label = "off";
                break;
            case 1:
                label = "on";
                break;
        }

        return label;
    }

    public String getSortOrderLabel(Context context) {
        String label = null;

        // Sort orders 0 to 9 map to string resources; any other value returns null.
        switch (sortOrder) {
            case 0:
                label = context.getString(R.string.p1);
                break;
            case 1:
                label = context.getString(R.string.q1);
                break;
            case 2:
                label = context.getString(R.string.A);
                break;
            case 3:
                label = context.getString(R.string.B);
                break;
            case 4:
                label = context.getString(R.string.h);
                break;
            case 5:
                label = context.getString(R.string.i);
                break;
            case 6:
                label = context.getString(R.string.q);
                break;
            case 7:
                label = context.getString(R.string.r);
                break;
            case 8:
                label = context.getString(R.string.H);
                break;
            case 9:
                label = context.getString(R.string.G);
                break;
        }

        return label;
    }

    public PlayerEffects getPlayerEffects() {
        return lastPosition;
    }

    public int getFadeDurationMs() {
        return scrollThreshold;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getCacheDuration() {
        return cacheDuration;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getShuffleMode() {
        return fadeMode;
    }

    public int getSleepMinutesLeft() {
        // The time left is first cut to whole seconds by long division, then turned into minutes
        // and rounded half up by adding 0.5 before the int cast. Example: 150,000 ms left gives
        // 150 s, then 2.5 min, plus 0.5 is 3.0, so 3.
        return sleepTimerEnd <= 0 ? 0 : (int)(((sleepTimerEnd - System.currentTimeMillis()) / 1000 / 60.0f) + 0.5f);
    }

    public int getSleepMinutes() {
        return fadeSeconds;
    }

    public StorageScanner getStorageScanner() {
        return storageScanner;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public float getVolume() {
        // Returns the threshold field, 0.9 by default.
        return threshold;
    }

    public boolean isCrossFadeEnabled() {
        return autoPlay;
    }

    public boolean isFadeEnabled() {
        return resumeOnStart;
    }

    public boolean isPauseOnUnplug() {
        return showTitles;
    }

    public boolean isPlayOnPlug() {
        return showCovers;
    }

    /**
     * Static package-private reader that the comparator in sortItems calls with AppSettings.this;
     * it returns the same value as getSortOrder.
     */
    static int getSortOrderOf(AppSettings settings) {
        return settings.sortOrder;
    }
}
