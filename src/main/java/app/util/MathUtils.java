/*
 * Maps value linearly from min..max to newMin..newMax without clamping, so 5 in 0..10 maps to 50
 * in 0..100; a zero-width range gives newMin.
 */
package app.util;

public class MathUtils {

    public static float mapRange(float value, float min, float max, float newMin, float newMax) {
        if (min == max) {
            return newMin;
        }
        if (newMin == newMax) {
            return newMin;
        }
        return (value - min) * (newMax - newMin) / (max - min) + newMin;
    }
}
