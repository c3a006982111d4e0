/*
 * Models one folder in a selectable folder tree: a path, links to its parent and subfolders, and
 * selection state covering the whole folder or only part of it. updateSelection rolls the
 * children's allSelected flags up into this folder and keeps excluded as the list of children that
 * are not fully selected. checkPartial and isChildFolder compare paths by string prefix and check
 * against that list. Only path, allSelected, expandable, partiallySelected and excluded are
 * parcelled. Tree links, depth and the UI flags are transient, so callers must set them again
 * after a FolderItem comes back from a Parcel.
 */
package com.jallevia.app.x.item.extra;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CommonUtils;

import com.jallevia.app.x.adapter.item.XAdapterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderItem extends XAdapterItem implements Serializable {
    /**
     * Parcel factory: createFromParcel hands off to the protected Parcel constructor, so reads
     * stay matched to writeToParcel.
     */
    public static final Parcelable.Creator<FolderItem> CREATOR = new Parcelable.Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel source) {
            return new FolderItem(source);
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };
    private String path;
    /**
     * Tree links are transient and never parcelled, so a restored item has a null parent and null
     * subFolders until the caller sets them.
     */
    private transient FolderItem parent;
    private transient List<FolderItem> subFolders;
    private boolean allSelected;
    /**
     * Children that are not fully selected. They are matched by path through equals, so contains
     * and remove also find a different instance that has the same path.
     */
    private List<FolderItem> excluded;

    private transient boolean selected;
    private boolean partiallySelected;
    private boolean expandable;
    private transient boolean expanded;

    private transient int depth;
    /** Set while the picker lists this folder's subfolders. */
    private transient boolean loading;

    public FolderItem() {
        super();
    }

    @Override
    public boolean equals(Object compareItem) {
        if (compareItem instanceof FolderItem) {
            FolderItem item = (FolderItem) compareItem;
            // Equality is by path only. An item with a null path equals nothing, not even itself.
            return item.getPath() != null && item.getPath().equals(getPath());
        }

        return false;
    }

    /**
     * Sets partiallySelected when any excluded path starts with this folder's path, for example
     * path /music with an excluded /music/rock. It only ever sets the flag, so an earlier true is
     * kept when nothing matches.
     */
    public void checkPartial(List<FolderItem> excludedItems) {
        if (CommonUtils.isNotEmpty(excludedItems)) {
            for (FolderItem item : excludedItems) {
                if (item.getPath().startsWith(getPath())) {
                    partiallySelected = true;
                    break;
                }
            }
        }
    }

    public boolean isChildFolder(FolderItem item) {
        // A null or empty path is never a child. The prefix test below needs this folder's own
        // path to be non-null, because startsWith throws NullPointerException on a null argument.
        if (item == null || item.getPath() == null || item.getPath().length() < 1) {
            return false;
        }

        if (!item.getPath().startsWith(path)) {
            return false;
        }

        // A path that matches is still rejected if the item is listed in excluded.
        if (CommonUtils.isNotEmpty(excluded)) {
            return !excluded.contains(item);
        }

        return true;
    }

    public void updateSelection() {
        // Rebuilds this folder's state from its subfolders. For example, child A fully selected
        // and child B not gives excluded [B], allSelected false and partiallySelected true. With
        // no subfolders, partiallySelected becomes false and allSelected keeps its value.
        if (excluded == null) {
            excluded = new ArrayList<>();
        }

        partiallySelected = false;
        if (CommonUtils.isNotEmpty(subFolders)) {
            boolean allChildrenSelected = true;
            for (FolderItem item : subFolders) {
                if (item.isAllSelected()) {
                    partiallySelected = true;
                    excluded.remove(item);
                }
                else if (!item.isAllSelected()) {
                    // The contains check stops excluded from gaining duplicate paths when this
                    // method runs more than once.
                    if (!excluded.contains(item)) {
                        excluded.add(item);
                    }
                    allChildrenSelected = false;
                }
            }
            allSelected = allChildrenSelected;
        }
    }

    //---------------------------------------------------------------------------------
    //---------------------- Getter, Setter --------------------------------------------
    @Override
    public int getViewType() {
        return 90;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FolderItem getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public List<FolderItem> getSubFolders() {
        return subFolders;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isPartiallySelected() {
        return partiallySelected;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setParent(FolderItem parent) {
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSubFolders(List<FolderItem> subFolders) {
        this.subFolders = subFolders;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setPartiallySelected(boolean partiallySelected) {
        this.partiallySelected = partiallySelected;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * A storage root can always be opened in the picker.
     */
    /** A storage root can always be opened to list its folders. */
    public void setStorageRoot(boolean storageRoot) {
        // Passing false leaves expandable as it was, so this method never clears it.
        if (storageRoot) {
            expandable = true;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Fields are written in the order the Parcel constructor reads them, after the superclass
        // data. Changing one side without the other shifts every field that follows.
        dest.writeString(path);
        dest.writeByte((byte) (allSelected ? 1 : 0));
        dest.writeByte((byte) (expandable ? 1 : 0));
        dest.writeByte((byte) (partiallySelected ? 1 : 0));
        dest.writeTypedList(excluded);
    }

    protected FolderItem(Parcel in) {
        super(in);

        path = in.readString();
        allSelected = in.readByte() != 0;
        expandable = in.readByte() != 0;
        partiallySelected = in.readByte() != 0;
        excluded = in.createTypedArrayList(FolderItem.CREATOR);
    }
}
