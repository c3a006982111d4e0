package app.ui.list;

import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;

/**
 * A library page of albums, artists, genres or folders: one SongDao query, no song header; a row
 * opens its detail screen (an artist row: the artist screen).
 */
public abstract class LibraryPageFragment extends ItemListFragment {

    @Override
    protected List<LibraryItem> loadItems() {
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? query(dao) : null;
    }

    protected abstract List<LibraryItem> query(SongDao dao);

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }
}
