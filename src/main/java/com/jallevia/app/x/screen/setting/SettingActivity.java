/*
 * Presents settings as a two-page ViewPager. Page 0 holds theme settings, and page 1 holds the
 * main settings container, which opens first and receives the activity's intent extras. Swiping
 * back to page 0 and letting the pager settle closes the activity through onBackPressed, which
 * also turns off the window exit animation. Theme changes reach the pages in two ways: applyTheme
 * rebuilds the page transformer from the theme's dialog color, and propagateThemeModule forwards
 * the new module to every attached fragment that extends BaseFragment.
 */
package com.jallevia.app.x.screen.setting;

import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppFacade;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;

import java.util.List;

import themesettings.ThemeSettingsFragment;
import transformer.DepthPageTransformer;
import settings.SettingContainerFragment;

public class SettingActivity extends BaseActivity {

    private ViewPager viewPager;

    @Override
    public void propagateThemeModule(XThemeModule themeModule) {
        super.propagateThemeModule(themeModule);

        // Only fragments currently attached to the fragment manager are notified here, so pages
        // not yet created do not receive this module.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeModuleChanged(themeModule);
                }
            }
        }
    }

    @Override
    protected void setupListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Swiping fully to the first page closes the screen
                if (state == ViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem() == 0) {
                    SettingActivity.this.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AppFacade.onBackPressed(this);
        super.onBackPressed();
        // Disables the window transition so the page swipe is the only close animation. It
        // takes effect only after finish, which super.onBackPressed calls.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        applyPageTransformer(theme);
    }

    private void applyPageTransformer(XTheme theme) {
        // Without a theme, the transformer gets a transparent background.
        int backgroundColor = theme != null ? theme.getDialogColor() : Color.TRANSPARENT;
        viewPager.setPageTransformer(false, new DepthPageTransformer(backgroundColor));
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.h;
    }

    @Override
    protected void setupViews() {
        viewPager = findViewById(R.id.c1);
        viewPager.setAdapter(new SettingPagerAdapter(getSupportFragmentManager()));
        // Starting on page 1 leaves page 0 one swipe back, and that swipe is the close gesture
        // handled in setupListeners.
        viewPager.setCurrentItem(1);
    }

    class SettingPagerAdapter extends FragmentPagerAdapter {

        public SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){

                case 0:
                    return new ThemeSettingsFragment();

                case 1:
                    Fragment fragment = new SettingContainerFragment();
                    // The settings container gets the same extras the activity was started with.
                    fragment.setArguments(getIntent().getExtras());
                    return fragment;
            }

            // Only positions 0 and 1 are requested while getCount returns 2, so this line is not
            // reached.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
