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

    public void incrementInserted() {
        incrementAdded();
    }

    public void incrementSkipped() {
        existing++;
    }

    public int getAddedCount() {
        return added;
    }

    public int getCount() {
        return added;
    }

    public int getSongCount() {
        return added;
    }

    public int getExistingCount() {
        return existing;
    }

    public int getFolderCount() {
        return existing;
    }
}
