/*
 * Wraps a single Song as an adapter item. It carries the Song through a Parcel after the parent
 * adapter item's own data, with the write and read sides kept in matching order.
 */
package com.jallevia.app.x.item.song;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.item.XAdapterItem;

public class SongItem extends XAdapterItem {
    private Song song;

    public SongItem() {
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records the class name, so the reading side needs Song's class loader to
        // rebuild the object. A null song is written and read back as null.
        dest.writeParcelable(this.song, flags);
    }

    protected SongItem(Parcel in) {
        super(in);
        this.song = in.readParcelable(Song.class.getClassLoader());
    }

    public static final Parcelable.Creator<SongItem> CREATOR = new Parcelable.Creator<SongItem>() {
        @Override
        public SongItem createFromParcel(Parcel source) {
            return new SongItem(source);
        }

        @Override
        public SongItem[] newArray(int size) {
            return new SongItem[size];
        }
    };
}
