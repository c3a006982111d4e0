package app.settings;

import java.io.Serializable;

/**
 * Saved as part of AppSettings through Java serialization, so field names and types are part of
 * the saved file format. Every toggle starts on except quietMode.
 */
public class ToggleSettings implements Serializable {
    private boolean notifyEnabled = true;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = true;
    private boolean quietMode = false;

    public boolean getNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean getQuietMode() {
        return quietMode;
    }

    public boolean getVibrateEnabled() {
        return vibrateEnabled;
    }

    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public void setQuietMode(boolean quietMode) {
        this.quietMode = quietMode;
    }
}
