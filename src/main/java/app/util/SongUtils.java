/*
 * Returns the song at index, or null when the list is null or empty or the index is out of range.
 */
package app.util;

import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class SongUtils {
    public static Song getSongAt(List<? extends Song> songs, int index) {
        return CommonUtils.getItem(songs, index);
    }
}
