/*
 * Shows the songs of one library item from a list that is pushed in rather than loaded: loadItems
 * yields null and loadIfNeeded skips the base load unless isLazyLoad returns true. setItems sorts
 * the given list by the app-wide sort order and hands it to onLoadResult. onSortChanged re-sorts
 * whatever the adapter already holds the same way. The item's type decides which go-to-folder,
 * album and artist actions appear.
 */
package com.jallevia.app.x.screen.library.fragment;

import app.settings.AppSettings;
import app.ui.list.SongListFragment;
import app.util.CommonUtils;
import model.ListItem;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.loader.LoadResult;

public class SongByLibraryItemFragment extends SongListFragment {
    /**
     * Returning true in a subclass restores the base class's own loading in loadIfNeeded.
     */
    protected boolean isLazyLoad() {
        return false;
    }

    @Override
    protected void loadIfNeeded() {
        if (isLazyLoad()) {
            super.loadIfNeeded();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.A;
    }

    @Override
    protected boolean canShowGoToArtist() {
        // The go-to entries depend on the item type. With no item set, they are off.
        return libraryItem != null && libraryItem.getType() != 4;
    }

    @Override
    protected List<? extends ILibraryItem> loadItems() {
        return null; //always return null
    }

    @Override
    public boolean canSort() {
        return true;
    }

    @Override
    protected boolean canShowGoToFolder() {
        // Type 2 hides the go-to-folder action, and so does a missing item.
        return (libraryItem != null && libraryItem.getType() != 2);
    }

    @Override
    protected boolean canShowGoToAlbum() {
        // Type 4 hides this action, the same rule as go-to-artist.
        return libraryItem != null && libraryItem.getType() != 4;
    }

    @Override
    public void onSortChanged(int order) {
        super.onSortChanged(order);

        // Only ILibraryItem entries are copied, so other ListItem rows are dropped from the
        // re-sorted list; an empty adapter leaves the list untouched.
        List<ILibraryItem> tempList = new ArrayList<>();
        if (CommonUtils.isNotEmpty(adapter.getItemList())) {
            for (ListItem item : adapter.getItemList()) if (item instanceof ILibraryItem) tempList.add((ILibraryItem) item);
            setItems(tempList);
        }
    }

    // The item whose songs this list shows; its type decides which song actions are offered.
    public void setLibraryItem(LibraryItem libraryItem) {
        this.libraryItem = libraryItem;
    }

    public void setItems(List<? extends ILibraryItem> items) {
        // The result carries the sorted list, or the list unchanged when it is null or empty.
        LoadResult result = new LoadResult();
        result.setItems(sortItems(items));
        onLoadResult(result);
    }

    private List<? extends ILibraryItem> sortItems(List<? extends ILibraryItem> songs) {
        if (canSort() && CommonUtils.isNotEmpty(songs)) {
            // Collections.sort reorders the caller's list in place instead of making a copy.
            Collections.sort(songs, new Comparator<ILibraryItem>() {
                @Override
                public int compare(ILibraryItem first, ILibraryItem second) {
                    // The sort order is read again on each comparison, so it follows AppSettings
                    // at the moment of sorting.
                    return first.compareBySort(second, AppSettings.getInstance().getSortOrder());
                }
            });
        }
        return songs;
    }
}
