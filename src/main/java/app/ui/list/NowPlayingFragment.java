/*
 * Shows the current play queue as a song list by loading a copy of SongManager's items instead of
 * querying the database. A now-playing change or reset reloads the list, and a reset or refresh
 * also jumps to the current song index. Moving a song to play next reorders the adapter first. It
 * then tells SongManager the index moved, asks it to sync the now-playing database and broadcasts
 * the change.
 */
package app.ui.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;

import java.util.List;

import app.loader.LoadResult;
import app.util.CommonUtils;

public class NowPlayingFragment extends SongListFragment {

    @Override
    protected void onDataLoaded(LoadResult result) {
        super.onDataLoaded(result);
    }

    @Override
    public void onRefresh() {
        onReset();
    }

    @Override
    protected List<Song> loadItems() {
        return SongManager.getInstance().copyItems();
    }

    @Override
    protected boolean canShowPlayThisList() {
        return false;
    }

    @Override
    public void onReset() {
        super.onReset();

        // Runs after the inherited reset so the list is redrawn before it jumps to the playing
        // song.
        recyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());
    }

    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        loadData();
    }

    @Override
    public void onNowPlayingReset() {
        super.onNowPlayingReset();
        loadData();
    }

    @Override
    public void onSongPlayed(int songIndex, Song song) {
        super.onSongPlayed(songIndex, song);
    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.V0);
    }

    @Override
    protected void addSongAsNext(int position) {
        if (!(getItem(position) instanceof Song)) {
            return;
        }

        int nowPlayingIndex = SongManager.getInstance().getCurrentSongIndex();
        int nextIndex = nowPlayingIndex + 1;
        // Songs after the current one go right behind it; earlier ones take its slot as it shifts
        // up, and the current song itself stays where it is
        int newPosition = position > nowPlayingIndex ? nextIndex : nowPlayingIndex;

        // With the current song at 3, position 7 becomes 4 and position 1 becomes 3; both indexes
        // must lie inside the adapter list or nothing moves.
        if (CommonUtils.isValidIndex(adapter.getItemList(), newPosition) &&
                CommonUtils.isValidIndex(adapter.getItemList(), position)) {
            // SongManager hears of the move only when the adapter reports the item landed at the
            // requested slot.
            if (adapter.moveItem(position, newPosition) == newPosition) {
                SongManager.getInstance().notifySongIndexChanged(position, newPosition);
            }
        }

        // Sync and notify run even when the checks above skipped the move.
        SongManager.getInstance().requestSyncNowPlayingDB();
        notifyNowPlayingChanged();
    }
}
