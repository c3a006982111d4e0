/*
 * Base for a theme module that supplies its own control, body and settings fragments and keeps a
 * per-module ModuleSetting. The setting is stored as a Java-serialized object in the app's private
 * file named "ms_" plus the module id, so id must be set before loadSetting or saveSetting runs.
 * When nothing can be read, loadSetting falls back to createDefaultSetting and writes that default
 * back. Modules also travel through a Parcel with their id, name, icon name and current setting.
 */
package com.jallevia.app.x.theme.module;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.WorkerThread;

import com.jallevia.app.x.setting.module.ModuleSetting;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import fragment.PlayerFragment;
import fragment.BasePageFragment;

public abstract class XThemeModule implements Parcelable {
    private int id;
    private String name;
    private String iconName;
    private ModuleSetting setting;

    /**
     * Only 1, 100 and 200 have names; any other code returns null.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "default";
            case 100:
                return "style";
            case 200:
                return "young";
        }
        return null;
    }

    public abstract PlayerFragment createControlFragment();

    public abstract PlayerFragment createBodyFragment();

    public abstract BasePageFragment createSettingFragment();

    /**
     * loadSetting calls this whenever no stored setting could be read, and saves the result at
     * once.
     */
    protected abstract ModuleSetting createDefaultSetting();

    public abstract boolean isSupported();

    /**
     * Looks up the drawable named iconName at runtime; getIdentifier returns 0 when no such
     * drawable exists.
     */
    public int getIconResId(Context context) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public ModuleSetting getSetting() {
        return setting;
    }

    // Reads the serialized setting from the private file; falls back to the default setting and stores it
    @WorkerThread
    public void loadSetting(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // With id 3 this opens "ms_3". On the first run the file does not exist, and the
            // resulting FileNotFoundException, an IOException, leads to the default path below.
            fis = context.openFileInput("ms_" + id);
            ois = new ObjectInputStream(fis);
            setting = (ModuleSetting) ois.readObject();
            // A file holding a serialized null still yields a default, which then overwrites that
            // file.
            if (setting == null) {
                setting = createDefaultSetting();
                saveSetting(context);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // When reading fails, a setting already held, for example one taken from a Parcel, is
            // kept instead of being replaced by a default.
            if (setting == null) {
                setting = createDefaultSetting();
                saveSetting(context);
            }
        } finally {
            // This also covers unchecked failures such as a ClassCastException from the cast
            // above: the default is set and saved before that exception propagates.
            if (setting == null) {
                setting = createDefaultSetting();
                saveSetting(context);
            }
            // Closing the ObjectInputStream also closes the file stream beneath it. If the
            // ObjectInputStream constructor failed, ois is null and the file stream is closed
            // directly.
            Closeable stream = ois != null ? ois : fis;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs saveSetting on the AsyncTask thread pool so the caller does not block on file I/O. It
     * returns before the write finishes and reports no result.
     */
    public void saveSettingAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveSetting(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    @WorkerThread
    public void saveSetting(Context context) {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE truncates any earlier file for this id before the new setting is
            // written.
            FileOutputStream fos = context.openFileOutput("ms_" + id, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(setting);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when writeObject or flush threw before the close in the try block
            // was reached.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads id, name, iconName and setting in this same order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.iconName);
        dest.writeParcelable(this.setting, flags);
    }

    public XThemeModule() {
    }

    protected XThemeModule(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.iconName = in.readString();
        // ModuleSetting's class loader is used to find the concrete setting class named in the
        // Parcel, such as DefaultModuleSetting.
        this.setting = in.readParcelable(ModuleSetting.class.getClassLoader());
    }
}
