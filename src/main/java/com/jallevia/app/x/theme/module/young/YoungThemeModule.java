/*
 * Defines the young theme as an XThemeModule with id 200, a localized name and the preview icon
 * name "img_young_preview". Each factory returns a new control, body or settings fragment, or a
 * new YoungModuleSetting, on every call. All parceled state stays in XThemeModule: CREATOR calls
 * the protected Parcel constructor, which only calls super, and writeToParcel only delegates.
 */
package com.jallevia.app.x.theme.module.young;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.control.young.YoungControlFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.YoungModuleSetting;
import com.jallevia.app.x.theme.module.XThemeModule;

import fragment.BasePageFragment;
import fragment.PlayerFragment;
import youngbody.YoungPlayerBodyFragment;
import youngsetting.YoungSettingFragment;

public class YoungThemeModule extends XThemeModule {
    public static final Parcelable.Creator<YoungThemeModule> CREATOR = new Parcelable.Creator<YoungThemeModule>() {
        @Override
        public YoungThemeModule createFromParcel(Parcel source) {
            return new YoungThemeModule(source);
        }

        @Override
        public YoungThemeModule[] newArray(int size) {
            return new YoungThemeModule[size];
        }
    };

    public YoungThemeModule(Context context) {
        // Among the views here, only MyTextView has a case for id 200 (font 10); MyEditText and
        // MyCheckedTextView have no case for it and keep their current typeface.
        setId(200);
        setName(context.getString(R.string.theme_young_name));
        setIconName("img_young_preview");
    }

    @Override
    public PlayerFragment createControlFragment() {
        return new YoungControlFragment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PlayerFragment createBodyFragment() {
        return new YoungPlayerBodyFragment();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public BasePageFragment createSettingFragment() {
        return new YoungSettingFragment();
    }

    @Override
    protected ModuleSetting createDefaultSetting() {
        return new YoungModuleSetting();
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected YoungThemeModule(Parcel in) {
        super(in);
    }
}
