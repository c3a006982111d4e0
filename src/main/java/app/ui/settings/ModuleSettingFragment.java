/*
 * Shows a settings panel for one module setting, with two toggle views and a summary line. Views
 * are looked up in initViews and listeners are wired in setupViews, so both it and applyXTheme
 * need initViews to have run first or the fields are still null. Each click reads the
 * DefaultModuleSetting from getModuleSetting, flips one value, restyles the matching view, then
 * saves. The two toggle clicks also notify with code 1 or 2. applyXTheme paints the background and
 * restyles all three views from the current setting.
 */
package app.ui.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;

import fragment.BasePageFragment;

public class ModuleSettingFragment extends BasePageFragment {
    private TextView firstToggle;
    private TextView summaryView;
    private TextView secondToggle;

    /**
     * The static refresh methods only forward to the private instance methods; the anonymous click
     * listeners call these.
     */
    static void refreshSummary(ModuleSettingFragment moduleSettingFragment, DefaultModuleSetting defaultModuleSetting) {
        moduleSettingFragment.setSummaryText(defaultModuleSetting);
    }

    static void refreshSecondToggle(ModuleSettingFragment moduleSettingFragment, boolean enabled) {
        moduleSettingFragment.applySecondToggle(enabled);
    }

    static void refreshFirstToggle(ModuleSettingFragment moduleSettingFragment, boolean enabled) {
        moduleSettingFragment.applyFirstToggle(enabled);
    }

    private void setSummaryText(DefaultModuleSetting defaultModuleSetting) {
        // The summary is R.string.v formatted with one argument, the setting's label for the
        // current activity.
        this.summaryView.setText(getString(R.string.v, new Object[]{defaultModuleSetting.getLabel(getActivity())}));
    }

    private void applySecondToggle(boolean enabled) {
        applyToggleStyle(this.secondToggle, enabled);
    }

    // Tints the toggle and picks the primary or secondary text colour of the current theme.
    private void applyToggleStyle(TextView textView, boolean enabled) {
        // Tinting runs before the null-theme check, so drawables follow the enabled state even
        // when no theme is set; only the text colour is then left unchanged.
        ThemeManager.getInstance().tintTextDrawables(enabled, textView);
        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) {
            return;
        }
        // Enabled picks the theme's primary text colour and disabled picks the secondary, so
        // isEnabled true styles the first toggle as primary.
        if (enabled) {
            ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), textView);
        } else {
            ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), textView);
        }
    }

    private void applyFirstToggle(boolean enabled) {
        applyToggleStyle(this.firstToggle, enabled);
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        if (xTheme == null) {
            return;
        }
        ThemeManager.getInstance().setBackgroundColor(xTheme.getDialogColor(), this.mRootView);
        // The cast requires the root view to be a ViewGroup.
        ThemeManager.getInstance().tintViewGroup((ViewGroup) this.mRootView);
        // The cast throws ClassCastException if getModuleSetting returns any other type.
        DefaultModuleSetting defaultModuleSetting = (DefaultModuleSetting) getModuleSetting();
        // The first toggle shows isEnabled, the second shows isVisible, and the summary shows the
        // label.
        applyFirstToggle(defaultModuleSetting.isEnabled());
        applySecondToggle(defaultModuleSetting.isVisible());
        setSummaryText(defaultModuleSetting);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.K;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.firstToggle = findViewById(R.id.o2);
        this.summaryView = findViewById(R.id.n2);
        this.secondToggle = findViewById(R.id.m2);
    }

    @Override
    public int getPanelCount() {
        return 1;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        this.firstToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultModuleSetting defaultModuleSetting = (DefaultModuleSetting) ModuleSettingFragment.this.getModuleSetting();
                // The value is flipped before restyling, so the view shows the new state. The
                // setting is saved before listeners are notified with code 1.
                defaultModuleSetting.setEnabled(!defaultModuleSetting.isEnabled());
                ModuleSettingFragment.refreshFirstToggle(ModuleSettingFragment.this, defaultModuleSetting.isEnabled());
                ModuleSettingFragment.this.saveModuleSetting();
                ModuleSettingFragment.this.notifyModuleSettingChanged(1);
            }
        });
        this.secondToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultModuleSetting defaultModuleSetting = (DefaultModuleSetting) ModuleSettingFragment.this.getModuleSetting();
                defaultModuleSetting.setVisible(!defaultModuleSetting.isVisible());
                ModuleSettingFragment.refreshSecondToggle(ModuleSettingFragment.this, defaultModuleSetting.isVisible());
                ModuleSettingFragment.this.saveModuleSetting();
                // Visibility changes notify with code 2, keeping them distinct from the enable
                // toggle's code 1.
                ModuleSettingFragment.this.notifyModuleSettingChanged(2);
            }
        });
        this.summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultModuleSetting defaultModuleSetting = (DefaultModuleSetting) ModuleSettingFragment.this.getModuleSetting();
                // A summary click changes the mode and saves, but unlike the toggles it sends no
                // change notification.
                defaultModuleSetting.toggleMode();
                ModuleSettingFragment.refreshSummary(ModuleSettingFragment.this, defaultModuleSetting);
                ModuleSettingFragment.this.saveModuleSetting();
            }
        });
    }
}
