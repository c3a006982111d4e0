/*
 * Base class for the individual settings pages. onCreateView inflates the layout from getLayoutId,
 * then calls initVars, initViews and setupViews in that order, so subclasses find views before
 * wiring them. It then passes getTitle to the parent when the parent is a
 * SettingContainerFragment. applyXTheme paints the root with the theme's background and tints it
 * as a view group.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.theme.ThemeManager;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.theme.XTheme;

public abstract class SettingPageFragment extends BaseFragment {

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme == null) {
            return;
        }

        mRootView.setBackgroundColor(theme.getBackgroundColor());
        ThemeManager.getInstance().tintViewGroup((ViewGroup) mRootView);
    }

    /**
     * Returns null until onCreateView has set mRootView, so lookups made earlier yield null rather
     * than throwing.
     */
    @Override
    public View findViewById(int id) {
        if (mRootView != null) {
            return mRootView.findViewById(id);
        }

        return null;
    }

    protected void initVars() {
        // No initVars logic
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layout, ViewGroup container, Bundle savedInstanceState) {
        mRootView = layout.inflate(getLayoutId(), container, false);
        initVars();
        initViews();
        setupViews();

        // Pages hosted by any other parent skip the title step.
        if (getParentFragment() instanceof SettingContainerFragment) {
            SettingContainerFragment containerFragment = (SettingContainerFragment) getParentFragment();
            containerFragment.setTitle(getTitle());
        }

        return mRootView;
    }

    /**
     * Setup views after init
     */
    protected abstract void setupViews();

    /**
     * View initialization
     */
    protected abstract void initViews();

    /**
     * Layout ID for this page
     *
     * @return layout id
     */
    public abstract int getLayoutId();

    /**
     * Page title
     *
     * @return title
     */
    public abstract String getTitle();
}
