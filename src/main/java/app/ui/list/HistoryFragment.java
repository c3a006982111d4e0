package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

import app.db.SongDao;

/**
 * Library page of artists (SongDao.getArtists()); a row opens the artist screen.
 */
public class HistoryFragment extends LibraryPageFragment {

    @Override
    protected List<LibraryItem> query(SongDao dao) {
        return dao.getArtists();
    }

    @Override
    public int getLayoutMode() {
        return 40;
    }

    @Override
    protected CharSequence getEmptyMessage() {
        return getString(R.string.empty_artists);
    }
}
