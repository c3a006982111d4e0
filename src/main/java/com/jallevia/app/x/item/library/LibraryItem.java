/*
 * Library entry whose numeric type decides how its songs are fetched. toList picks a SongDao query
 * by type (2 by source, 3 and 5 by name, 4 by name and source) and passes the result through
 * AppSettings sorting. getDescriptionFor turns ContentCounts into HTML text. The date helpers
 * format the stored timestamps and first refresh them from the file system when the type is 2. All
 * fields are parcelled after the BaseItem data, in the order the Parcel constructor reads them.
 */
package com.jallevia.app.x.item.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;
import app.util.CommonUtils;
import app.util.ParamEncoder;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.BaseItem;
import com.jallevia.app.x.item.song.Song;

import java.io.File;
import java.util.List;

import model.ContentCounts;

public class LibraryItem extends BaseItem implements ILibraryItem {
    public static final Parcelable.Creator<LibraryItem> CREATOR = new Parcelable.Creator<LibraryItem>() {
        @Override
        public LibraryItem createFromParcel(Parcel source) {
            return new LibraryItem(source);
        }

        @Override
        public LibraryItem[] newArray(int size) {
            return new LibraryItem[size];
        }
    };

    private int id;
    private String source;
    private int count;
    private long dateAdded;
    private long dateModified;
    private long duration;

    /**
     * Protected so subclasses such as Playlist can read it directly and return a default from
     * getType.
     */
    protected int type;

    public LibraryItem() {
        super();
    }

    @Override
    public List<? extends Song> toList() {
        SongDao songDao;

        songDao = DatabaseManager.getInstance().getSongDao();
        // With no DAO available, the method returns null rather than an empty list, so callers
        // must handle null.
        if (songDao == null) {
            return null;
        }

        List<Song> list = null;

        // Types other than 2 to 5 match no case, so list is still null when it is passed to
        // sortItems.
        switch (getType()) {
            case 2:
                list = songDao.getSongsByFolder(getSource());
                break;

            case 3:
                list = songDao.getSongsByArtist(getName());
                break;

            case 4:
                list = songDao.getSongsByAlbum(getName(), getSource());
                break;

            case 5:
                list = songDao.getSongsByGenre(getName());
                break;
        }

        return (List<? extends Song>) AppSettings.getInstance().sortItems(list);
    }


    //----------------------------------------------------------------------------------
    //---------------------- Override methods ------------------------------------------
    @Override
    public CharSequence getDescriptionFor(Context context, ContentCounts cc, ILibraryItem parentItem) {
        // Builds HTML from two counts: both zero uses e0; both positive joins two plural strings
        // with a <br> and returns early; only added songs uses f0; only existing folders uses d0.
        // For example, 3 added and 2 existing gives the plural a text for 3, a line break, then
        // the plural d text for 2.
        if (cc == null) {
            return null;
        }

        String desc = null;
        int songCount = cc.getAddedCount();
        int folderCount = cc.getExistingCount();

        if (songCount == 0 && folderCount == 0) {
            // When both counts are zero, only this item's name fills e0 and parentItem is not
            // read.
            desc = context.getString(R.string.e0, getName());
        }
        else if (songCount > 0 && folderCount > 0) {
            desc = String.format(context.getResources().getQuantityString(R.plurals.a, songCount), songCount, getName());
            desc += "<br>";
            desc += String.format(context.getResources().getQuantityString(R.plurals.d, folderCount), folderCount);
            return Html.fromHtml(desc);
        }
        else if (songCount > 0) {
            // parentItem must be non-null whenever exactly one count is positive, because its name
            // is read here or in the branch below.
            desc = context.getString(R.string.f0, getName(), parentItem.getName());
        }

        // Reached with folderCount positive only when songCount is zero, because the case where
        // both are positive returned earlier.
        if (folderCount > 0) {
            desc = context.getString(R.string.d0, getName(), parentItem.getName());
        }

        return Html.fromHtml(desc);
    }

    /**
     * Always reports equal, whatever sortType is given. compareTo below does the same.
     */
    @Override
    public int compareBySort(ILibraryItem otherItem, int sortType) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }

    //----------------------------------------------------------------------------------
    //------------------------------ Getter, Setter ------------------------------------
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public int getType() {
        return type;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getDateAddedText() {
        // For type 2, source is treated as a file path and the file's last-modified time
        // overwrites dateAdded, so this getter changes state. If the file is missing, the stored
        // value is kept.
        if (getType() == 2) {
            File file = new File(source);
            if (file.exists()) {
                dateAdded = file.lastModified();
            }
        }

        // A zero or negative timestamp counts as unset and produces the placeholder text.
        if (dateAdded < 1) {
            return "--/--";
        }

        return ParamEncoder.formatDate(dateAdded, "MM/dd/yyyy");
    }

    public String getDurationText(Context context) {
        return CommonUtils.formatDuration(context, duration);
    }

    /**
     * A key that tells library items apart: type, name and source.
     */
    public String getKey(Context context) {
        // context is not used. For example, type 4, name X and source Y give 4:X:Y.
        return type + ":" + getName() + ":" + source;
    }

    public String getTypeLabel(Context context) {
        // Types with no case here, including 0, return null.
        switch (type) {
            case 3:
                return context.getString(R.string.p);

            case 4:
                return context.getString(R.string.f);

            case 5:
                return context.getString(R.string.P);

            case 6:
                return context.getString(R.string.D1);

            case 2:
                return context.getString(R.string.N);
        }

        return null;
    }

    public String getDateModifiedText() {
        // Same refresh as getDateAddedText, but it writes into dateModified.
        if (getType() == 2) {
            File file = new File(source);
            if (file.exists()) {
                dateModified = file.lastModified();
            }
        }

        if (dateModified < 1) {
            return "--/--";
        }

        return ParamEncoder.formatDate(dateModified, "MM/dd/yyyy");
    }

    public int getId() {
        return id;
    }

    public long getDuration() {
        return duration;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Seven fields follow the superclass data, and the Parcel constructor reads them in
        // exactly this order. Playlist writes nothing extra, so it depends on this same layout.
        dest.writeInt(id);
        dest.writeString(source);
        dest.writeInt(count);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeLong(duration);
        dest.writeInt(type);
    }

    protected LibraryItem(Parcel in) {
        super(in);

        id = in.readInt();
        source = in.readString();
        count = in.readInt();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        duration = in.readLong();
        type = in.readInt();
    }
}
