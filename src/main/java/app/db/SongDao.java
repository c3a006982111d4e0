/*
 * Reads and writes the song table and the lyrics table, and builds grouped album, artist, folder
 * and genre summaries from song rows. Song lookups build a where clause as a string and pass it to
 * querySongsWhere, which adds ordering and a limit. querySongs then runs the query and maps each
 * row by column name through cursorToSong. Summaries go through queryLibraryItems, which groups
 * rows and maps them by column position; each public method then stamps the item's type code.
 * saveSong uses songExists to choose between update and insert, and songExists may copy a stored
 * id into the Song first. Read methods return null, not an exception, when a query fails.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.util.ParamEncoder;
import app.util.CommonUtils;

import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongDao extends BaseDao{

    /**
     * No null check here; the handle is used by every query below.
     */
    public SongDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns an empty list when no row matches and null when rawQuery returns null or throws,
     * because the empty catch falls through. Each row is copied into a Song before the finally
     * block closes the cursor, so the list stays usable afterwards.
     */
    private List<Song> querySongs(String query){
        Cursor cursor = null;
        try {
            if ((cursor = database.rawQuery(query, null))  != null) {
                List<Song> songs = new ArrayList<>();
                // A new cursor sits before the first row, so the first moveToNext lands on row 0.
                while (cursor.moveToNext()){
                    songs.add(cursorToSong(cursor));
                }
                return songs;
            }
        } catch (Exception e){

        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns the number of rows changed, not a row id, so it is 0 when no row carries the song's
     * id.
     */
    private long updateSong(Song song) {
        final ContentValues values = buildUpdateValues(song);
        final String where = "id=?";
        final String[] whereArgs = {String.valueOf(song.getId())};
        return database.update("song", values, where, whereArgs);
    }

    /**
     * SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails.
     */
    private long insertSong(Song song){
        final ContentValues values = buildInsertValues(song);
        return database.insert("song", null, values);
    }

    /**
     * added_date is stamped with the current time and played_times starts at 0. title_alias holds
     * the encoded title, which getAllSongs and searchSongs sort and match on.
     */
    private ContentValues buildInsertValues(Song song){
        final ContentValues values = new ContentValues();

        values.put("title", song.getTitle());
        values.put("title_alias", ParamEncoder.encode(song.getTitle()));
        values.put("source", song.getSource());
        values.put("folder", song.getFolder());
        values.put("album", song.getAlbum());
        values.put("artist", song.getArtist());
        values.put("genre", song.getGenre());
        values.put("art_path", song.getArtworkUri());
        values.put("bit_rate", song.getBitrate());
        values.put("duration", song.getDuration());
        values.put("added_date", System.currentTimeMillis());
        values.put("fav", song.isFavorite());
        values.put("track_number", song.getTrackNumber());
        values.put("year", song.getYear());
        values.put("sample_rate", song.getSampleRate());
        values.put("channel", song.getChannelCount());
        values.put("played_times", 0);

        return values;
    }

    /**
     * Same columns as the insert set, except that updated_date replaces added_date and
     * played_times is left out, so an update keeps a row's added date and play count.
     */
    private ContentValues buildUpdateValues(Song song){
        final ContentValues values = new ContentValues();

        values.put("title", song.getTitle());
        values.put("title_alias", ParamEncoder.encode(song.getTitle()));
        values.put("source", song.getSource());
        values.put("folder", song.getFolder());
        values.put("album", song.getAlbum());
        values.put("artist", song.getArtist());
        values.put("genre", song.getGenre());
        values.put("art_path", song.getArtworkUri());
        values.put("bit_rate", song.getBitrate());
        values.put("duration", song.getDuration());
        values.put("updated_date", System.currentTimeMillis());
        values.put("fav", song.isFavorite());
        values.put("track_number", song.getTrackNumber());
        values.put("year", song.getYear());
        values.put("sample_rate", song.getSampleRate());
        values.put("channel", song.getChannelCount());

        return values;
    }

    /**
     * Reads by position: 0 is the name, 1 the source, 2 the count and 3 the summed duration. This
     * matches queryLibraryItems only when its fields argument names exactly two columns, e.g.
     * "album,artist" gives name=album and source=artist.
     */
    private LibraryItem cursorToLibraryItem(Cursor cursor){
        if (cursor == null) return null;
        final LibraryItem item = new LibraryItem();
        item.setName(cursor.getString(0));
        item.setSource(cursor.getString(1));
        item.setCount(cursor.getInt(2));
        item.setDuration(cursor.getLong(3));
        return item;
    }

    /**
     * Looks columns up by name rather than position, which is why the joined queries for queue and
     * playlist rows can reuse it.
     */
    private Song cursorToSong(Cursor cursor) {
        if (cursor == null) return null;

        final Song song = new Song();
        song.setId(cursor.getInt(cursor.getColumnIndex("id")));
        song.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
        song.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
        song.setArtworkUri(cursor.getString(cursor.getColumnIndex("art_path")));
        song.setBitrate(cursor.getInt(cursor.getColumnIndex("bit_rate")));
        song.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
        song.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
        song.setSource(cursor.getString(cursor.getColumnIndex("source")));
        song.setFolder(cursor.getString(cursor.getColumnIndex("folder")));
        song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        song.setSortName(cursor.getString(cursor.getColumnIndex("title_alias")));
        // Only a stored value of 1 counts as a favourite.
        song.setFavorite(cursor.getShort(cursor.getColumnIndex("fav")) == 1);
        song.setTrackNumber(cursor.getString(cursor.getColumnIndex("track_number")));
        song.setYear(cursor.getString(cursor.getColumnIndex("year")));
        song.setSampleRate(cursor.getInt(cursor.getColumnIndex("sample_rate")));
        song.setChannelCount(cursor.getInt(cursor.getColumnIndex("channel")));
        // updated_date and played_times are not read back into the Song.
        song.setDateAdded(cursor.getLong(cursor.getColumnIndex("added_date")));

        return song;
    }

    /**
     * Builds "select F, count(*) as count, sum(duration) as duration from song [where C] group by
     * F [order by O]" and returns one item per group. It returns null when fields is null or
     * empty, or when the query fails. Example: fields "album,artist", no condition and order
     * "album" give a row per album/artist pair, holding its song count and total duration.
     */
    private List<LibraryItem> queryLibraryItems(String fields, String condition, String orderBy){

        if (fields == null || fields.length() < 1) return null;

        // %1$s appears twice, so the same columns are selected and grouped by.
        String query = String.format("select %1$s, count(*) as count, sum(%2$s) as duration from %3$s %4$s  group by %1$s %5$s",
                fields,
                "duration",
                "song",
                condition == null ? "" : " where " + condition,
                orderBy != null ? " order by " + orderBy : "");

        Cursor cursor = null;

        try {
            if ((cursor = database.rawQuery(query, null))  != null){
                List<LibraryItem> items = new ArrayList<>();
                while (cursor.moveToNext()){
                    items.add(cursorToLibraryItem(cursor));
                }
                return items;
            }
        } catch (Exception ex){

        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * A limit below 1 adds no limit clause. Example: getMostPlayedSongs(10) gives "select * from
     * song where played_times > 0 order by played_times desc limit 10".
     */
    private List<Song> querySongsWhere(String whereClause, String orderBy, int limit){
        final String query = String.format("select * from song%1$s%2$s%3$s",
                whereClause == null ? "" : " where " + whereClause,
                orderBy == null ? "" : " order by " + orderBy,
                limit >= 1 ? " limit " + limit : "");

        return querySongs(query);
    }

    public List<Song> getSongsByFolder(String folder) {
        // Doubling quotes keeps the value inside the single-quoted literal, e.g. O'Brien becomes
        // O''Brien. A null folder is formatted as the text null, giving folder='null'.
        String condition = String.format("%1$s='%2$s'", "folder", folder == null ? folder : folder.replaceAll("'", "''"));
        return querySongsWhere(condition, "title", 0);
    }

    public List<Song> getSongsByGenre(String genre) {
        String condition = String.format("%1$s='%2$s'", "genre", genre == null ? genre : genre.replaceAll("'", "''"));
        return querySongsWhere(condition, "title", 0);
    }

    /**
     * Returns true only if a row with this id was changed; an SQLException gives false.
     */
    public boolean setFavorite(int id, boolean isFav) {
        final ContentValues values = new ContentValues();
        values.put("fav", isFav ? 1 : 0);
        try {
            final String where = "id=?";
            final String[] whereArgs = {String.valueOf(id)};
            return (database.update("song", values, where, whereArgs) > 0);
        } catch (SQLException e){
            return false;
        }
    }

    /**
     * The increment is done in SQL, so the count is not read into Java first. Because id is an
     * int, the concatenated text holds only digits, and failures are ignored.
     */
    public void incrementPlayedTimes(int id) {
        String query = "update song set" + " played_times=(played_times + 1)" + " where id=" + id;
        try {
            database.execSQL(query);
        } catch (SQLException e){
            //do nothing
        }
    }

    /**
     * Returns the number of song rows deleted, and 0 for a null item or an unknown type code. Each
     * case matches the fields that the summary methods put into items of that type.
     */
    public int deleteByItem(ILibraryItem item) {
        if (item == null) return 0;
        switch (item.getType()){
            case 4: // album
                // getAlbum and getAlbums set the name to the album and the source to the artist,
                // so both are needed to pick one album.
                return database.delete(
                        "song",
                        "album=? and artist=?",
                        new String[]{item.getName(), item.getSource()}
                );
            case 3: // artist
                return database.delete(
                        "song",
                        "artist=?",
                        new String[]{item.getName()}
                );
            case 2: // folder
                // Uses the source because getFolder and getFolders may replace the name with the
                // directory's short name, while the source keeps the stored folder value.
                return database.delete(
                        "song",
                        "folder=?",
                        new String[]{item.getSource()}
                );
            case 5: // genre
                return database.delete(
                        "song",
                        "genre=?",
                        new String[]{item.getName()}
                );
            case 1: // single song
                // An item of type 1 must be a Song instance, or this cast throws
                // ClassCastException.
                Song song = (Song)item;
                return database.delete(
                        "song",
                        "id=?",
                        new String[]{String.valueOf(song.getId())}
                );
            default:
                return 0;
        }
    }

    /**
     * Matches the text anywhere in title_alias, album or artist. Each %% in the format becomes a
     * literal %, so "abc" yields title_alias like '%abc%' or album like '%abc%' or artist like
     * '%abc%'. SQLite's LIKE ignores case for ASCII letters, and a % or _ typed by the user acts
     * as a wildcard.
     */
    public List<Song> searchSongs(String searchString){
        searchString = searchString == null ? searchString : searchString.replaceAll("'", "''");
        String condition = String.format("%1$s like '%%%2$s%%' or %3$s like '%%%2$s%%' or %4$s like '%%%2$s%%'",
                "title_alias",
                searchString,
                "album",
                "artist");

        return querySongsWhere(condition, "title_alias", 0);
    }

    /**
     * Matches on either the id or the source path. When the song has id 0 and a row with the same
     * source exists, that row's id is copied in, so a following updateSong targets the right row.
     * A failing query reports true, which makes saveSong take the update path.
     */
    public boolean songExists(Song song) {
        if (song == null) return false;

        final String source = song.getSource() == null ? song.getSource() : song.getSource().replaceAll("'", "''");
        String query = "select id from song where id=" + song.getId() + " or " + "source" + "='" + source + "'";
        Cursor cursor = null;
        try {
            if (((cursor = database.rawQuery(query, null))  != null &&  cursor.moveToFirst())) {
                if (song.getId() == 0) song.setId(cursor.getInt(0));
                return true;
            }
        } catch (Exception ex){
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Inserts or updates the single lyrics row keyed by song_id; null lyrics are stored as an
     * empty string.
     */
    public boolean saveLyrics(int songId, String lyrics) {
        if (lyrics == null) lyrics = "";
        final ContentValues values = new ContentValues();
        values.put("song_id", songId);
        values.put("lyrics", lyrics);
        if ((DbUtils.rowExists(this.database, "lyrics", "song_id=" + songId))){
            return database.update("lyrics", values, "song_id=?", new String[]{String.valueOf(songId)}) > 0;
        } else {
            // insert returns -1 on failure, so any other value counts as saved.
            return database.insert("lyrics", null, values) != -1;
        }
    }

    /**
     * synchronized keeps the exists check and the insert together for threads sharing this
     * instance. The result depends on the path taken: 0 for null, a count of changed rows after an
     * update, and a new row id or -1 after an insert.
     */
    public synchronized long saveSong(Song song) {
        if (song == null) return 0;
        if (songExists(song)){
            return updateSong(song);
        } else {
            long id = insertSong(song);
            if (id > 0){
                // The cast keeps only the low 32 bits of the row id.
                song.setId((int) id);
            }
            return id;
        }
    }

    public void deleteAll() {
        // The where clause "1" is true for every row, so each table is emptied; queue and
        // playlist_detail are not touched here.
        database.delete("song", "1", null);
        database.delete("lyrics", "1", null);
    }

    /**
     * Returns the single group for this album and artist pair with type 4, or null when nothing is
     * found.
     */
    public LibraryItem getAlbum(String album, String artist) {
        album = album == null ? album : album.replaceAll("'", "''");
        artist = artist == null ? artist : artist.replaceAll("'", "''");
        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s,%2$s", "album", "artist"),
                String.format(
                        "%1$s='%2$s' and %3$s='%4$s'",
                        "album",
                        album,
                        "artist",
                        artist),
                "album"
        );

        if (CommonUtils.isNotEmpty(items)){
            final LibraryItem item = items.get(0);
            item.setType(4);
            return item;
        }
        return null;
    }

    /**
     * Groups by album and artist together, so one album name shared by two artists yields two
     * items.
     */
    public List<LibraryItem> getAlbums() {

        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s,%2$s", "album", "artist"),
                null,
                "album"
        );


        if (CommonUtils.isNotEmpty(items)){
            for (LibraryItem i : items) {
                i.setType(4);
            }
        }
        return items;
    }

    public List<LibraryItem> getAlbumsByArtist(String artist){
        artist = artist == null ? artist : artist.replaceAll("'", "''");
        final List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s,%2$s", "album", "artist"),
                "artist" + "='" + artist + "'",
                "album"
        );


        if (CommonUtils.isNotEmpty(items)){
            for (LibraryItem i : items) {
                i.setType(4);
            }
        }
        return items;
    }

    /**
     * Limit 0 means every song is returned, sorted by the encoded title.
     */
    public List<Song> getAllSongs(){
        return querySongsWhere(null, "title_alias", 0);
    }

    public LibraryItem getArtist(String artist) {
        artist = artist == null ? artist : artist.replaceAll("'", "''");
        // Selecting artist twice fills both the name and the source of the item with the artist.
        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s, %1$s", "artist"),
                "artist" + "='" + artist + "'",
                "artist"
        );
        if (CommonUtils.isNotEmpty(items)){
            final LibraryItem item = items.get(0);
            item.setType(3);
            return item;
        }
        return null;
    }

    public List<LibraryItem> getArtists() {

        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s, %1$s", "artist"),
                null,
                "artist"
        );


        if (CommonUtils.isNotEmpty(items)){
            for (LibraryItem i : items){
                i.setType(3);
            }
        }
        return items;
    }

    public int getSongCount(){
        Cursor cursor = null;
        try {
            // count(*) yields one row even for an empty table, so an empty library gives 0 here.
            if (((cursor = database.rawQuery("select count(*) as count from song", null))  != null &&  cursor.moveToFirst()))
                return cursor.getInt(0);
            else return 0;
        } catch (SQLiteException ex){
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public List<Song> getFavoriteSongs(){
        String condition = String.format("%1$s = 1", "fav");
        // Sorted by played_times ascending, so the least played favourites come first.
        return querySongsWhere(condition, "played_times", 0);
    }

    /**
     * The source keeps the stored folder value. The name is replaced by the last path segment only
     * if that directory exists and can be read, e.g. /music/rock becomes rock; otherwise it stays
     * the full stored value.
     */
    public LibraryItem getFolder(String folder) {
        folder = folder == null ? folder : folder.replaceAll("'", "''");
        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s, %1$s", "folder"),
                ("folder" + "='" + folder + "'"),
                "folder"
        );
        if (CommonUtils.isNotEmpty(items)){
            final LibraryItem item = items.get(0);
            item.setType(2);
            File fold = new File(item.getSource());
            if (fold.exists() && fold.canRead()){
                item.setName(fold.getName());
            }
            return item;
        }
        return null;
    }

    public List<LibraryItem> getFolders() {
        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s, %1$s", "folder"),
                null,
                "folder"
        );
        if (CommonUtils.isNotEmpty(items)){
            for (LibraryItem i : items){
                i.setType(2);
                File fold = new File(i.getSource());
                if (fold.exists() && fold.canRead()){
                    i.setName(fold.getName());
                }
            }
        }
        return items;
    }

    public List<LibraryItem> getGenres() {
        List<LibraryItem> items = queryLibraryItems(
                String.format("%1$s, %1$s", "genre"),
                null,
                "genre"
        );
        if (CommonUtils.isNotEmpty(items)){
            for (LibraryItem i : items){
                i.setType(5);
            }
        }
        return items;
    }

    /**
     * Returns null when no lyrics row exists for the song or the query fails.
     */
    public String getLyrics(int songId) {
        Cursor cursor = null;
        String query = "select * from " + "lyrics" + " where " + "song_id" + "=" + songId;
        try {
            if (((cursor = database.rawQuery(query, null))  != null &&  cursor.moveToFirst()))
                return cursor.getString(cursor.getColumnIndex("lyrics"));
        } catch (SQLiteException ex){
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Only songs played at least once are included, most played first; a max below 1 means no
     * limit.
     */
    public List<Song> getMostPlayedSongs(int max) {
        String whereClause = String.format("%1$s > 0", "played_times");
        return querySongsWhere(whereClause, "played_times desc", max);
    }

    public List<Song> getQueueSongs() {
        Cursor cursor = null;

        // With an inner join, a song that appears twice in the queue yields two Song objects.
        // There is no order by clause, so the row order is left to SQLite.
        String query = "select * from song t1 inner join queue t2 on t1.id=t2.playable_item_id";

        try {
            if ((cursor = database.rawQuery(query, null))  != null) {
                List<Song> songs = new ArrayList<>();
                while (cursor.moveToNext()){
                    songs.add(cursorToSong(cursor));
                }
                return songs;
            }
        } catch (Exception e){

        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public List<Song> getRecentSongs(long timeRangeInMillis) {
        // The cutoff is computed in Java, e.g. a range of 604800000 ms keeps songs added in the
        // last seven days. Results are ordered oldest first.
        String whereClause = String.format("%1$s > %2$s", "added_date", System.currentTimeMillis() - timeRangeInMillis);
        return querySongsWhere(whereClause, "added_date", 0);
    }

    public List<Song> getPlaylistSongs(int playListId) {
        Cursor cursor = null;
        // The playlist id is an int, so the concatenation adds only digits. There is no order by
        // clause, so songs come back in whatever order SQLite returns.
        String query = "select * from song as t1 inner join playlist_detail as t2 on t1.id = t2.song_id where playlist_id=" + playListId;

        try {
            if ((cursor = database.rawQuery(query, null))  != null) {
                List<Song> songs = new ArrayList<>();
                while (cursor.moveToNext()){
                    songs.add(cursorToSong(cursor));
                }
                return songs;
            }
        } catch (Exception e){

        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Matches the album and the artist exactly, the same pairing that deleteByItem uses for album
     * items.
     */
    public List<Song> getSongsByAlbum(String album, String artist) {
        artist = artist == null ? artist : artist.replaceAll("'", "''");
        album = album == null ? album : album.replaceAll("'", "''");
        String condition = String.format(
                "%1$s='%2$s' and %3$s='%4$s'",
                "album",
                album,
                "artist",
                artist);
        return querySongsWhere(condition, "title", 0);
    }

    public List<Song> getSongsByArtist(String artist) {
        artist = artist == null ? artist : artist.replaceAll("'", "''");
        String condition = String.format("%1$s='%2$s'", "artist", artist);
        return querySongsWhere(condition, "title", 0);
    }
}
