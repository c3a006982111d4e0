package audio;

import app.settings.AppSettings;

import java.io.Serializable;
import java.util.List;

/**
 * The saved audio-effect state: equalizer and bass-boost switches, the bass-boost strength and
 * the selected equalizer preset (-1 = the custom levels).
 */
public class PlayerEffects implements Serializable {
    private boolean equalizerEnabled;
    private boolean bassBoostEnabled;
    private int bassBoostLevel;
    private int presetId = -1;

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public void setEqualizerEnabled(boolean equalizerEnabled) {
        this.equalizerEnabled = equalizerEnabled;
    }

    public boolean isBassBoostEnabled() {
        return bassBoostEnabled;
    }

    public void setBassBoostEnabled(boolean bassBoostEnabled) {
        this.bassBoostEnabled = bassBoostEnabled;
    }

    public int getBassBoostLevel() {
        return bassBoostLevel;
    }

    public void setBassBoostLevel(int bassBoostLevel) {
        this.bassBoostLevel = bassBoostLevel;
    }

    public void setPresetId(int presetId) {
        this.presetId = presetId;
    }

    /**
     * The preset with the saved id from AppSettings' list; the custom preset for -1.
     */
    public EqualizerPreset getCurrentPreset() {
        List<EqualizerPreset> presets = AppSettings.getInstance().getEqualizerPresets();
        for (EqualizerPreset preset : presets) {
            if (preset.getId() == presetId) {
                return preset;
            }
        }
        return presets.get(0);
    }
}
