package app.ui;

/**
 * Holds a global flag that is reset once it is read
 */
public class ToggleState {
    private static ToggleState instance = new ToggleState();
    private boolean flag = false, enabled = false;

    public static ToggleState getInstance() {
        return instance;
    }

    /**
     * Returns the flag and clears it, so a set(true) is seen by one read only.
     */
    public boolean consume() {
        boolean current = flag;
        flag = false;
        return current;
    }

    public void set(boolean flag) {
        this.flag = flag;
    }
}
