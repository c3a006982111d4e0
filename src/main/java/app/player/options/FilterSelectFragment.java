/*
 * Lets the user pick which audio file extensions the storage scanner accepts, using six check
 * rows. initVars copies the extension list, initViews binds the six rows in a fixed order and
 * restores their text and checks from the saved set, and setupViews makes each row toggle on tap.
 * Confirm requires at least one checked row, then writes the checked texts as the new allowed set
 * and saves settings in the background.
 */
package app.player.options;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.settings.AppSettings;
import app.settings.StorageScanner;
import app.theme.ThemeManager;
import app.util.CommonUtils;

public class FilterSelectFragment extends BaseFragment2 {

    private List<CheckedTextView> checkBoxes;
    private List<String> options;

    public FilterSelectFragment() {
    }

    /**
     * Refuses an empty choice: with no row checked, a pinned snackbar is shown and the dialog
     * stays open; otherwise the choice is saved and the dialog closes.
     */
    private void onConfirm() {
        boolean checked = false;
        if (CommonUtils.isNotEmpty(checkBoxes)) {
            for (CheckedTextView checkedTextView : checkBoxes) {
                if (checkedTextView.isChecked()) {
                    checked = true;
                    break;
                }
            }
        }
        if (!checked) {
            showPinnedSnackBar(getString(R.string.J0));
            return;
        }
        saveSelection();
        dismissAllowingStateLoss();
    }

    /**
     * Each row's text is stored as an extension, so the text must be the extension string that
     * restoreSelection wrote. The set is not empty here, because this is only reached after
     * onConfirm found a checked row.
     */
    private void saveSelection() {
        Set<String> set = new HashSet<>();
        for (CheckedTextView checkedTextView : checkBoxes) {
            if (checkedTextView.isChecked()) {
                set.add(checkedTextView.getText().toString());
            }
        }
        if (set.size() > 0) {
            AppSettings.getInstance().getStorageScanner().setAllowedExtensions(set);
            AppSettings.getInstance().saveInBackground(getContext());
        }
    }

    private void restoreSelection() {
        // Row i shows extension i, so the two lists must have the same length; with six rows and a
        // different count of extensions, the dialog closes at once.
        if (!CommonUtils.isNotEmpty(checkBoxes) || !CommonUtils.isNotEmpty(options) || checkBoxes.size() != options.size()) {
            dismissAllowingStateLoss();
            return;
        }
        Set<String> set = AppSettings.getInstance().getStorageScanner().getAllowedExtensions();
        // With no saved set, the rows keep their layout text and checked state.
        if (set != null && set.size() > 0) {
            for (int i = 0; i < options.size(); i++) {
                checkBoxes.get(i).setText(options.get(i));
                checkBoxes.get(i).setChecked(set.contains(options.get(i)));
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.s;
    }

    @Override
    protected void initVars() {
        super.initVars();
        // A copy of the scanner's extension array; its order decides which row shows which
        // extension.
        options = new ArrayList<>(Arrays.asList(StorageScanner.audioExtensions));
    }

    @Override
    protected void initViews() {
        super.initViews();
        CheckedTextView checkedTextView1 = findViewById(R.id.k);
        CheckedTextView checkedTextView2 = findViewById(R.id.l);
        CheckedTextView checkedTextView3 = findViewById(R.id.m);
        CheckedTextView checkedTextView4 = findViewById(R.id.n);
        CheckedTextView checkedTextView5 = findViewById(R.id.o);
        CheckedTextView checkedTextView6 = findViewById(R.id.p);
        checkBoxes = new ArrayList<>();
        checkBoxes.add(checkedTextView1);
        checkBoxes.add(checkedTextView2);
        checkBoxes.add(checkedTextView3);
        checkBoxes.add(checkedTextView4);
        checkBoxes.add(checkedTextView5);
        checkBoxes.add(checkedTextView6);
        restoreSelection();
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        ThemeManager.getInstance().tintViewGroup((ViewGroup) rootView);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        if (CommonUtils.isNotEmpty(checkBoxes)) {
            for (CheckedTextView checkedTextView : checkBoxes) {
                checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        checkedTextView.setChecked(!checkedTextView.isChecked());
                    }
                });
            }
        }
        View confirmButton = findViewById(R.id.K);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onConfirm();
                }
            });
        }
    }
}
