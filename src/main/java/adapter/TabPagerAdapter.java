/*
 * Builds the tab pages for one library item. Page 0 lists the item's songs and every other
 * position lists its albums, and each page gets the item through its arguments bundle. The page
 * count follows the titles array, so a null array gives no pages. attach must run before pages are
 * created for them to get the player host; a page created earlier gets null.
 */
package adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.PlayerControllable;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.fragment.SongByLibraryItemFragment;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.ui.list.DefaultListFragment;

/**
 * The artist screen's two pages, titled as given: the artist's songs and the artist's albums.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final LibraryItem artist;
    private final String[] titles;
    /**
     * Not final because attach sets it after construction; null until then.
     */
    private PlayerControllable host;

    public TabPagerAdapter(FragmentManager fm, LibraryItem artist, String[] titles) {
        super(fm);
        this.artist = artist;
        this.titles = titles;
    }

    /**
     * Every page created from now on plays through the host.
     */
    public void attach(PlayerControllable host) {
        this.host = host;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets the albums page, so a titles array longer than two would
        // repeat it.
        BasePlayerFragment fragment = position == 0 ? new ArtistSongsFragment() : new ArtistAlbumsFragment();
        Bundle args = new Bundle();
        // Every page receives the same artist under this key.
        args.putParcelable("com.jallevia.app.x.intent.data.library_item", artist);
        fragment.setArguments(args);
        fragment.setPlayerControllableListener(host);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No bounds or null check here: the pager only asks for positions below getCount, which is
        // 0 when titles is null.
        return titles[position];
    }

    /**
     * The artist's songs (SongDao.getSongsByArtist), loaded by the page itself.
     */
    public static class ArtistSongsFragment extends SongByLibraryItemFragment {
        @Override
        protected boolean isLazyLoad() {
            return true;
        }

        @Override
        protected List<Song> loadItems() {
            SongDao dao = DatabaseManager.getInstance().getSongDao();
            // Returns null rather than an empty list when the song DAO or the artist is missing.
            return dao != null && libraryItem != null ? dao.getSongsByArtist(libraryItem.getName()) : null;
        }
    }

    /**
     * The artist's albums (SongDao.getAlbumsByArtist); a row opens the album's detail screen.
     */
    public static class ArtistAlbumsFragment extends DefaultListFragment {
        @Override
        protected List<LibraryItem> query(SongDao dao) {
            // Null when the page received no artist.
            return libraryItem != null ? dao.getAlbumsByArtist(libraryItem.getName()) : null;
        }
    }
}
