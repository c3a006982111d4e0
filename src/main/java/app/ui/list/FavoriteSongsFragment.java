/*
 * Shows a song list filled from the song DAO's recent-songs query, passing the cache duration from
 * AppSettings as its argument, with a fixed empty message.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;

public class FavoriteSongsFragment extends SongListFragment {

    @Override
    protected List<Song> loadItems() {
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? dao.getRecentSongs(AppSettings.getInstance().getCacheDuration()) : null;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.b1);
    }
}
