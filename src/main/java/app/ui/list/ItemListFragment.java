/*
 * Holds the shared behaviour of list pages of library items. Loading runs loadItems and then
 * sortList on a background thread and wraps the result in a LoadResult, so subclasses choose the
 * data and its order by overriding those two. A tap on a library row is routed by the view that
 * was tapped. The menu comes from buildActionItems, and each onActionN hook either requests an
 * action directly or calls a protected method that subclasses override. Delete runs from the
 * confirm dialog to deleteItem, then deleteFromDatabase on a worker thread, then onItemDeleted or
 * a snackbar back on the main thread.
 */
package app.ui.list;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;

import java.util.ArrayList;
import java.util.List;

import action.ActionItem;
import app.db.DatabaseManager;
import app.db.SongDao;
import app.holder.AppViewHolder;
import app.holder.LibraryItemHolder;
import app.loader.LoadResult;
import app.theme.ThemeManager;
import app.ui.DrawableUtils;
import model.ListItem;

/**
 * A list page of library items: loads loadItems() off the main thread, opens a row's detail
 * screen or action menu, and maps the menu's action ids to the hooks its subclasses override.
 */
public abstract class ItemListFragment extends RecyclerListFragment {
    /**
     * Holds the delete that is in flight: a new delete cancels it, and onPostExecute clears it
     * when it finishes.
     */
    protected AsyncTask<Void, Void, Object> deleteTask;

    /**
     * The items this page shows; runs on a worker thread. Null shows the empty item.
     */
    @WorkerThread
    protected List<? extends ILibraryItem> loadItems() {
        return null;
    }

    /**
     * Identity by default; an override receives loadItems' result, which may be null, and runs on
     * the same background thread.
     */
    protected List<? extends ILibraryItem> sortList(List<? extends ILibraryItem> list) {
        return list;
    }

    @Override
    protected LoadResult loadInBackground() {
        // Sorting runs in the background together with the query, so neither loadItems nor
        // sortList may touch views.
        return new LoadResult(sortList(loadItems()));
    }

    protected void reloadItems() {
        loadIfNeeded();
    }

    /**
     * The view type of this page's rows: 21 is the library list row.
     */
    public int getLayoutMode() {
        return 21;
    }

