/*
 * Library entry backed by a stored playlist. Its songs come from the playlist query by id,
 * equality is by id, and type and view type fall back to 6 and 70 when they are unset. It adds no
 * fields, so its parcel layout is the same as LibraryItem's.
 */
package com.jallevia.app.x.item.library;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;

import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class Playlist extends LibraryItem {
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Playlist() {
        super();
    }

    @Override
    public List<? extends Song> toList() {
        SongDao songDao;

        songDao = DatabaseManager.getInstance().getSongDao();
        // Without a DAO it defers to LibraryItem.toList, which makes the same DAO lookup and
        // returns null if that lookup also finds none.
        if (songDao == null) {
            return super.toList();
        }

        return (List<? extends Song>) AppSettings.getInstance().sortItems(songDao.getPlaylistSongs(getId()));
    }

    //----------------------------------------------------------------------------------
    //---------------------- Override method -------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object compareItem) {
        if (compareItem instanceof Playlist) {
            Playlist playlist = (Playlist) compareItem;
            // Only ids are compared, so name, source and type play no part.
            return playlist.getId() == getId();
        }

        return false;
    }

    @Override
    public int getViewType() {
        // A zero viewType counts as unset and is reported as 70.
        return viewType == 0 ? 70 : viewType;
    }

    @Override
    public int getType() {
        // A zero type counts as unset, so a Playlist reports 6 unless setType has stored another
        // value.
        return type == 0 ? 6 : type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected Playlist(Parcel in) {
        super(in);
    }
}
