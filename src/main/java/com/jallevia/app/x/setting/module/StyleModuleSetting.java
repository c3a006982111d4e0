/*
 * Adds a selected flag to the default module setting and carries it through a Parcel after the
 * inherited fields.
 */
package com.jallevia.app.x.setting.module;

import android.os.Parcel;
import android.os.Parcelable;

public class StyleModuleSetting extends DefaultModuleSetting {
    private boolean selected;

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields are written first, so selected sits last in the Parcel; the Parcel
        // constructor relies on super(in) consuming those fields before it reads this byte.
        super.writeToParcel(dest, flags);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    public StyleModuleSetting() {
    }

    protected StyleModuleSetting(Parcel in) {
        super(in);
        this.selected = in.readByte() != 0;
    }

    /**
     * A separate CREATOR is needed so that parcels written by this subclass are rebuilt as
     * StyleModuleSetting instead of the parent type.
     */
    public static final Parcelable.Creator<StyleModuleSetting> CREATOR = new Parcelable.Creator<StyleModuleSetting>() {
        @Override
        public StyleModuleSetting createFromParcel(Parcel source) {
            return new StyleModuleSetting(source);
        }

        @Override
        public StyleModuleSetting[] newArray(int size) {
            return new StyleModuleSetting[size];
        }
    };
}
