/*
 * Builds equalizer presets from a fixed table of levels and a localized array of names. create
 * returns the custom preset for any negative index, with id -1 and five levels at zero. For any
 * other index it returns the table row and the name at that index, and the row is cloned, so edits
 * to the returned levels never change the table. The static getters give the band count and the
 * level limits for callers that lay out or clamp the bands.
 */
package audio;

import android.content.Context;

import com.jallevia.app.x.R;

import java.io.Serializable;

/**
 * A named set of equalizer band levels (millibels). Index -1 is the custom preset that keeps the
 * user's own levels; 0 to 9 are the built-in presets.
 */
public class EqualizerPreset implements Serializable {
    private static final int BAND_COUNT = 5;
    private static final int MIN_BAND_LEVEL = -1500;
    private static final int MAX_BAND_LEVEL = 1500;
    /**
     * Row i is built-in preset i; each row has BAND_COUNT levels in millibels, all inside the min
     * and max limits.
     */
    private static final int[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {300, 0, 0, 200, -100},
            {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300},
            {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500},
    };

    private final int id;
    private final String name;
    private int[] bandLevels;

    private EqualizerPreset(int id, String name, int[] bandLevels) {
        this.id = id;
        this.name = name;
        this.bandLevels = bandLevels;
    }

    public static EqualizerPreset create(Context context, int index) {
        // Any negative index gives the custom preset, not only -1; an index past the end of the
        // name array or of the table throws ArrayIndexOutOfBoundsException.
        if (index < 0) {
            return new EqualizerPreset(-1, context.getString(R.string.J1), new int[BAND_COUNT]);
        }
        String[] names = context.getResources().getStringArray(R.array.eq_presets);
        return new EqualizerPreset(index, names[index], PRESET_LEVELS[index].clone());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int[] getBandLevels() {
        // Returns the stored array itself, so a caller that writes into it changes this preset.
        return bandLevels;
    }

    public void setBandLevels(int[] bandLevels) {
        this.bandLevels = bandLevels;
    }

    public static int getBandCount() {
        return BAND_COUNT;
    }

    public static int getMinBandLevel() {
        return MIN_BAND_LEVEL;
    }

    public static int getMaxBandLevel() {
        return MAX_BAND_LEVEL;
    }
}
