/*
 * Base for player body fragments, adding to the control fragment a module setting taken from the
 * current theme module. It keeps the defaults of no back handling, no fragment name and no album
 * art, and leaves the module id and quick-setting commands to subclasses.
 */
package com.jallevia.app.x.screen.main.fragment.body;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import app.theme.ThemeManager;

import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.module.XThemeModule;

@Keep
public abstract class BasePlayerBodyFragment extends BasePlayerControlFragment {
    public static final String TAG = BasePlayerBodyFragment.class.getSimpleName();

    @Override
    public ModuleSetting getModuleSetting() {
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        // Null when no theme module is active.
        return (module != null ? module.getSetting() : null);
    }

    @Override
    public abstract int getModuleId();

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public abstract boolean onHandleQuickSettingCommand(int command);

    @Override
    public String getFragmentName() {
        return null;
    }

    public Bitmap getCurrentAlbumArtBitmap() {
        // The default has no bitmap, so callers must accept null.
        return null;
    }
}
