/*
 * Manages fade settings: a cross-fade toggle and a fade toggle, each with a MyViewSwitcher for its
 * duration, two headset plug toggles, and a reset row. All views and listeners are set up in
 * initViews, which ends by loading the current values from AppSettings, while setupViews does
 * nothing. Edits stay in the views until onPause writes all six values to AppSettings and calls
 * saveInBackground. A confirmed reset writes four defaults to AppSettings and reloads the views
 * from them.
 */
package settings;

import android.view.View;
import android.widget.CheckedTextView;

import app.settings.AppSettings;

import com.jallevia.app.x.R;
import com.jallevia.app.x.view.MyViewSwitcher;

public class PlaybackTuningFragment extends SettingPageFragment {

    private CheckedTextView crossFadeCheckBox;
    private CheckedTextView fadeCheckBox;
    private CheckedTextView playOnPlugCheckBox;
    private CheckedTextView pauseOnUnplugCheckBox;

    /**
     * crossFadeSwitcher ranges from 1000 to 5000 and fadeSwitcher from 250 to 2000, both with the
     * R.string.r2 unit. Their values are passed unchanged to setCrossFadeDurationMs and
     * setFadeDurationMs.
     */
    private MyViewSwitcher crossFadeSwitcher;
    private MyViewSwitcher fadeSwitcher;

    /**
     * Each switcher is enabled only while its owning checkbox is checked. The long interval
     * follows crossFadeCheckBox and the short one follows fadeCheckBox.
     */
    private void setCrossFadeSwitcherEnabled(boolean enabled) {
        crossFadeSwitcher.setEnabled(enabled);
    }

    private void setFadeSwitcherEnabled(boolean enabled) {
        fadeSwitcher.setEnabled(enabled);
    }

    private void showResetDialog() {
        showConfirmDialog(getString(R.string.o0), (dialogInterface, i) -> resetToDefaults());
    }

    /**
     * Defaults are written to AppSettings first, then the views reload from it, so the screen
     * shows what onPause will save. Only four values are reset, and the two headset toggles
     * keep their state.
     */
    private void resetToDefaults() {
        applyDefaultValues();
        loadSettings();
    }

    private void applyDefaultValues() {
        // The default durations, 2000 and 500, lie inside the switcher ranges set in initViews
        // (1000 to 5000 and 250 to 2000).
        AppSettings.getInstance().setCrossFadeEnabled(true);
        AppSettings.getInstance().setFadeEnabled(true);
        AppSettings.getInstance().setCrossFadeDurationMs(2000);
        AppSettings.getInstance().setFadeDurationMs(500);
    }

    private void loadSettings() {
        // Each checkbox is set before its switcher's enabled state, which is derived from it, so
        // the two agree after loading.
        crossFadeCheckBox.setChecked(AppSettings.getInstance().isCrossFadeEnabled());
        setCrossFadeSwitcherEnabled(crossFadeCheckBox.isChecked());

        fadeCheckBox.setChecked(AppSettings.getInstance().isFadeEnabled());
        setFadeSwitcherEnabled(fadeCheckBox.isChecked());

        // Durations are loaded even when their toggle is off, so a disabled switcher still shows
        // the stored value.
        fadeSwitcher.setCurrentValue(AppSettings.getInstance().getFadeDurationMs());
        crossFadeSwitcher.setCurrentValue(AppSettings.getInstance().getCrossFadeDurationMs());

        playOnPlugCheckBox.setChecked(AppSettings.getInstance().isPlayOnPlug());
        pauseOnUnplugCheckBox.setChecked(AppSettings.getInstance().isPauseOnUnplug());
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    protected void initViews() {
        crossFadeCheckBox = (CheckedTextView) findViewById(R.id.g);

        crossFadeSwitcher = (MyViewSwitcher) findViewById(R.id.Y0);
        if (crossFadeSwitcher != null) {
            crossFadeSwitcher.setMin(1000);
            crossFadeSwitcher.setMax(5000);
            crossFadeSwitcher.setUnit(getString(R.string.r2));
            crossFadeSwitcher.setTitle(getString(R.string.x));
        }

        View crossFadeRow = findViewById(R.id.y0);
        if (crossFadeRow != null) {
            // Tapping the row flips the checkbox and re-derives whether the duration switcher can
            // be edited; stored settings are not touched until onPause.
            crossFadeRow.setOnClickListener(view -> {
                crossFadeCheckBox.setChecked(!crossFadeCheckBox.isChecked());
                setCrossFadeSwitcherEnabled(crossFadeCheckBox.isChecked());
            });
        }

        fadeCheckBox = (CheckedTextView) findViewById(R.id.q);

        fadeSwitcher = (MyViewSwitcher) findViewById(R.id.Z0);
        if (fadeSwitcher != null) {
            fadeSwitcher.setMin(250);

            fadeSwitcher.setMax(2000);
            fadeSwitcher.setUnit(getString(R.string.r2));
            fadeSwitcher.setTitle(getString(R.string.J));
        }

        View fadeRow = findViewById(R.id.C0);
        if (fadeRow != null) {
            fadeRow.setOnClickListener(view -> {
                fadeCheckBox.setChecked(!fadeCheckBox.isChecked());
                setFadeSwitcherEnabled(fadeCheckBox.isChecked());
            });
        }

        View resetRow = findViewById(R.id.Q0);
        if (resetRow != null) {
            resetRow.setOnClickListener(view -> showResetDialog());
        }

        playOnPlugCheckBox = (CheckedTextView) findViewById(R.id.f);
        // The headset toggles handle their own clicks and have no dependent views.
        playOnPlugCheckBox.setOnClickListener(view -> playOnPlugCheckBox.setChecked(!playOnPlugCheckBox.isChecked()));

        pauseOnUnplugCheckBox = (CheckedTextView) findViewById(R.id.e);
        pauseOnUnplugCheckBox.setOnClickListener(view -> pauseOnUnplugCheckBox.setChecked(!pauseOnUnplugCheckBox.isChecked()));

        // Loading comes last, after all lookups and listeners, because it writes into every field
        // set above.
        loadSettings();
    }

    @Override
    public String getTitle() {
        return getString(R.string.t);
    }

    @Override
    protected void setupViews() {
        // no-op
    }

    @Override
    public void onPause() {
        super.onPause();

        // All six values are written on every pause, whether or not a reset happened. A reset that
        // is never followed by a pause has still reached AppSettings, because applyDefaultValues
        // wrote it there directly.
        AppSettings.getInstance().setCrossFadeEnabled(crossFadeCheckBox.isChecked());
        AppSettings.getInstance().setFadeEnabled(fadeCheckBox.isChecked());
        AppSettings.getInstance().setCrossFadeDurationMs(crossFadeSwitcher.getValue());
        AppSettings.getInstance().setFadeDurationMs(fadeSwitcher.getValue());
        AppSettings.getInstance().setPlayOnPlug(playOnPlugCheckBox.isChecked());
        AppSettings.getInstance().setPauseOnUnplug(pauseOnUnplugCheckBox.isChecked());
        AppSettings.getInstance().saveInBackground(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.P;
    }
}
