/*
 * Four serializable boolean flags, three starting true and one false, each read and written
 * through a matching getter and setter; AppSettings hands this object out from getArtworkSettings.
 */
package app.settings;

import java.io.Serializable;

public class ToggleSettings implements Serializable {
    private boolean notifyEnabled = true;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = true;
    private boolean quietMode = false;

    /**
     * Backed by notifyEnabled, the same field that setOnlineArtworkEnabled writes.
     */
    public boolean getOnlineArtworkEnabled() {
        return notifyEnabled;
    }

    public boolean getSearchFirst() {
        return quietMode;
    }

    public boolean getLargeImages() {
        return vibrateEnabled;
    }

    public boolean getConnectedOnly() {
        return soundEnabled;
    }

    public void setOnlineArtworkEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setConnectedOnly(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setLargeImages(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public void setSearchFirst(boolean quietMode) {
        this.quietMode = quietMode;
    }
}
