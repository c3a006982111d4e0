/*
 * Queue entry that links a playable item's id to a now-playing id, a playlist id, a sort position
 * and an item type, all kept as plain ints. Every field is 0 after the no-arg constructor until a
 * setter runs. Parcelling writes the five ints after the BaseItem data, and the Parcel constructor
 * reads them back in that order.
 */
package com.jallevia.app.x.item.queue;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.item.BaseItem;

public class NowPlayingItem extends BaseItem {
    public static final Parcelable.Creator<NowPlayingItem> CREATOR = new Parcelable.Creator<NowPlayingItem>() {
        @Override
        public NowPlayingItem createFromParcel(Parcel source) {
            return new NowPlayingItem(source);
        }

        @Override
        public NowPlayingItem[] newArray(int size) {
            return new NowPlayingItem[size];
        }
    };

    /**
     * Protected so subclasses can set it directly. getPlayableItemId and setPlayableItemId are its
     * accessors.
     */
    protected int itemId;
    private int npId;
    private int playlistId;
    private int sortOrder;
    private int itemType;

    public NowPlayingItem() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality uses itemId only. Two queue entries for the same item compare equal even with
     * different npId, playlistId or sortOrder.
     */
    @Override
    public boolean equals(Object compareItem) {
        if (compareItem instanceof NowPlayingItem) {
            NowPlayingItem item = (NowPlayingItem) compareItem;
            return item.getPlayableItemId() == getPlayableItemId();
        }

        return false;
    }

    /**
     * Returns itemId, the only value that equals compares.
     */
    public int getPlayableItemId() {
        return itemId;
    }

    public int getNpId() {
        return npId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    /**
     * getOrder and setOrder read and write sortOrder.
     */
    public int getOrder() {
        return sortOrder;
    }

    public void setPlayableItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setNpId(int npId) {
        this.npId = npId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public void setOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The five ints must be written in the same order NowPlayingItem(Parcel) reads them:
        // itemId, npId, playlistId, sortOrder, itemType.
        super.writeToParcel(dest, flags);

        dest.writeInt(itemId);
        dest.writeInt(npId);
        dest.writeInt(playlistId);
        dest.writeInt(sortOrder);
        dest.writeInt(itemType);
    }

    protected NowPlayingItem(Parcel in) {
        // Reads the BaseItem data first, then the five ints, mirroring writeToParcel step for
        // step.
        super(in);

        itemId = in.readInt();
        npId = in.readInt();
        playlistId = in.readInt();
        sortOrder = in.readInt();
        itemType = in.readInt();
    }
}
