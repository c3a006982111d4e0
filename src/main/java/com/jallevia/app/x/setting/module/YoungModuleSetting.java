package com.jallevia.app.x.setting.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Setting of the young module. It keeps the default module's fields, so the shared settings page
 * and the title-click mode work for it too.
 */
public class YoungModuleSetting extends DefaultModuleSetting {

    public YoungModuleSetting() {
    }

    protected YoungModuleSetting(Parcel in) {
        super(in);
    }

    /**
     * A separate CREATOR so that unparcelling gives back a YoungModuleSetting and not the parent
     * type.
     */
    public static final Parcelable.Creator<YoungModuleSetting> CREATOR = new Parcelable.Creator<YoungModuleSetting>() {
        @Override
        public YoungModuleSetting createFromParcel(Parcel source) {
            return new YoungModuleSetting(source);
        }

        @Override
        public YoungModuleSetting[] newArray(int size) {
            return new YoungModuleSetting[size];
        }
    };
}
