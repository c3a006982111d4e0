/*
 * Serializable speed and pitch settings, each with an enabled flag and a value that starts at 1.0
 * and is kept within 0.1 to 3.0 by its setter.
 */
package app.settings;

import java.io.Serializable;

public class SpeedSettings implements Serializable {
    private boolean speedEnabled = true;
    private float speed = 1.f;
    private boolean pitchEnabled = true;
    private float pitch = 1.f;

    /**
     * These limits match the bounds that setSpeed and setPitch clamp to.
     */
    public float getMaxSpeed() {
        return 3.f;
    }

    public float getMinSpeed() {
        return 0.1f;
    }

    public float getPitch() {
        return pitch;
    }

    public float getSpeed() {
        return speed;
    }

    public float getMaxPitch() {
        return 3.f;
    }

    public float getMinPitch() {
        return 0.1f;
    }

    public boolean isPitchEnabled() {
        return pitchEnabled;
    }

    public boolean isSpeedEnabled() {
        return speedEnabled;
    }

    public void setPitchEnabled(boolean pitchEnable) {
        this.pitchEnabled = pitchEnable;
    }

    public void setPitch(float pitch) {
        // Out-of-range values are clamped, not rejected: setPitch(5f) stores 3.0 and
        // setPitch(0.05f) stores 0.1. NaN fails both comparisons and is stored as is.
        if (pitch < 0.1f) {
            pitch = 0.1f;
        } else if (pitch > 3.f) {
            pitch = 3.f;
        }

        this.pitch = pitch;
    }

    public void setSpeed(float speed) {
        if (speed < 0.1f) {
            speed = 0.1f;
        } else if (speed > 3.f) {
            speed = 3.f;
        }

        this.speed = speed;
    }

    public void setSpeedEnabled(boolean speedEnabled) {
        this.speedEnabled = speedEnabled;
    }
}
