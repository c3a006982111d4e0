/*
 * Lists the stored playlists from the playlist DAO, with a header, a count line and a button that
 * opens a create-playlist dialog. A successful load fills the count line through a plural
 * resource. A failed load, or deleting the last playlist, blanks and hides it. Creating a playlist
 * in the dialog calls back into onPlaylistCreated, which reloads the whole list.
 */
package app.ui.list;

import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.theme.XTheme;

import java.util.List;

import app.db.DatabaseManager;
import app.db.PlaylistDao;
import model.ListItem;
import app.loader.LoadResult;
import app.player.options.PlaylistCreateFragment;
import app.theme.ThemeManager;

public class PlaylistsFragment extends ItemListFragment {
    private View containerView;
    private TextView countView;
    private ImageButton createPlaylistButton;

    @Override
    protected void onLoadFailed() {
        super.onLoadFailed();

        countView.setText(null);
        countView.setVisibility(View.GONE);
    }

    @Override
    public int getItemSize() {
        return 70;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected boolean deleteFromDatabase(ILibraryItem item) {
        // Counts as deleted only for a Playlist whose DAO delete reports at least one removed row;
        // any other item type returns false without touching the database.
        return item instanceof Playlist &&
                DatabaseManager.getInstance().getPlaylistDao().delete((Playlist) item) > 0;
    }

    @Override
    protected CharSequence getDeleteMessage(ILibraryItem item) {
        return Html.fromHtml(getString(R.string.u0, item.getName()));
    }

    @Override
    protected List<? extends LibraryItem> loadItems() {
        PlaylistDao dao = DatabaseManager.getInstance().getPlaylistDao();
        return dao != null ? dao.getAll() : null;
    }

    @Override
    protected void onItemDeleted(ILibraryItem item, int position) {
        super.onItemDeleted(item, position);

        // Once the removal leaves only the empty placeholder, the failure path is reused to hide
        // the count line.
        if (adapter.isShowingEmpty()) {
            onLoadFailed();
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        // Without a theme only the inherited styling is applied, and the container, count text and
        // create button keep their current colors.
        if (theme == null) {
            return;
        }

        containerView.setBackgroundColor(theme.getBackgroundColor());
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), countView);
        ThemeManager.getInstance().tintIcons(createPlaylistButton);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.T0);
    }

    @Override
    public void onPlaylistCreated() {
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.J;
    }

    @Override
    protected void initViews() {
        super.initViews();

        containerView = findViewById(R.id.D0);
        countView = findViewById(R.id.L1);

        createPlaylistButton = findViewById(R.id.D);
        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistCreateFragment fragment = new PlaylistCreateFragment();
                fragment.setListener(PlaylistsFragment.this);
                // Setting this fragment as listener is what routes a created playlist back to
                // onPlaylistCreated.
                fragment.show(getChildFragmentManager(), "CreatePlaylistDialog");
            }
        });
    }

    @Override
    protected void onDataLoaded(LoadResult result) {
        super.onDataLoaded(result);

        // The result count both picks the plural form and is formatted into it; for a count of 3,
        // the form for 3 is chosen and 3 fills the number.
        countView.setText(
                String.format(getResources().getQuantityString(R.plurals.e, result.getCount()), result.getCount()));
        countView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMergeRequested(int position) {
        // Merging is ignored before the adapter exists or when the row at this position is not a
        // LibraryItem.
        if (adapter == null) {
            return;
        }

        ListItem item = adapter.getItem(position);

        if (!(item instanceof LibraryItem)) {
            return;
        }

        requestActionMergeToPlaylist((ILibraryItem) item);
    }
}
