/*
 * Shows a song list filled from the song DAO's most-played query, capped at the page size from
 * AppSettings; the empty message formats that same page size into its string.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;

public class AlbumSongsFragment extends SongListFragment {

    @Override
    protected List<Song> loadItems() {
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? dao.getMostPlayedSongs(AppSettings.getInstance().getPageSize()) : null;
    }

    @Override
    protected String getEmptyMessage() {
        return String.format(getString(R.string.I0), AppSettings.getInstance().getPageSize());
    }

}
