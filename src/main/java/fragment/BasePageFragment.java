package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.module.XThemeModule;

import app.theme.ThemeManager;

/**
 * Base of a theme module's settings page, shown in the quick settings dialog. It edits the current
 * module's setting, saves it and sends the option id to the player screen's fragments.
 */
public abstract class BasePageFragment extends BaseFragment {

    @Override
    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        setupViews();
        return mRootView;
    }

    protected void initViews() {
    }

    protected void setupViews() {
    }

    /**
     * The number of panel rows the page takes in the quick settings dialog.
     */
    public int getPanelCount() {
        return 1;
    }

    public ModuleSetting getModuleSetting() {
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        return module != null ? module.getSetting() : null;
    }

    protected void saveModuleSetting() {
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        if (module != null && getContext() != null) {
            module.saveSettingAsync(getContext().getApplicationContext());
        }
    }

    /**
     * Sends the option id to the player screen, which hands it to its PlayerFragments.
     */
    protected void notifyModuleSettingChanged(int option) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).dispatchQuickSettingCommand(option);
        }
    }
}
