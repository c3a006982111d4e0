/*
 * Holds one audio track's library data: its id, file path, text tags, audio properties, favorite
 * flag and date added. It also has worker-thread helpers that read tags, format info and embedded
 * pictures from the file with Android's MediaMetadataRetriever and MediaExtractor. loadMetadata
 * fills album, artist and genre with "Unknown ..." placeholders when a tag is absent, and
 * hasRealAlbum and hasRealArtist tell those placeholders apart from real values. Sorting goes
 * through compareBySort, which compareTo drives with the sort order read from AppSettings on every
 * call. Instances cross component boundaries as Parcelables, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.jallevia.app.x.item.song;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.WorkerThread;

import app.image.ImageLoader;

import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.BaseItem;
import com.jallevia.app.x.item.library.ILibraryItem;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AppSettings;

import model.ContentCounts;

public class Song extends BaseItem implements ILibraryItem {
    private int id;

    private String title;
    private String sortName;
    private String source;

    private String artworkUri;
    private String album;
    private String artist;
    private String genre;
    /**
     * When set by loadMetadata this is the retriever's duration value, which is in milliseconds.
     */
    private long duration;

    /**
     * getBitrateText treats this as bits per second and divides it by 1000.
     */
    private int bitrate;

    private String folder;
    private boolean favorite;
    private String trackNumber;
    private String year;
    /**
     * In Hz when filled from MediaFormat, for example 44100, which getSampleRateText shows as
     * "44.1 KHz".
     */
    private int sampleRate;
    private int channelCount;//Channel count can be 1(mono), 2(stereo) or more(multiple channel)
    private long dateAdded;

    public Song() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getArtworkUri() {
        return artworkUri;
    }

    public void setArtworkUri(String artworkUri) {
        this.artworkUri = artworkUri;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getArtistOrEmpty() {
        return artist == null ? "" : artist;
    }

    public String getAlbumOrEmpty() {
        return album == null ? "" : album;
    }

    public String getSortNameOrEmpty() {
        return sortName == null ? "" : sortName;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getBitrateText() {
        // Integer division truncates, so 320500 becomes "320 Kbps" and any value under 1000
        // becomes "0 Kbps".
        return String.format("%1$s Kbps", bitrate / 1000);
    }

    public String getChannelText() {
        // Any count other than 1 or 2, including 0 and 6, gives an empty string.
        if (channelCount == 1) return "Mono"; else if (channelCount == 2) return "Stereo";
        return "";
    }

    public String getSampleRateText() {
        // Uses the default locale, so 44100 can show as "44,1 KHz" where the decimal separator is
        // a comma.
        return String.format(Locale.getDefault(), "%1$.1f KHz", sampleRate * 1.0f / 1000);
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public boolean hasAlbum() {
        return album != null && album.length() > 0;
    }

    public boolean hasArtwork() {
        return artworkUri != null && artworkUri.length() > 0;
    }

    public boolean hasArtist() {
        return artist != null && artist.length() > 0;
    }

    public boolean hasGenre() {
        return genre != null && genre.length() > 0;
    }

    public boolean hasRealAlbum() {
        // The case-insensitive match catches the placeholder that loadMetadata writes when the
        // album tag is missing.
        return hasAlbum() && !"Unknown album".equalsIgnoreCase(album);
    }

    public boolean hasRealArtist() {
        return hasArtist() && !"Unknown artist".equalsIgnoreCase(artist);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean hasSource() {
        return source != null && source.length() > 0;
    }

    @Override
    public List<? extends Song> toList() {
        // Wraps this single song so that callers can treat songs and collections alike.
        List<Song> songs = new ArrayList<>();
        songs.add(this);

        return songs;
    }

    @Override
    public CharSequence getDescriptionFor(Context context, ContentCounts contentCounts, ILibraryItem item) {
        String message = null;

        // The existing-count check runs second, so when both counts are positive the "already in"
        // message replaces the "added to" one.
        if (contentCounts != null && item != null) {
            if (contentCounts.getAddedCount() > 0) {
                message = context.getString(R.string.song_added_to, getName(), item.getName());
            }

            if (contentCounts.getExistingCount() > 0) {
                message = context.getString(R.string.song_already_in, getName(), item.getName());
            }
        } else {
            message = context.getString(R.string.song_added, getName());
        }

        // Passed through Html.fromHtml so the string resources can carry markup around the names.
        return Html.fromHtml(message);
    }

    @WorkerThread
    public Bitmap getArtwork() {
        // Tries the in-memory cache first, then the disk cache. The result is null when no artwork
        // URI is set.
        if (hasArtwork()) {
            Bitmap bm = ImageLoader.getInstance().getMemoryBitmap(getArtworkUri());

            if (bm != null) return bm;

            return ImageLoader.getInstance().getDiskBitmap(getArtworkUri(), 0, 0);
        }

        return null;
    }

    public boolean isMetadataIncomplete() {
        // True when any of the three tags is null or empty. After a successful loadMetadata they
        // hold at least the placeholders, unless a tag came back as an empty string.
        return !hasAlbum() ||
                !hasArtist() ||
                !hasGenre();
    }

    @WorkerThread
    public boolean loadMetadata() {
        // The title is replaced only when its tag exists. Album, artist and genre fall back to
        // placeholders. Bitrate, duration, track number and year keep their earlier values when
        // absent. Any exception returns false, but the fields set before the failure stay changed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaExtractor extractor = null;

        try {
            retriever.setDataSource(getSource());

            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (value != null) setTitle(value);

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            setAlbum(value != null ? value : "Unknown album");

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            setArtist(value != null ? value : "Unknown artist");

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            setGenre(value != null ? value : "Unknown genre");

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (value != null) setBitrate(CommonUtils.parseInt(value));

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) setDuration(CommonUtils.parseLong(value));

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            if (value != null) setTrackNumber(value);

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (value != null) setYear(value);

            extractor = new MediaExtractor();
            extractor.setDataSource(getSource());
            // Reads only the first track's format. If that format lacks either key, getInteger
            // throws and the method returns false after the tags are already set.
            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The extractor is released on the failed path too.
            if (extractor != null) {
                extractor.release();
            }
            // release is declared to throw IOException. It is caught here so that the exception
            // cannot replace the value returned from the try or catch block.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id, so two songs with the same id are equal even when their
        // tags or paths differ.
        return obj instanceof Song && ((Song) obj).getId() == getId();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        // Can be null when no title was set and loadMetadata found no title tag.
        return getTitle();
    }

    public void copyMetadataFrom(Song other) {
        // Copies only the five text tags. Id, source, duration, bitrate, year and the audio
        // properties stay unchanged.
        setTitle(other.getTitle());
        setAlbum(other.getAlbum());
        setArtist(other.getArtist());
        setGenre(other.getGenre());
        setTrackNumber(other.getTrackNumber());
    }

    @WorkerThread
    public Bitmap loadEmbeddedArtwork() {
        // Returns null when the file has no embedded picture or cannot be opened. decodeByteArray
        // also returns null for bytes it cannot decode.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(getSource());

            byte[] array = retriever.getEmbeddedPicture();

            if (array != null) return BitmapFactory.decodeByteArray(array, 0, array.length);

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    public String getFileExtension() {
        if (source != null) {
            // Example: "/m/a.flac" has its last dot at 4, so index becomes 5 and the result is
            // "flac". With no dot, index becomes 0 and fails the check, giving null. A leading dot
            // gives index 1, which also gives null.
            int index = source.lastIndexOf(".");
            index++;

            // A trailing dot makes index equal the length, so substring returns an empty string
            // instead of throwing.
            if (index > 1 && index <= source.length()) {
                return source.substring(index);
            }
        }

        return null;
    }

    public boolean isFlac() {
        // A null extension compares unequal, so files without an extension are not FLAC. The match
        // ignores case, so "FLAC" counts.
        return "flac".equalsIgnoreCase(getFileExtension());
    }

    public String getDurationText(Context context) {
        return CommonUtils.formatDuration(context, duration);
    }

    @Override
    public String toString() {
        return String.format("[%1$s][%2$s][%3$s]", id, folder, title);
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Override
    public int compareBySort(ILibraryItem item, int sortOrder) {
        if (item instanceof Song) {
            Song song = (Song) item;

            // PRIMARY strength ignores case and accents, so "abc" and "ÁBC" compare equal. The
            // collator follows the default locale.
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            switch (sortOrder) {
                // sort name, ascending
                case 0: {
                    return collator.compare(getSortNameOrEmpty(), song.getSortNameOrEmpty());
                }

                // sort name, descending
                case 1: {
                    return -collator.compare(getSortNameOrEmpty(), song.getSortNameOrEmpty());
                }

                // date added, oldest first
                case 2: {
                    // Explicit comparisons avoid casting the difference of two longs to an int,
                    // which could overflow and flip the sign.
                    return dateAdded > song.getDateAdded() ? 1 : (
                            dateAdded < song.getDateAdded() ? -1 : 0
                    );
                }

                // date added, newest first
                case 3: {
                    return dateAdded > song.getDateAdded() ? -1 : (
                            dateAdded < song.getDateAdded() ? 1 : 0
                    );
                }

                // album, ascending
                case 4: {
                    return collator.compare(getAlbumOrEmpty(), song.getAlbumOrEmpty());
                }

                // album, descending
                case 5: {
                    return -collator.compare(getAlbumOrEmpty(), song.getAlbumOrEmpty());
                }

                // artist, ascending
                case 6: {
                    return collator.compare(getArtistOrEmpty(), song.getArtistOrEmpty());
                }

                // artist, descending
                case 7: {
                    return -collator.compare(getArtistOrEmpty(), song.getArtistOrEmpty());
                }

                // duration, ascending
                case 8: {
                    // Same three-way pattern as date added. Songs of equal length compare as 0, so
                    // their relative order depends on the sort algorithm.
                    return duration > song.getDuration() ? 1 : (
                            duration < song.getDuration() ? -1 : 0
                    );
                }

                // duration, descending
                case 9: {
                    return duration > song.getDuration() ? -1 : (
                            duration < song.getDuration() ? 1 : 0
                    );
                }
            }
        }

        // A non-Song item or an unknown sort order compares as equal.
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for objects that are not ILibraryItem. Because the
        // sort order is read on every call, it must not change during a sort.
        return compareBySort((ILibraryItem) o, AppSettings.getInstance().getSortOrder());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first, and every field after it must be read back in this same
        // order by the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.sortName);
        dest.writeString(this.source);
        dest.writeString(this.artworkUri);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.genre);
        dest.writeLong(this.duration);
        dest.writeInt(this.bitrate);
        dest.writeString(this.folder);
        // Parcel has no boolean writer here, so the flag is written as byte 1 or 0 and read back
        // as true only for 1.
        dest.writeByte((byte) (this.favorite ? 1 : 0));
        dest.writeString(this.trackNumber);
        dest.writeString(this.year);
        dest.writeInt(this.sampleRate);
        dest.writeInt(this.channelCount);
        dest.writeLong(this.dateAdded);
    }

    protected Song(Parcel in) {
        // Mirrors writeToParcel exactly. Adding a field means adding it at the same position in
        // both methods.
        super(in);
        this.id = in.readInt();
        this.title = in.readString();
        this.sortName = in.readString();
        this.source = in.readString();
        this.artworkUri = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.genre = in.readString();
        this.duration = in.readLong();
        this.bitrate = in.readInt();
        this.folder = in.readString();
        this.favorite = in.readByte() == 1;
        this.trackNumber = in.readString();
        this.year = in.readString();
        this.sampleRate = in.readInt();
        this.channelCount = in.readInt();
        this.dateAdded = in.readLong();
    }

    /**
     * Android uses this static CREATOR to rebuild Song instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
