/*
 * Holds a module's enabled flag, visible flag and a two-state mode, and carries them through a
 * Parcel. The mode picks one of two label strings and toggleMode flips it. writeToParcel and the
 * Parcel constructor must handle the fields in the same order.
 */
package com.jallevia.app.x.setting.module;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;

public class DefaultModuleSetting extends ModuleSetting {
    /**
     * The Parcel framework looks up this static field by name to rebuild instances;
     * createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Parcelable.Creator<DefaultModuleSetting> CREATOR = new Parcelable.Creator<DefaultModuleSetting>() {
        @Override
        public DefaultModuleSetting createFromParcel(Parcel source) {
            return new DefaultModuleSetting(source);
        }

        @Override
        public DefaultModuleSetting[] newArray(int size) {
            return new DefaultModuleSetting[size];
        }
    };
    /**
     * Both flags start true and mode starts at 0, so a new setting is shown, enabled and uses the
     * first label.
     */
    private boolean enabled = true;
    private boolean visible = true;
    private int mode = 0;

    public int getMode() {
        return mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabel(Context context) {
        // Modes 0 and 1 map to the two string resources; any other value, such as one read from a
        // Parcel, yields null.
        switch (mode) {
            case 0:
                return context.getString(R.string.z1);
            case 1:
                return context.getString(R.string.y1);
        }
        return null;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Cycles between the two modes
    public void toggleMode() {
        // The modulo wraps 1 back to 0: from 0 this gives (0+1)%2 = 1, and from 1 it gives (1+1)%2
        // = 0.
        mode = (mode + 1) % 2;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as single bytes, 1 or 0. The Parcel constructor reads them back in this
        // same order, enabled, visible, then mode, so any change here must be mirrored there.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mode);
    }

    public DefaultModuleSetting() {
    }

    protected DefaultModuleSetting(Parcel in) {
        // Any nonzero byte reads as true.
        this.enabled = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.mode = in.readInt();
    }
}
