package effects;

import android.media.audiofx.BassBoost;
import android.util.Log;

import app.settings.AppSettings;
import audio.EqualizerPreset;
import audio.PlayerEffects;

/**
 * The audio effects on one player's audio session: the equalizer and the bass boost. The saved
 * effect settings are applied when it is made. setEnabled switches the equalizer and
 * setBassBoostEnabled the bass boost; a device without effects gets none.
 */
public class Equalizer {
    private static final String TAG = "Equalizer";
    /**
     * BassBoost strengths run from 0 to 1000.
     */
    private static final int MAX_LEVEL = 1000;

    private android.media.audiofx.Equalizer equalizer;
    private BassBoost bassBoost;

    public Equalizer(int audioSessionId) {
        try {
            equalizer = new android.media.audiofx.Equalizer(0, audioSessionId);
        } catch (RuntimeException e) {
            Log.e(TAG, "No equalizer", e);
        }
        try {
            bassBoost = new BassBoost(0, audioSessionId);
        } catch (RuntimeException e) {
            Log.e(TAG, "No bass boost", e);
        }

        AppSettings settings = AppSettings.getInstance();
        PlayerEffects effects = settings == null ? null : settings.getPlayerEffects();
        if (effects == null) {
            return;
        }
        EqualizerPreset preset = settings.getEqualizerPresets() == null ? null : effects.getCurrentPreset();
        if (preset != null && preset.getBandLevels() != null) {
            int[] levels = preset.getBandLevels();
            for (int band = 0; band < levels.length; band++) {
                setBandLevel((short) band, (short) levels[band]);
            }
        }
        setBassBoostStrength((short) effects.getBassBoostLevel());
        setEnabled(effects.isEqualizerEnabled());
        setBassBoostEnabled(effects.isBassBoostEnabled());
    }

    public static int getMaxLevel() {
        return MAX_LEVEL;
    }

    /**
     * Switches the equalizer on or off.
     */
    public void setEnabled(boolean enabled) {
        try {
            if (equalizer != null) {
                equalizer.setEnabled(enabled);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setEnabled", e);
        }
    }

    /**
     * Switches the bass boost on or off.
     */
    public void setBassBoostEnabled(boolean enabled) {
        try {
            if (bassBoost != null) {
                bassBoost.setEnabled(enabled);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setBassBoostEnabled", e);
        }
    }

    /**
     * The bass-boost strength, 0 to getMaxLevel().
     */
    public void setBassBoostStrength(short strength) {
        try {
            if (bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength((short) Math.max(0, Math.min(MAX_LEVEL, strength)));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setBassBoostStrength", e);
        }
    }

    /**
     * The level of one equalizer band in millibels; bands the device lacks are skipped and the
     * level is kept inside the device's range.
     */
    public void setBandLevel(short band, short level) {
        try {
            if (equalizer != null && band >= 0 && band < equalizer.getNumberOfBands()) {
                short[] range = equalizer.getBandLevelRange();
                equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], level)));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setBandLevel", e);
        }
    }

    public void release() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
    }
}
