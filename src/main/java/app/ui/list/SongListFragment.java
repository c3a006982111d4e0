/*
 * Shows a list of songs and ties each row to the shared SongManager queue: tapping a row plays the
 * song, appending it first if needed, and the per-song action menu can queue, move, share or
 * delete the song or open its album, folder or artist. Header views for the queue position and the
 * sort order are looked up in initViews and refreshed whenever the now-playing state, the prepared
 * song or the sort changes. Deletes run on an AsyncTask kept in deleteTask, and the result comes
 * back on the main thread to update the adapter and the queue. Subclasses switch features through
 * the canSort and canShow hooks.
 */
package app.ui.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;

import action.ActionItem;
import action.ActionItemClickListener;
import model.ContentCounts;
import app.db.DatabaseManager;
import app.db.QueueDao;
import app.db.SongDao;
import app.holder.AppViewHolder;
import app.holder.SongActionHolder;
import model.ListItem;
import app.settings.AppSettings;
import app.theme.ThemeManager;
import app.ui.DrawableUtils;
import app.ui.ToggleState;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.theme.XTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SongListFragment extends ItemListFragment  {
    /**
     * Header views, all found in initViews; the label and divider code checks them for null before
     * using them, so a layout without these ids still works.
     */
    private View headerView;
    private View dividerView;
    private TextView indexView;
    private TextView sortView;

    private void prepareDefaults() {

    }

    /**
     * If the song is already in the queue it is played where it sits; otherwise it is appended and
     * played at count - 1, the slot the append just filled. Nothing plays when addSong returns
     * false.
     */
    private void playOrAddSong(Song song, int position) {
        if (song == null) {
            return;
        }

        int songIndex = SongManager.getInstance().findSongIndexById(song.getId());
        if (songIndex >= 0) {
            play(songIndex, true);
        } else {
            if (SongManager.getInstance().addSong(song)) {
                notifyNowPlayingChanged();
                play(SongManager.getInstance().getCount() - 1, true);
            }
        }
    }

    private void updateSortLabel() {
        if (sortView != null) {
            sortView.setText(AppSettings.getInstance().getSortOrderLabel(getContext()));
        }
    }

    /**
     * The shown position is one-based, so a current index of 0 in a queue of 12 passes 1 and 12 to
     * the format string; an empty queue passes "-" for both.
     */
    private void updateIndexLabel() {
        int count = SongManager.getInstance().getCount();

        if (indexView != null) {
            if (count < 1) {
                indexView.setText(getString(R.string.H1, "-", "-"));
            } else {
                indexView.setText(getString(R.string.H1, (SongManager.getInstance().getCurrentSongIndex() + 1), count));
            }
        }
    }

    @Override
    protected void setRingtoneAt(int position) {
        ListItem item = getItem(position);

        if (!(item instanceof Song)) {
            return;
        }

        setSongAsRingtone((Song) item);
    }

    @Override
    public int getLayoutMode() {
        return 2;
    }

    @Override
    protected boolean canShowGoToAlbum() {
        return true;
    }

    @Override
    protected CharSequence getDeleteMessage(ILibraryItem item) {
        return Html.fromHtml(getString(R.string.w0, item.getName()));
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme == null) {
            return;
        }

        // Both header colors are applied only when a theme is given, since the early return above
        // skips them otherwise.
        ThemeManager.getInstance().setBackgroundColor(theme.getBackgroundColor(), headerView);

        // Accent color at a low alpha
        if (dividerView != null) {
            // Keeps the accent's RGB bits and sets the alpha byte to 0x14 (20 of 255), so an
            // accent of 0xFF3366CC becomes 0x143366CC.
            dividerView.setBackgroundColor(0x14000000 | (theme.getAccentColor() & 0x00FFFFFF));
        }

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), indexView, sortView);
        ThemeManager.getInstance().tintTextDrawables(true, sortView, indexView);
    }

    /**
     * Builds the menu in groups split by entries with id -1, no icon and empty text. The first
     * group appears only when it has entries, and the folder group only when a hook allows one of
     * its items. For a song that is playing and already queued, with default hooks, the ids come
     * out as 4, -1, 10, -1, 20, 21, 22, -1, 30, 40, 50, 60.
     */
    @Override
    public List<ActionItem> buildActionItems(ILibraryItem item) {
        Song song = (Song) item;

        if (song == null) {
            return null;
        }

        Drawable iconDrawable = DrawableUtils.createCircle(getResources().getDimensionPixelSize(R.dimen.h), ThemeManager.getInstance().getTheme().getAccentColor());
        List<ActionItem> actionItems = new ArrayList();

        // Play next is left out when the song is already the current one.
        if (!song.equals(SongManager.getInstance().getCurrentSong())) {
            actionItems.add(new ActionItem(2, iconDrawable, getString(R.string.F1)));
        }

        // Add to queue is offered only when no queued song has this id.
        if (SongManager.getInstance().findSongIndexById(song.getId()) == -1) {
            actionItems.add(new ActionItem(3, iconDrawable, getString(R.string.I)));
        }

        if (canShowPlayThisList()) {
            actionItems.add(new ActionItem(4, iconDrawable, getString(R.string.G1)));
        }

        if (CommonUtils.isNotEmpty(actionItems)) {
            actionItems.add(new ActionItem(-1, 0, ""));
        }

        actionItems.add(new ActionItem(10, iconDrawable, getString(R.string.a)));
        actionItems.add(new ActionItem(-1, 0, ""));

        boolean addedNewGroup = false;

        if (canShowGoToAlbum()) {
            actionItems.add(new ActionItem(20, iconDrawable, getString(R.string.S)));
            addedNewGroup = true;
        }

        if (canShowGoToFolder()) {
            actionItems.add(new ActionItem(21, iconDrawable, getString(R.string.R)));
            addedNewGroup = true;
        }

        if (canShowGoToArtist()) {
            actionItems.add(new ActionItem(22, iconDrawable, getString(R.string.T)));
            addedNewGroup = true;
        }

        if (addedNewGroup) {
            actionItems.add(new ActionItem(-1, 0, ""));
        }

        actionItems.add(new ActionItem(30, iconDrawable, getString(R.string.V)));
        actionItems.add(new ActionItem(40, iconDrawable, getString(R.string.W1)));
        actionItems.add(new ActionItem(50, iconDrawable, getString(R.string.a2)));
        actionItems.add(new ActionItem(60, iconDrawable, getString(R.string.b2)));

        return actionItems;
    }

    /**
     * Sorts the given list in place and returns the same list; it is left untouched when sorting
     * is disabled or the list is empty.
     */
    @Override
    protected List<? extends ILibraryItem> sortList(List<? extends ILibraryItem> list) {
        if (!canSort()) {
            return list;
        }

        if (!CommonUtils.isNotEmpty(list)) {
            return list;
        }

        Collections.sort(list, new Comparator<ILibraryItem>() {
            @Override
            public int compare(ILibraryItem item1, ILibraryItem item2) {
                // The sort order is read from AppSettings on every comparison, so all comparisons
                // in one sort use whatever order is set at that moment.
                return item1.compareBySort(item2, AppSettings.getInstance().getSortOrder());
            }
        });
        return list;
    }

    @Override
    public boolean canSort() {
        // Sorting is off here; subclasses that return true also get reloads and label updates from
        // onSortChanged.
        return false;
    }

    protected boolean canShowGoToFolder() {
        return true;
    }

    protected boolean canShowGoToArtist() {
        return true;
    }

    protected boolean canShowPlayThisList() {
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        headerView = findViewById(R.id.G0);
        dividerView = findViewById(R.id.W0);
        indexView = findViewById(R.id.L1);
        sortView = findViewById(R.id.y2);
        // The labels are filled right after the lookups so the header shows current values before
        // any playback event arrives.
        updateIndexLabel();
        updateSortLabel();
    }

    /**
     * Runs off the main thread and returns whether the queue table lost at least one row for this
     * song; a missing DAO counts as failure.
     */
    @WorkerThread
    protected boolean deleteSong(ILibraryItem item, int position) {
        if (item == null) {
            return false;
        }

        QueueDao queueDao = DatabaseManager.getInstance().getQueueDao();

        if (queueDao == null) {
            return false;
        }

        Song song = (Song) item;

        // Only the queue rows for this song are deleted, and the manager drops the song too, so the
        // next queue save does not write it back.
        if (queueDao.deleteBySong(song) > 0) {
            SongManager.getInstance().removeSong(song);
            return true;
        }

        return false;
    }

    /**
     * Success depends on the row count reported when the first song of the list is passed to the
     * song DAO; once it is above zero, every song in the list is removed from the manager.
     */
    @WorkerThread
    protected boolean deleteSongs(List<? extends Song> songs) {
        if (!CommonUtils.isNotEmpty(songs)) {
            return false;
        }

        SongDao songDao = DatabaseManager.getInstance().getSongDao();


        if (songDao == null) {
            return false;
        }

        if (songDao.deleteByItem(songs.get(0)) > 0) {
            SongManager.getInstance().removeSongs(songs);
            return true;
        }

        return false;
    }

    /**
     * Only the first song's name goes into the failure message, even when several songs were
     * requested.
     */
    protected void showDeleteFailure(List<? extends Song> songs) {
        if (CommonUtils.isNotEmpty(songs)) {
            showPinnedSnackBar(Html.fromHtml(getString(R.string.s0, songs.get(0).getName())), null);
        }
    }

    /**
     * Removes the songs from the adapter before telling listeners, so the refreshed views no
     * longer show them. When ToggleState.consume returns true, the song at the manager's current
     * index is played again.
     */
    protected void onDeleteSucceeded(List<? extends Song> songs) {
        showLongSnackBar(Html.fromHtml(getString(R.string.X0)));
        adapter.removeItems(songs);
        notifyNowPlayingChanged();

        if (ToggleState.getInstance().consume()) {
            play(SongManager.getInstance().getCurrentSongIndex(), true, true);
        }
    }

    // A song deleted through the base delete dialog goes the way of deleteSongs, so it leaves the
    // queue as well.
    @Override
    protected boolean deleteFromDatabase(ILibraryItem item) {
        // Other item types still use the base delete.
        return item instanceof Song ? deleteSongs(Collections.singletonList((Song) item)) : super.deleteFromDatabase(item);
    }

    @Override
    protected void onItemDeleted(ILibraryItem item, int position) {
        // Songs removed through the base dialog get the same snackbar, adapter removal and replay
        // check as a delete done with deleteSelected.
        if (item instanceof Song) {
            onDeleteSucceeded(Collections.singletonList((Song) item));
        } else {
            super.onItemDeleted(item, position);
        }
    }

    @Override
    public void onActionItemClicked(int action, ActionItem item) {
        super.onActionItemClicked(action, item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareDefaults();
    }

    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {
        super.onHolderClicked(view, holder);

        // Only song holders react here: the view with id T plays or queues the song, and the view
        // with id v0 opens that song's action menu, with this fragment as the listener.
        if (holder instanceof SongActionHolder) {
            if (view.getId() == R.id.T) {
                playOrAddSong((Song) holder.getItem(), holder.getAdapterPosition());
            } else if (view.getId() == R.id.v0) {
                showActionMenu(((SongActionHolder) holder).getActionView(), buildActionItems((Song) holder.getItem()), holder.getAdapterPosition(), this);
            }
        }
    }

    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        updateIndexLabel();
    }

    @Override
    public void onNowPlayingReset() {
        super.onNowPlayingReset();
        updateIndexLabel();
    }

    /**
     * Rebinds only the rows currently attached to the RecyclerView instead of the whole data set,
     * so every visible row redraws its playing state.
     */
    @Override
    public void onSongPlayed(int songIndex, Song song) {
        int count = recyclerView.getChildCount();

        for (int i = 0; i < count; i ++) {
            View child = recyclerView.getChildAt(i);
            adapter.notifyItemChanged(recyclerView.getChildAdapterPosition(child));
        }

        updateIndexLabel();
    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);
        updateIndexLabel();
    }

    @Override
    public void onSongUpdated(Song song) {
        // Finds the adapter's own instance of the updated song and copies the new metadata into
        // it, so the row changes without replacing the list item. Nothing happens when
        // isValidIndex rejects the index.
        List listItems = adapter.getItemList();
        int index = adapter.indexOfItem(song);

        if (CommonUtils.isValidIndex(listItems, index)) {
            ListItem item = adapter.getItem(index);

            if (item instanceof Song) {
                ((Song) item).copyMetadataFrom(song);
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onSortChanged(int newSortOrder) {
        super.onSortChanged(newSortOrder);

        if (canSort()) {
            reloadItems();
            updateSortLabel();
        }
    }

    @Override
    protected void addSongToNowPlaying(int position) {
        ListItem item = getItem(position);

        if (!(item instanceof Song)) {
            return;
        }

        Song song = (Song) item;

        // The song is appended to the end of the queue, and listeners are told afterwards so the
        // index label and other views refresh.
        SongManager.getInstance().addSong(song);

        showShortSnackBar(Html.fromHtml(getString(R.string.y0, song.getName())));
        notifyNowPlayingChanged();
    }

    @Override
    protected void goToAlbum(int position) {
        ListItem listItem = getItem(position);

        if (!(listItem instanceof Song)) {
            return;
        }

        Song song = (Song) listItem;
        // Opens the detail screen as a type 4 item named by the album, with the artist as its
        // source, so albums that share a name are told apart by artist.
        LibraryItem item = new LibraryItem();
        item.setName(song.getAlbum());
        item.setSource(song.getArtist());
        item.setType(4);

        Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", item);
        intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
        startActivity(intent);
    }

    /**
     * Offers one entry per element of the sort string array, with each entry's id equal to its
     * array index; picking one passes the current sort order and that index to setPlayerSort.
     */
    protected void showSortOptions(View anchorView) {
        String[] sortOptions = getResources().getStringArray(R.array.a);
        List<ActionItem> actionItems = new ArrayList<>();
        Drawable iconDrawable = DrawableUtils.createCircle(getResources().getDimensionPixelSize(R.dimen.h), ThemeManager.getInstance().getTheme().getAccentColor());

        for (int i = 0; i < sortOptions.length; i ++) {
            actionItems.add(new ActionItem(i, iconDrawable, sortOptions[i]));
        }

        showActionMenu(anchorView, actionItems, -1, new ActionItemClickListener() {
            @Override
            public void onActionItemClicked(int action, ActionItem item) {
                setPlayerSort(AppSettings.getInstance().getSortOrder(), item.getId());
            }
        });
    }

    /**
     * Has no effect when the fragment is not hosted by a BasePlayerActivity.
     */
    private void setPlayerSort(int from, int to) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).reorderNowPlaying(from, to);
        }
    }

    @Override
    protected void goToArtist(int position) {
        ListItem listItem = getItem(position);

        if (!(listItem instanceof Song)) {
            return;
        }

        requestActionGoToArtist((ILibraryItem) listItem);
    }

    /**
     * Only one delete task is kept: a running one is cancelled before the next starts. The work
     * runs on the thread-pool executor, so it does not wait behind other AsyncTasks. single
     * chooses deleteSong on the first song, otherwise deleteSongs on the whole list.
     */
    protected void deleteSelected(final int position, final List<? extends Song> songs, final boolean single) {
        if (deleteTask != null && !deleteTask.isCancelled()) {
            deleteTask.cancel(true);
        }

        deleteTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean isOK = false;

                if (single) {
                    if (deleteSong(songs.get(0), position)) {
                        isOK = true;
                    }
                } else {
                    if (deleteSongs(songs)) {
                        isOK = true;
                    }
                }

                return isOK;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A fragment that is no longer attached cannot show snackbars or touch its views,
                // so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                Boolean isOK = (Boolean) o;

                // The result arrives typed as Object, so a null is treated as failure as well as
                // false.
                if (isOK == null || !isOK) {
                    showDeleteFailure(songs);
                } else {
                    onDeleteSucceeded(songs);
                }

                deleteTask = null;
            }
        };
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void goToFolder(int position) {
        ListItem listItem = getItem(position);

        if (!(listItem instanceof Song)) {
            return;
        }

        Song song = (Song) listItem;

        // Folder items use the folder path as both name and source and are opened as type 2.
        LibraryItem item = new LibraryItem();
        item.setName(song.getFolder());
        item.setSource(song.getFolder());
        item.setType(2);

        Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", item);
        intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
        startActivity(intent);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        if (sortView != null) {
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSortOptions(sortView);
                }
            });
        }
    }

    @Override
    protected void addSongAsNext(int position) {
        ListItem item = getItem(position);

        if (!(item instanceof Song)) {
            return;
        }

        Song song = (Song) item;
        int currentSongIndex = SongManager.getInstance().getCurrentSongIndex();
        int songIndex = SongManager.getInstance().findSongIndexById(song.getId());

        if (songIndex == -1) {
            // A song not yet queued is inserted after the current one, and the snackbar shows only
            // when the returned counts report an addition.
            ContentCounts contentCounts = SongManager.getInstance().addSongNextToTheCurrent(song);

            if (contentCounts != null && contentCounts.getAddedCount() > 0) {
                showShortSnackBar(Html.fromHtml(getString(R.string.L0, song.getName())));
            }
        } else {
            // Move an already queued song right after the current one
            int nextIndex = currentSongIndex + 1;

            // Traced for a current index of 2: a song at index 5 in a queue of 8 gets target 3,
            // while a song at index 1 gets target 2, the current slot.
            if (songIndex > currentSongIndex && nextIndex < SongManager.getInstance().getCount()) {
                nextIndex = currentSongIndex + 1;
            } else {
                nextIndex = currentSongIndex;
            }

            SongManager.getInstance().notifySongIndexChanged(songIndex, nextIndex);
            showShortSnackBar(Html.fromHtml(getString(R.string.L0, song.getName())));
        }

        notifyNowPlayingChanged();
    }

    @Override
    protected void playThisList(int position) {
        // Inside NowPlayingFragment this action only logs and returns, leaving the queue
        // unchanged.
        if (this instanceof NowPlayingFragment) {
            Log.e("SongsFragment", "handleActionPlayThisList: is in now playing");
            return;
        }

        // Replaces the whole queue with the adapter's current list and sends a reset rather than a
        // change, so listeners rebuild from scratch.
        SongManager.getInstance().setNewNowPlaying((List) adapter.getItemList());
        notifyNowPlayingReset();
    }

    @Override
    protected void showDeleteDialog(final int position) {
        final ListItem listItem = getItem(position);

        if (!(listItem instanceof ILibraryItem)) {
            return;
        }

        // When the chosen item stands for more than one song, a custom dialog is shown: the
        // positive button deletes all of them on the multi-song path, and the neutral button
        // deletes only the clicked item on the single-song queue path. Zero or one song falls back
        // to the base dialog.
        final List<Song> songs = adapter.getSongsFor(listItem);

        if (CommonUtils.isNotEmpty(songs) && songs.size() > 1) {
            Spanned message = Html.fromHtml(getString(R.string.x0, songs.size(), listItem.getName()));
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), 5);

            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.X1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteSelected(position, songs, false);
                }
            });

            dialog.setNegativeButton(getString(R.string.u), null);

            dialog.setNeutralButton(getString(R.string.Y1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    List<Song> songList = new ArrayList<>();
                    // The neutral button casts the clicked item to Song, so it needs that item to
                    // be a song itself.
                    songList.add((Song) listItem);
                    deleteSelected(position, songList, true);

                }
            });

            dialog.show();
        } else {
            super.showDeleteDialog(position);
        }
    }

    /**
     * Rows that are not songs are ignored; a song row is passed to sendSong.
     */
    @Override
    protected void shareSongAt(int position) {
        ListItem item = getItem(position);

        if (!(item instanceof Song)) {
            return;
        }

        sendSong((Song) item);
    }
}
