package model;

/**
 * How many items an add operation inserted and how many it skipped because they were already
 * there.
 */
public class ContentCounts {
    private int added;
    private int existing;

    public void incrementAdded() {
        added++;
    }

    public void incrementSkipped() {
        existing++;
    }

    public int getAddedCount() {
        return added;
    }

    public int getExistingCount() {
        return existing;
    }
}
