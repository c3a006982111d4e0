/*
 * Lists the favourite songs through the shared SongDao, returning null when no dao is open, and
 * re-queries the whole list after each favourite toggle.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;

/**
 * Favourite songs (SongDao.getFavoriteSongs()); reloads when a song's favourite mark changes.
 */
public class FavoriteFragment extends SongListFragment {

    @Override
    protected List<Song> loadItems() {
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? dao.getFavoriteSongs() : null;
    }

    @Override
    public void onSongFavoriteChanged(Song song, boolean favorite) {
        super.onSongFavoriteChanged(song, favorite);
        // Re-queries after the base handling, so a song just unmarked leaves the list and one just
        // marked appears.
        loadData();
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.empty_favorites);
    }
}
