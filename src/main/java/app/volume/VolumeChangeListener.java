/*
 * Callback that receives a new volume as a float value.
 */
package app.volume;

public interface VolumeChangeListener {
    void onVolumeChanged(float volume);
}
