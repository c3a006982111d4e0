/*
 * Drives a five-band equalizer panel: one vertical slider per band, a preset name that opens a
 * preset menu, and an on/off label. Slider progress runs from zero to the max-minus-min band
 * range, so each conversion adds or subtracts the minimum band level. Choosing a preset moves the
 * sliders and pushes their levels to the player through adjustEQ. Moving a slider pushes that band
 * live. Releasing a slider saves all slider levels into the first preset and selects id -1. The
 * enabled flag and preset id live in AppSettings' player effects.
 */
package app.player.effects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import action.ActionItem;
import action.ActionItemClickListener;

import audio.EqualizerPreset;
import audio.PlayerEffects;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import menu.ActionMenu;

import app.settings.AppSettings;

import app.theme.ThemeManager;

import app.util.AppFacade;
import app.util.CommonUtils;

public class EqualizerFragment extends BasePlayerFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Kept in band order. A slider's list index is the band index passed to adjustEQ.
     */
    private List<VerticalSeekBar> sliders;
    private TextView presetName;

    private TextView eqEnableLabel;
    private View eqContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.C;
    }

    @Override
    protected void initViews() {
        eqEnableLabel = findViewById(R.id.T1);
        eqContainer = findViewById(R.id.V2);

        presetName = findViewById(R.id.k2);
        // Example: band levels from -1500 to 1500 give a range of 3000, so progress 0 means -1500
        // and progress 1500 means 0.
        int range = EqualizerPreset.getMaxBandLevel()
                - EqualizerPreset.getMinBandLevel();

        VerticalSeekBar sliderOne = findViewById(R.id.t1);
        sliderOne.setMax(range);

        sliders = new ArrayList<>();
        sliders.add(sliderOne);

        VerticalSeekBar sliderTwo = findViewById(R.id.r1);
        sliderTwo.setMax(range);
        sliders.add(sliderTwo);

        VerticalSeekBar sliderThree = findViewById(R.id.u1);
        sliderThree.setMax(range);
        sliders.add(sliderThree);

        VerticalSeekBar sliderFour = findViewById(R.id.s1);
        sliderFour.setMax(range);
        sliders.add(sliderFour);

        VerticalSeekBar sliderFive = findViewById(R.id.q1);
        sliderFive.setMax(range);
        sliders.add(sliderFive);

        for (VerticalSeekBar slider : sliders) {
            // Listeners attach before applyPreset runs below, so its programmatic progress changes
            // also reach onProgressChanged.
            slider.setOnSeekBarChangeListener(this);
        }

        PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
        if (data != null) {
            applyPreset(data.getCurrentPreset());
        }

        // Renders the enabled state once at setup, which includes the AppFacade call when the
        // equalizer is on.
        updateEqState();
    }

    private void applyBandLevels(int[] bandLevels) {
        // A band array whose length differs from the equalizer's band count is rejected with a
        // message, and the sliders keep their positions.
        if (bandLevels.length != EqualizerPreset.getBandCount()) {
            showShortSnackBar(getString(R.string.a1));
            return;
        }

        // Slider progress starts at zero, so levels are shifted by the minimum band level.
        for (int i = 0; i < bandLevels.length; i++) {
            VerticalSeekBar view = sliders.get(i);
            if (view != null) {
                // With a minimum of -1500, level 300 becomes progress 1800.
                view.setProgress(bandLevels[i] + Math.abs(EqualizerPreset.getMinBandLevel()));
            }
        }
    }

    /**
     * Finds the band index of a slider by equality search. Returns -1 when the list is empty or
     * the slider is not one of the bands.
     */
    private int indexOfSlider(SeekBar slider) {
        if (!CommonUtils.isNotEmpty(sliders)) {
            return -1;
        }

        for (int i = 0; i < sliders.size(); i++) {
            if (sliders.get(i).equals(slider)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A null preset only shows the message. Otherwise it stores the preset id, shows the name,
     * moves the sliders, then applies every slider's level.
     */
    private void applyPreset(EqualizerPreset preset) {
        if (preset == null) {
            showShortSnackBar(getString(R.string.a1));
            return;
        }
        PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
        if (data != null) {
            data.setPresetId(preset.getId());
        }

        presetName.setText(preset.getName());

        applyBandLevels(preset.getBandLevels());
        // Reads levels back from the sliders rather than from the preset array. After a rejected
        // array, this re-applies the sliders' existing levels.
        applySliderLevels();
    }

    private void applySliderLevels() {
        if (!CommonUtils.isNotEmpty(sliders)) {
            return;
        }

        for (int i = 0; i < sliders.size(); i++) {
            // Reverses the shift in applyBandLevels: progress 1800 with a minimum of -1500 yields
            // level 300.
            adjustEQ(i, sliders.get(i).getProgress() + EqualizerPreset.getMinBandLevel());
        }
    }

    private void updateEqUi(boolean enabled) {
        if (enabled) {
            final AppCompatActivity act = (AppCompatActivity) getActivity();
            // AppFacade.showAd is called with the host activity each time the on state is
            // rendered.
            AppFacade.showAd(act);

            eqEnableLabel.setText(getString(R.string.x1));
            eqEnableLabel.setAlpha(1);
            eqContainer.setAlpha(1);
            logConfigEvent("equalizer", "on");
        } else {
            eqEnableLabel.setText(getString(R.string.v1));
            eqEnableLabel.setAlpha(.45f);
            eqContainer.setAlpha(.45f);
            logConfigEvent("equalizer", "off");
        }
    }

    private void showPresetMenu() {
        final List<EqualizerPreset> presets = AppSettings.getInstance().getEqualizerPresets();
        if (!CommonUtils.isNotEmpty(presets)) {
            return;
        }

        final List<ActionItem> items = new ArrayList<>();
        // Items are built in presets order, so the menu index in onActionItemClicked selects the
        // matching preset. The item id is that index: the menu draws id -1 (the custom preset's
        // id) as a separator.
        for (EqualizerPreset preset : presets) {
            items.add(new ActionItem(items.size(), 0, preset.getName()));
        }

        ActionMenu actionMenu = new ActionMenu(getContext());
        actionMenu.setOnActionItemClickedListener(new ActionItemClickListener() {
            @Override
            public void onActionItemClicked(int index, ActionItem item) {
                // The index selects from the list fetched when this menu was opened.
                applyPreset(presets.get(index));
            }
        });
        actionMenu.show(presetName, items);

        // An EQActivity host is given the menu through setPopupMenu.
        if (getActivity() instanceof EQActivity) {
            ((EQActivity) getActivity()).setPopupMenu(actionMenu);
        }
    }

    private void updateEqState() {
        PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
        if (data == null) {
            return;
        }

        updateEqUi(data.isEqualizerEnabled());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int index = indexOfSlider(seekBar);
        // Events from a slider outside the list are ignored.
        if (index == -1) {
            return;
        }

        // fromUser is not checked, so programmatic progress changes apply to the player too.
        adjustEQ(index, progress + EqualizerPreset.getMinBandLevel());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The preset label switches to the R.string.J1 text as soon as a drag starts, before any
        // level is saved.
        presetName.setText(getString(R.string.J1));
        if (seekBar.getParent() != null) {
            // Stops the parent from intercepting the drag. onStopTrackingTouch releases this lock.
            seekBar.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getParent() != null) {
            seekBar.getParent().requestDisallowInterceptTouchEvent(false);
        }

        if (CommonUtils.isNotEmpty(sliders)) {
            // When data is null, the custom preset's levels are still saved but the selected id is
            // left unchanged.
            PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
            List<EqualizerPreset> presets = AppSettings.getInstance().getEqualizerPresets();
            if (!CommonUtils.isNotEmpty(presets)) {
                return;
            }

            // Manual slider levels are kept in the first preset, the custom one, which becomes the
            // selected preset.
            EqualizerPreset preset = presets.get(0);

            int size = EqualizerPreset.getBandCount();
            int[] levels = new int[size];

            // Saving is skipped when the slider count and the band count differ, so the custom
            // preset keeps its old levels.
            if (sliders.size() != size) {
                return;
            }

            for (int i = 0; i < sliders.size(); i++) {
                levels[i] = sliders.get(i).getProgress() + EqualizerPreset.getMinBandLevel();
            }

            // Replaces the custom preset's levels with all current slider values, not just the
            // slider that was dragged.
            preset.setBandLevels(levels);
            // -1 is the custom preset's id.
            if (data != null) {
                data.setPresetId(-1);
            }
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme == null) return;

        ((CardView) mRootView).setCardBackgroundColor(theme.getDialogColor());
        ThemeManager.getInstance().tintViewGroup((ViewGroup) mRootView);

        // The container's accent background is set after tinting the root group.
        eqContainer.setBackgroundColor(theme.getAccentColor());
    }

    @Override
    protected void setupViews() {
        presetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetMenu();
            }
        });

        eqEnableLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
                if (data == null) return;

                data.setEqualizerEnabled(!data.isEqualizerEnabled());
                // The flag is flipped and applied to the player, then the label is redrawn from
                // the stored value.
                setEQEnable(data.isEqualizerEnabled());

                updateEqState();
            }
        });
    }
}
