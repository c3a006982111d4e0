/*
 * Holds the rows from one load. The list may be null; hasData and getCount treat null like an
 * empty list, giving false and 0.
 */
package app.loader;

import java.util.List;

import model.ListItem;

/**
 * The result of one list load: the rows a library page shows.
 */
public class LoadResult {
    private List<? extends ListItem> items;

    public LoadResult() {
    }

    public LoadResult(List<? extends ListItem> items) {
        this.items = items;
    }

    public void setItems(List<? extends ListItem> items) {
        this.items = items;
    }

    public List<? extends ListItem> getItems() {
        return items;
    }

    public boolean hasData() {
        return items != null && !items.isEmpty();
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }
}
