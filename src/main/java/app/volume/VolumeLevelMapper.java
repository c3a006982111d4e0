/*
 * Turns a current step and its maximum into a float volume.
 */
package app.volume;

public interface VolumeLevelMapper {
    float map(int current, int max);
}