    @Override
    public int getItemSize() {
        // The row size given to the base list is the layout mode, so a subclass picks its row type
        // by overriding getLayoutMode alone.
        return getLayoutMode();
    }

    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The header is hidden only when the layout has it; pages without that view are left
        // alone.
        View headerView = findViewById(R.id.G0);
        if (headerView != null && !isHeaderEnabled()) {
            headerView.setVisibility(View.GONE);
        }
    }

    protected ListItem getItem(int position) {
        // Null until the adapter exists.
        return adapter == null ? null : adapter.getItem(position);
    }

    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {
        super.onHolderClicked(view, holder);

        // Song rows are handled by SongListFragment; here a library row opens its detail screen,
        // its thumbnail opens the action menu and the overlay's play button plays it.
        if (!(holder instanceof LibraryItemHolder) || !(holder.getItem() instanceof LibraryItem)) {
            return;
        }

        LibraryItem item = (LibraryItem) holder.getItem();
        // The thumbnail opens the menu for the row's adapter position, which the onActionN hooks
        // later turn back into the item.
        if (view.getId() == R.id.n0) {
            showActionMenu(view, buildActionItems(item), holder.getAdapterPosition(), this);
        } else if (view.getId() == R.id.U2) {
            requestActionPlay(item);
        } else if (item.getType() == 3) {
            requestActionGoToArtist(item);
        } else {
            startDetailActivity(item, null);
        }
    }

    @Override
    public List<ActionItem> buildActionItems(ILibraryItem item) {
        if (item == null) {
            // A null item gets no menu.
            return null;
        }

        // The same entries as the detail screen's menu, plus delete for playlists.
        Drawable icon = DrawableUtils.createCircle(getResources().getDimensionPixelSize(R.dimen.h), ThemeManager.getInstance().getTheme().getAccentColor());
        // Each entry's id selects the onActionN hook that runs, and all entries share the one
        // circle icon.
        List<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(1, icon, getString(R.string.C1)));
        actionItems.add(new ActionItem(2, icon, getString(R.string.F1)));
        actionItems.add(new ActionItem(3, icon, getString(R.string.I)));
        actionItems.add(new ActionItem(-1, 0, ""));
        actionItems.add(new ActionItem(10, icon, getString(R.string.a)));

        if (item instanceof Playlist) {
            // Only playlists get ids 11 and 60, which lead to onMergeRequested and
            // showDeleteDialog.
            actionItems.add(new ActionItem(11, icon, getString(R.string.b0)));
            actionItems.add(new ActionItem(60, icon, getString(R.string.b2)));
        }

        return actionItems;
    }

    private ILibraryItem getLibraryItem(int position) {
        ListItem item = getItem(position);
        // Null when the row at that position is not a library item; every caller then does
        // nothing.
        return item instanceof ILibraryItem ? (ILibraryItem) item : null;
    }

    /**
     * Ids 1, 10 and 30 request their action directly, while the others go through protected
     * methods a subclass can replace.
     */
    @Override
    protected void onAction1(int position) {
        ILibraryItem item = getLibraryItem(position);
        if (item != null) {
            requestActionPlay(item);
        }
    }

    @Override
    protected void onAction2(int position) {
        addSongAsNext(position);
    }

    @Override
    protected void onAction3(int position) {
        addSongToNowPlaying(position);
    }

    @Override
    protected void onAction4(int position) {
        playThisList(position);
    }

    @Override
    protected void onAction10(int position) {
        ILibraryItem item = getLibraryItem(position);
        if (item != null) {
            requestActionAddToPlaylist(item);
        }
    }

    @Override
    protected void onAction11(int position) {
        onMergeRequested(position);
    }

    @Override
    protected void onAction20(int position) {
        goToAlbum(position);
    }

    @Override
    protected void onAction21(int position) {
        goToFolder(position);
    }

    @Override
    protected void onAction22(int position) {
        goToArtist(position);
    }

    @Override
    protected void onAction30(int position) {
        ILibraryItem item = getLibraryItem(position);
        if (item != null) {
            requestActionInfo(item);
        }
    }

    @Override
    protected void onAction40(int position) {
        setRingtoneAt(position);
    }

    @Override
    protected void onAction50(int position) {
        shareSongAt(position);
    }

    @Override
    protected void onAction60(int position) {
        showDeleteDialog(position);
    }

    // Play next (2)
    protected void addSongAsNext(int position) {
        ILibraryItem item = getLibraryItem(position);
        if (item != null) {
            requestActionPlayNext(item);
        }
    }

    // Add to queue (3)
    protected void addSongToNowPlaying(int position) {
        ILibraryItem item = getLibraryItem(position);
        if (item != null) {
            requestActionEnqueue(item);
        }
    }

    // Play this list (4)
    protected void playThisList(int position) {
    }

    // Replace a playlist's songs (11)
    protected void onMergeRequested(int position) {
    }

    // Go to album (20)
    protected void goToAlbum(int position) {
    }

    // Go to folder (21)
    protected void goToFolder(int position) {
    }

    // Go to artist (22)
    protected void goToArtist(int position) {
    }

    // Set as ringtone (40)
    protected void setRingtoneAt(int position) {
    }

    // Share (50)
    protected void shareSongAt(int position) {
    }

    // Go to album (20)
    protected boolean canShowGoToAlbum() {
        return false;
    }

    /**
     * The delete confirmation's message for the item.
     */
    protected CharSequence getDeleteMessage(ILibraryItem item) {
        return item.getName();
    }

    /**
     * Deletes the item; runs on a worker thread, only from the confirmed delete. True when
     * something was deleted.
     */
    @WorkerThread
    protected boolean deleteFromDatabase(ILibraryItem item) {
        SongDao songDao = DatabaseManager.getInstance().getSongDao();
        // False when no database is open or deleteByItem matched no rows; a count above 0 counts
        // as success.
        return songDao != null && songDao.deleteByItem(item) > 0;
    }

    /**
     * Called after the item at position was deleted.
     */
    protected void onItemDeleted(ILibraryItem item, int position) {
        // Uses the position captured when the dialog was opened.
        adapter.removeItem(position);
    }

    // Delete (60): asks first, then deletes off the main thread.
    protected void showDeleteDialog(final int position) {
        // The item is looked up once, so the dialog message and the delete both act on this item.
        final ILibraryItem item = getLibraryItem(position);
        if (item == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(getDeleteMessage(item))
                .setPositiveButton(getString(R.string.b2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the confirm button deletes; the negative button just closes the
                        // dialog.
                        deleteItem(item, position);
                    }
                })
                .setNegativeButton(getString(R.string.u), null)
                .show();
    }

    private void deleteItem(final ILibraryItem item, final int position) {
        // An earlier delete still running is cancelled with interrupt; a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so only the newest delete updates the list.
        if (deleteTask != null && !deleteTask.isCancelled()) {
            deleteTask.cancel(true);
        }

        deleteTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // The boolean is boxed into the Object result, which is why the check below
                // compares against Boolean.TRUE.
                return deleteFromDatabase(item);
            }

            @Override
            protected void onPostExecute(Object o) {
                // The fragment may have been detached while the worker ran, and getString and the
                // adapter need it attached.
                if (!isAdded()) {
                    return;
                }

                if (Boolean.TRUE.equals(o)) {
                    onItemDeleted(item, position);
                } else {
                    // On failure the row stays, and a pinned snackbar shows the HTML string
                    // resource formatted with the item's name.
                    showPinnedSnackBar(Html.fromHtml(getString(R.string.s0, item.getName())), null);
                }
                // Clearing the field lets the next delete skip the cancel step.
                deleteTask = null;
            }
        };
        // Uses the thread pool rather than AsyncTask's default serial executor, so the delete does
        // not wait behind other AsyncTasks.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
