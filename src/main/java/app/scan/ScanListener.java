/*
 * Callbacks reporting each song a scan finds and the scan's final result code.
 */
package app.scan;

import com.jallevia.app.x.item.song.Song;

public interface ScanListener {
    void onScanComplete(int resultCode);
    void onSongFound(Song song);
}
