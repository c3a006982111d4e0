/*
 * Defines the style theme as an XThemeModule with id 100, a localized name and the preview icon
 * name "img_style_preview". Its factories return a new StyleControlFragment,
 * NowPlayingCoverFragment, StyleSettingFragment or StyleModuleSetting on each call. Parceling is
 * handled entirely by XThemeModule through CREATOR, the protected Parcel constructor and the
 * inherited writeToParcel.
 */
package com.jallevia.app.x.theme.module.style;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.module.XThemeModule;

import fragment.BasePageFragment;
import fragment.PlayerFragment;
import stylecontrol.StyleControlFragment;
import app.x.cover.NowPlayingCoverFragment;
import app.ui.style.StyleSettingFragment;

public class StyleThemeModule extends XThemeModule {
    public static final Parcelable.Creator<StyleThemeModule> CREATOR = new Parcelable.Creator<StyleThemeModule>() {
        @Override
        public StyleThemeModule createFromParcel(Parcel source) {
            return new StyleThemeModule(source);
        }

        @Override
        public StyleThemeModule[] newArray(int size) {
            return new StyleThemeModule[size];
        }
    };

    public StyleThemeModule(Context context) {
        // Id 100 is the value that makes MyTextView, MyEditText and MyCheckedTextView switch to
        // font 10.
        setId(100);
        setName(context.getString(R.string.theme_style_name));
        setIconName("img_style_preview");
    }

    @Override
    public PlayerFragment createControlFragment() {
        return new StyleControlFragment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PlayerFragment createBodyFragment() {
        return new NowPlayingCoverFragment();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Uses a style-specific settings page rather than the generic ModuleSettingFragment used by
     * the default theme.
     */
    @Override
    public BasePageFragment createSettingFragment() {
        return new StyleSettingFragment();
    }

    @Override
    protected ModuleSetting createDefaultSetting() {
        return new StyleModuleSetting();
    }

    /**
     * Always true, so this theme reports itself as supported.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected StyleThemeModule(Parcel in) {
        super(in);
    }
}
