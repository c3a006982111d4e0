/*
 * Defines the classical theme as an XThemeModule with id 1, a localized name and the preview icon
 * name "img_def_preview". Each factory method returns a new control, body or settings fragment, or
 * a new default setting object, on every call. Parceling adds nothing of its own: CREATOR and
 * writeToParcel both defer to XThemeModule, so all parceled state lives in the base class.
 * isSupported reports false for this theme.
 */
package com.jallevia.app.x.theme.module.classical;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.module.XThemeModule;

import com.jallevia.app.x.screen.main.fragment.body.DefaultPlayerBodyFragment;
import app.ui.settings.ModuleSettingFragment;
import fragment.BasePageFragment;
import fragment.PlayerFragment;

public class DefaultThemeModule extends XThemeModule {
    /**
     * CREATOR rebuilds instances through the protected Parcel constructor, so fields are read back
     * in whatever order XThemeModule writes them.
     */
    public static final Parcelable.Creator<DefaultThemeModule> CREATOR = new Parcelable.Creator<DefaultThemeModule>() {
        @Override
        public DefaultThemeModule createFromParcel(Parcel source) {
            return new DefaultThemeModule(source);
        }

        @Override
        public DefaultThemeModule[] newArray(int size) {
            return new DefaultThemeModule[size];
        }
    };

    public DefaultThemeModule(Context context) {
        // Id 1 is the case MyTextView, MyEditText and MyCheckedTextView switch on to pick font 1
        // for this theme.
        setId(1);
        setName(context.getString(R.string.theme_default_name));
        setIconName("img_def_preview");
    }

    @Override
    public PlayerFragment createControlFragment() {
        return new DefaultPlayerControlFragment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PlayerFragment createBodyFragment() {
        return new DefaultPlayerBodyFragment();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public BasePageFragment createSettingFragment() {
        return new ModuleSettingFragment();
    }

    @Override
    protected ModuleSetting createDefaultSetting() {
        return new DefaultModuleSetting();
    }

    /**
     * Returns false unconditionally, while the style and young modules return true.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Writes no fields of its own, and the Parcel constructor reads none, so the two stay
     * symmetric.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected DefaultThemeModule(Parcel in) {
        super(in);
    }
}
