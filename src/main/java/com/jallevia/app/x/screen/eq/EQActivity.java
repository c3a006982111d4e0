/*
 * Hosts two effect pages in a swipeable pager once the base player activity reports its layout
 * ready, with an equalizer page first and a bass boost page second. The pager's side padding,
 * negative margin and depth transformer are all sized from one 24 dp value. A translucent theme
 * background is applied to one view, and settings are saved every time the screen pauses.
 */
package com.jallevia.app.x.screen.eq;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.player.effects.BassBoostFragment;
import app.player.effects.EqualizerFragment;
import app.settings.AppSettings;
import app.util.DensityUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.theme.XTheme;

import menu.ActionMenu;

import transform.DepthPageTransformer;

public class EQActivity extends BasePlayerActivity {

    private ViewPager viewPager;

    @Override
    protected void onPause() {
        super.onPause();
        // The save is handed the application context rather than the activity.
        AppSettings.getInstance().saveInBackground(getApplicationContext());
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        viewPager = findViewById(R.id.c1);

        int padding = (int) DensityUtils.dpToPx(this, 24.0F);
        viewPager.setPadding(padding, 0, padding, 0);
        // Half the padding, used as a negative margin, pulls the pages together; a padding of 48
        // px gives a margin of -24 px.
        viewPager.setPageMargin(-padding / 2);
        viewPager.setPageTransformer(false, new DepthPageTransformer(padding));
        viewPager.setAdapter(new EQPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.b;
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        // & binds tighter than |, so the background's RGB is kept and its alpha is forced to 0xdc;
        // 0xff336699 becomes 0xdc336699.
        findViewById(R.id.R0).setBackgroundColor(theme.getBackgroundColor() & 0xffffff | 0xdc000000);
    }

    class EQPagerAdapter extends FragmentPagerAdapter {

        public EQPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * ViewPager asks only for positions below getCount, so with a count of 2 the null branch
         * is not reached.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new EqualizerFragment();
                case 1:
                    return new BassBoostFragment();
                default:
                    return null;
            }
        }
    }

    public void setPopupMenu(ActionMenu popupMenu) {
        this.actionMenu = popupMenu;
    }
}
