package info;

import androidx.fragment.app.Fragment;

import com.jallevia.app.x.item.song.Song;

/**
 * The dialog that hosts the info pages: it gives them the song and takes their updates.
 */
public interface SongInfoHost {
    Song getSong();

    void refreshTitle();

    /** Loads the song's cover again, skipping the cache. */
    void reloadCover();

    void setSearchButtonVisible(boolean visible);

    /**
     * The song of the dialog that hosts the page, or null outside one.
     */
    static Song songOf(Fragment page) {
        return page.getParentFragment() instanceof SongInfoHost ? ((SongInfoHost) page.getParentFragment()).getSong() : null;
    }
}
