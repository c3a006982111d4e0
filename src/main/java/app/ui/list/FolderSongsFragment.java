package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;

/**
 * All songs of the library (SongDao.getAllSongs()), in the sort order chosen in the header.
 */
public class FolderSongsFragment extends SongListFragment {

    @Override
    protected List<Song> loadItems() {
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? dao.getAllSongs() : null;
    }

    @Override
    public boolean canSort() {
        return true;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.empty_songs);
    }
}
