package settings;

import android.view.View;
import android.widget.CheckedTextView;

import app.settings.AppSettings;

import com.jallevia.app.x.R;
import com.jallevia.app.x.view.MyViewSwitcher;

/**
 * Page for auto-play, resume-on-start, their two interval values and two display toggles. Values
 * are read from AppSettings in initViews and written back in onPause.
 */
public class PlaybackTuningFragment extends SettingPageFragment {

    private CheckedTextView firstCheckBox;
    private CheckedTextView secondCheckBox;
    private CheckedTextView thirdCheckBox;
    private CheckedTextView fourthCheckBox;

    private MyViewSwitcher longIntervalSwitcher;
    private MyViewSwitcher shortIntervalSwitcher;

    /**
     * Each switcher is enabled only while its owning checkbox is checked. The long interval
     * follows firstCheckBox and the short interval follows secondCheckBox.
     */
    private void setLongIntervalEnabled(boolean enabled) {
        longIntervalSwitcher.setEnabled(enabled);
    }

    private void setShortIntervalEnabled(boolean enabled) {
        shortIntervalSwitcher.setEnabled(enabled);
    }

    private void showResetDialog() {
        showConfirmDialog(getString(R.string.o0), (dialogInterface, i) -> resetToDefaults());
    }

    /**
     * Defaults are written to AppSettings first, then the views reload from it, so the screen
     * shows what onPause will save. Only four values are reset, and the covers and titles toggles
     * keep their state.
     */
    private void resetToDefaults() {
        applyDefaultValues();
        loadSettings();
    }

    /**
     * 2000 lies inside the long switcher's 1000–5000 range and 500 inside the short switcher's
     * 250–2000 range, both set in initViews.
     */
    private void applyDefaultValues() {
        AppSettings.getInstance().setAutoPlay(true);
        AppSettings.getInstance().setResumeOnStart(true);
        AppSettings.getInstance().setCrossFadeDurationMs(2000);
        AppSettings.getInstance().setFadeDurationMs(500);
    }

    /**
     * Each enablement call comes right after its checkbox is set, so it matches the loaded value.
     */
    private void loadSettings() {
        firstCheckBox.setChecked(AppSettings.getInstance().isAutoPlay());
        setLongIntervalEnabled(firstCheckBox.isChecked());

        secondCheckBox.setChecked(AppSettings.getInstance().isResumeOnStart());
        setShortIntervalEnabled(secondCheckBox.isChecked());

        shortIntervalSwitcher.setCurrentValue(AppSettings.getInstance().getFadeDurationMs());
        longIntervalSwitcher.setCurrentValue(AppSettings.getInstance().getCrossFadeDurationMs());

        thirdCheckBox.setChecked(AppSettings.getInstance().isShowCovers());
        fourthCheckBox.setChecked(AppSettings.getInstance().isShowTitles());
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    /**
     * Click listeners are attached here rather than in setupViews, which stays empty.
     */
    @Override
    protected void initViews() {
        firstCheckBox = (CheckedTextView) findViewById(R.id.g);

        longIntervalSwitcher = (MyViewSwitcher) findViewById(R.id.Y0);
        if (longIntervalSwitcher != null) {
            // Both switchers use the same R.string.r2 unit label. The long range is 1000–5000 and
            // the short range is 250–2000.
            longIntervalSwitcher.setMin(1000);
            longIntervalSwitcher.setMax(5000);
            longIntervalSwitcher.setUnit(getString(R.string.r2));
            longIntervalSwitcher.setTitle(getString(R.string.x));
        }

        View longIntervalRow = findViewById(R.id.y0);
        if (longIntervalRow != null) {
            longIntervalRow.setOnClickListener(view -> {
                firstCheckBox.setChecked(!firstCheckBox.isChecked());
                setLongIntervalEnabled(firstCheckBox.isChecked());
            });
        }

        secondCheckBox = (CheckedTextView) findViewById(R.id.q);

        shortIntervalSwitcher = (MyViewSwitcher) findViewById(R.id.Z0);
        if (shortIntervalSwitcher != null) {
            shortIntervalSwitcher.setMin(250);

            shortIntervalSwitcher.setMax(2000);
            shortIntervalSwitcher.setUnit(getString(R.string.r2));
            shortIntervalSwitcher.setTitle(getString(R.string.J));
        }

        View shortIntervalRow = findViewById(R.id.C0);
        if (shortIntervalRow != null) {
            shortIntervalRow.setOnClickListener(view -> {
                secondCheckBox.setChecked(!secondCheckBox.isChecked());
                setShortIntervalEnabled(secondCheckBox.isChecked());
            });
        }

        View resetRow = findViewById(R.id.Q0);
        if (resetRow != null) {
            resetRow.setOnClickListener(view -> showResetDialog());
        }

        thirdCheckBox = (CheckedTextView) findViewById(R.id.f);
        // The two display checkboxes toggle themselves on click and have no dependent controls.
        thirdCheckBox.setOnClickListener(view -> thirdCheckBox.setChecked(!thirdCheckBox.isChecked()));

        fourthCheckBox = (CheckedTextView) findViewById(R.id.e);
        fourthCheckBox.setOnClickListener(view -> fourthCheckBox.setChecked(!fourthCheckBox.isChecked()));

        // Loaded last, after every field is assigned, because loadSettings reads all six views.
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

        // Every value is written back to the singleton on each pause, then persisted in the
        // background.
        AppSettings.getInstance().setAutoPlay(firstCheckBox.isChecked());
        AppSettings.getInstance().setResumeOnStart(secondCheckBox.isChecked());
        AppSettings.getInstance().setCrossFadeDurationMs(longIntervalSwitcher.getValue());
        AppSettings.getInstance().setFadeDurationMs(shortIntervalSwitcher.getValue());
        AppSettings.getInstance().setShowCovers(thirdCheckBox.isChecked());
        AppSettings.getInstance().setShowTitles(fourthCheckBox.isChecked());
        AppSettings.getInstance().saveInBackground(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.P;
    }
}
