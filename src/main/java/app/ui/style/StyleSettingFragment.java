/*
 * Shows a one-panel settings page whose two text toggles and tappable summary edit the fragment's
 * module setting. initViews binds the three views into fields, setupViews attaches click
 * listeners, and applyXTheme paints the root view and restyles each toggle from the current
 * setting state. A toggle click flips one flag, restyles that toggle, saves, and notifies with its
 * own argument. A summary click switches mode, rewrites the summary text, and saves. Because the
 * views are shared fields, initViews must run before setupViews or applyXTheme touches them.
 */
package app.ui.style;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;

import fragment.BasePageFragment;

public class StyleSettingFragment extends BasePageFragment {

    private TextView firstToggle;
    private TextView secondToggle;
    private TextView summaryText;


    /**
     * Formats the setting's activity-dependent label into a string resource and shows it, so
     * summaryText must already be bound.
     */
    private void setSummary(DefaultModuleSetting moduleSetting) {
        String text = getString(R.string.v, moduleSetting.getLabel(getActivity()));
        summaryText.setText(text);
    }

    /**
     * The drawable tint is applied first regardless of theme; with no current theme the method
     * returns early and the text keeps its previous color.
     */
    private void styleToggle(TextView toggleView, boolean enabled) {
        ThemeManager.getInstance().tintTextDrawables(enabled, toggleView);

        XTheme xTheme = ThemeManager.getInstance().getTheme();
        if (xTheme == null)
            return;

        if (enabled) {
            ThemeManager.getInstance().setTextColor(xTheme.getPrimaryTextColor(), toggleView);
        } else {
            ThemeManager.getInstance().setTextColor(xTheme.getSecondaryTextColor(), toggleView);
        }
    }

    private void styleFirstToggle(boolean enabled) {
        styleToggle(firstToggle, enabled);
    }

    private void styleSecondToggle(boolean enabled) {
        styleToggle(secondToggle, enabled);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        // After the base class runs, a null theme leaves the background, tint, toggles and summary
        // unchanged.
        if (theme == null)
            return;

        ThemeManager.getInstance().setBackgroundColor(theme.getDialogColor(), mRootView);
        ThemeManager.getInstance().tintViewGroup((ViewGroup) mRootView);

        // The cast assumes this page's setting is a StyleModuleSetting; any other type throws
        // ClassCastException here.
        StyleModuleSetting moduleSetting = (StyleModuleSetting) getModuleSetting();
        styleFirstToggle(moduleSetting.isEnabled());
        styleSecondToggle(moduleSetting.isSelected());

        setSummary(moduleSetting);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.L;
    }

    @Override
    protected void initViews() {
        super.initViews();

        summaryText = findViewById(R.id.n2);
        secondToggle = findViewById(R.id.p2);
        firstToggle = findViewById(R.id.o2);
    }

    @Override
    public int getPanelCount() {
        return 1;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        firstToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StyleModuleSetting moduleSetting = ((StyleModuleSetting) getModuleSetting());
                // The flag is flipped, then read back, so the styling matches the value that gets
                // saved; for example false becomes true and the toggle takes the primary text
                // color.
                moduleSetting.setEnabled(!moduleSetting.isEnabled());

                styleFirstToggle(moduleSetting.isEnabled());

                saveModuleSetting();
                // the argument tells which part of the setting changed
                notifyModuleSettingChanged(1);
            }
        });

        secondToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StyleModuleSetting moduleSetting = ((StyleModuleSetting) getModuleSetting());
                moduleSetting.setSelected(!moduleSetting.isSelected());

                styleSecondToggle(moduleSetting.isSelected());

                saveModuleSetting();
                // Passing 10 rather than the first toggle's 1 lets listeners tell the two changes
                // apart.
                notifyModuleSettingChanged(10);
            }
        });

        summaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultModuleSetting moduleSetting = ((DefaultModuleSetting) getModuleSetting());
                // Only the summary label is re-rendered here; the toggles are not restyled and no
                // change notification is sent.
                moduleSetting.toggleMode();
                setSummary(moduleSetting);

                saveModuleSetting();
            }
        });
    }
}
