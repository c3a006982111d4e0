/*
 * Supplies the genre list to the library page: query runs only with a non-null dao, and rows keep
 * the default layout mode 21.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

import app.db.SongDao;

/**
 * Library page of genres (SongDao.getGenres()).
 */
public class QueueFragment extends LibraryPageFragment {

    @Override
    protected List<LibraryItem> query(SongDao dao) {
        return dao.getGenres();
    }

    @Override
    protected CharSequence getEmptyMessage() {
        return getString(R.string.empty_genres);
    }
}
