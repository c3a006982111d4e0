package app.extra;

import android.content.Intent;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.setting.SettingActivity;

import app.player.options.ThemeColorFragment;
import settings.SettingPageFragment;

/**
 * The settings index (setting type 1): one row per settings page, each opening the settings
 * screen with that page's type under the page's own title, and one row for the colour themes.
 */
public class ExtraSettingsFragment extends SettingPageFragment {
    /** Row id, setting type and title of each page. */
    private static final int[][] PAGES = {
            {R.id.extra_account, 0, R.string.c2},
            {R.id.extra_artwork, 10, R.string.g},
            {R.id.extra_library, 20, R.string.N},
            {R.id.extra_tuning, 30, R.string.t},
    };

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.extra_settings;
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    protected void initViews() {
        for (int[] page : PAGES) {
            ((TextView) findViewById(page[0])).setText(page[2]);
        }
    }

    @Override
    protected void setupViews() {
        for (final int[] page : PAGES) {
            findViewById(page[0]).setOnClickListener(v -> openPage(page[1]));
        }
        findViewById(R.id.extra_colors).setOnClickListener(v ->
                new ThemeColorFragment().show(getChildFragmentManager(), "ThemeColorDialog"));
    }

    private void openPage(int type) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        intent.putExtra("com.jallevia.app.x.screen.setting.type", type);
        startActivity(intent);
    }
}
