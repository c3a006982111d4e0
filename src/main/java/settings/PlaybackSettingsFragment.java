/*
 * Manages the artwork options page: three CheckedTextView toggles, where the master toggle
 * controls whether the two sub rows are enabled, plus a row that trims the image disk cache after
 * confirmation. initViews finds the views and loads their state from the ToggleSettings returned
 * by AppSettings.getArtworkSettings. setupViews makes each row click flip its checkbox, and
 * onPause copies the three checked states back and saves AppSettings in the background. Toggles
 * change only the views until the page is paused.
 */
package settings;

import android.view.View;
import android.widget.CheckedTextView;

import app.image.ImageLoader;
import app.settings.AppSettings;
import app.settings.ToggleSettings;

import com.jallevia.app.x.R;

public class PlaybackSettingsFragment extends SettingPageFragment {

    /**
     * The row views take the clicks, while the CheckedTextView fields hold the state; onPause
     * reads only the checkboxes.
     */
    private View mainToggleRow;
    private View subRowOne;
    private View subRowTwo;
    private View resetRow;

    private CheckedTextView onlineArtworkOption;
    private CheckedTextView connectedOnlyOption;
    private CheckedTextView largeImagesOption;

    /**
     * The two sub rows follow the master toggle, so they are disabled whenever onlineArtworkOption is
     * unchecked.
     */
    private void setSubRowsEnabled(boolean enabled) {
        subRowOne.setEnabled(enabled);
        subRowTwo.setEnabled(enabled);
    }

    private void clearArtworkCache() {
        ImageLoader.getInstance().trimDiskCache(System.currentTimeMillis());
    }

    private void showResetDialog() {
        // Confirming only trims ImageLoader's disk cache, passing the current time; the checkbox
        // states are left unchanged.
        showConfirmDialog(getString(R.string.k0), (dialogInterface, i) -> clearArtworkCache());
    }

    /**
     * With no options object, the checkboxes keep their layout defaults. Sub-row enablement is
     * derived from onlineArtworkOption after it has been set.
     */
    private void loadSettings() {
        ToggleSettings options = AppSettings.getInstance().getArtworkSettings();
        if (options == null) {
            return;
        }

        onlineArtworkOption.setChecked(options.getOnlineArtworkEnabled());
        connectedOnlyOption.setChecked(options.getConnectedOnly());
        largeImagesOption.setChecked(options.getLargeImages());
        setSubRowsEnabled(onlineArtworkOption.isChecked());
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    protected void initViews() {
        mainToggleRow = findViewById(R.id.z0);
        subRowOne = findViewById(R.id.B0);
        subRowTwo = findViewById(R.id.A0);
        resetRow = findViewById(R.id.H1);
        onlineArtworkOption = (CheckedTextView) findViewById(R.id.h);
        connectedOnlyOption = (CheckedTextView) findViewById(R.id.j);
        largeImagesOption = (CheckedTextView) findViewById(R.id.i);

        loadSettings();
    }

    @Override
    public String getTitle() {
        return getString(R.string.g);
    }

    @Override
    protected void setupViews() {
        // Flipping the master toggle also re-enables or disables the sub rows so they match the
        // new state.
        mainToggleRow.setOnClickListener(v -> {
            onlineArtworkOption.setChecked(!onlineArtworkOption.isChecked());
            setSubRowsEnabled(onlineArtworkOption.isChecked());
        });

        subRowOne.setOnClickListener(v -> connectedOnlyOption.setChecked(!connectedOnlyOption.isChecked()));

        subRowTwo.setOnClickListener(v -> largeImagesOption.setChecked(!largeImagesOption.isChecked()));

        resetRow.setOnClickListener(v -> showResetDialog());
    }

    @Override
    public void onPause() {
        super.onPause();

        // When getArtworkSettings returns null, nothing is saved, mirroring loadSettings; in that
        // case edits made on the page are not kept.
        ToggleSettings options = AppSettings.getInstance().getArtworkSettings();
        if (options == null) {
            return;
        }

        options.setOnlineArtworkEnabled(onlineArtworkOption.isChecked());
        options.setConnectedOnly(connectedOnlyOption.isChecked());
        options.setLargeImages(largeImagesOption.isChecked());
        AppSettings.getInstance().saveInBackground(getActivity());
    }

    @Override
    public int getLayoutId() {
        return R.layout.O;
    }
}
