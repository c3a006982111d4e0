/*
 * Supplies the album list to the library page: LibraryPageFragment calls query only with a
 * non-null dao while loading, and rows use layout mode 50.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

import app.db.SongDao;

/**
 * Library page of albums (SongDao.getAlbums()).
 */
public class DefaultListFragment extends LibraryPageFragment {

    @Override
    protected List<LibraryItem> query(SongDao dao) {
        return dao.getAlbums();
    }

    @Override
    public int getLayoutMode() {
        return 50;
    }

    @Override
    protected CharSequence getEmptyMessage() {
        return getString(R.string.empty_albums);
    }
}
