/*
 * Holds four serializable ints, a position that starts at 0 and three values that start at -1,
 * exposed through getters and setters.
 */
package app.settings;

import java.io.Serializable;

public class IndexState implements Serializable {
    private int currentValue;
    private int firstValue = -1;
    private int secondValue = -1;
    private int thirdValue = -1;

    public IndexState() {}

    /**
     * Copies all four values from another state; a null argument leaves this one unchanged.
     */
    public void copyFrom(IndexState state) {
        if (state == null) {
            return;
        }

        setFirstValue(state.getFirstValue());
        setSongId(state.getSongId());
        setSongIndex(state.getSongIndex());
        setPosition(state.getPosition());
    }

    public int getPosition() {
        return currentValue;
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSongId() {
        return secondValue;
    }

    public int getSongIndex() {
        return thirdValue;
    }

    public void setPosition(int currentValue) {
        this.currentValue = currentValue;
    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setSongId(int secondValue) {
        this.secondValue = secondValue;
    }

    public void setSongIndex(int thirdValue) {
        this.thirdValue = thirdValue;
    }

    @Override
    public String toString() {
        // Prints firstValue, songId, songIndex and position in that order; a new instance prints
        // [-1][-1][-1][0].
        return String.format("[%1$s][%2$s][%3$s][%4$s]", firstValue, secondValue, thirdValue, currentValue);
    }
}
