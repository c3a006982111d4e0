/*
 * Shows a library item's songs in a fragment taken from the layout, and fills it after the base
 * class's enter animation ends. The list is fetched and its favorites are counted on a pool
 * thread, then the count and the list are pushed to the views on the main thread.
 */
package com.jallevia.app.x.screen.library;

import android.os.AsyncTask;
import android.view.View;

import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.fragment.SongByLibraryItemFragment;

import java.util.List;

public class DetailListTypeActivity extends LibraryItemDetailActivity {

    private SongByLibraryItemFragment songFragment;

    /**
     * Returns null until the fragment is added, and in that case the base exit animation skips the
     * content fade.
     */
    @Override
    public View getFragmentView() {
        if (songFragment.isAdded()) {
            return songFragment.getView();
        }
        return null;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        songFragment = (SongByLibraryItemFragment) getSupportFragmentManager().findFragmentById(R.id.B);
        songFragment.setPlayerControllableListener(this);
        songFragment.setLibraryItem(libraryItem);
    }

    @Override
    protected void onLibraryItemReady() {
        // The count is reset here because the base class can refresh and run this hook again, so
        // counting starts from zero each time; with 5 songs of which 2 are favorites, the badge
        // shows 2.
        favoriteCount = 0;
        new AsyncTask<Void, Void, List<? extends Song>>() {
            @Override
            protected List<? extends Song> doInBackground(Void... params) {
                List<? extends Song> songs = fetchSongs();
                if (CommonUtils.isNotEmpty(songs)) {
                    for (Song song : songs) {
                        song.setViewType(2);
                        if (song.isFavorite()) {
                            favoriteCount++;
                        }
                    }
                    return songs;
                }
                // A null or empty list becomes null, and that null still reaches showSongs.
                return null;
            }

            @Override
            protected void onPostExecute(List<? extends Song> songs) {
                // Views are not touched once the activity is destroyed.
                if (isDestroyed()) {
                    return;
                }

                updateFavoriteCount();
                showSongs(songs);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void showSongs(List<? extends Song> songs) {
        songFragment.setItems(songs);
    }

    protected List<? extends Song> fetchSongs() {
        return libraryItem != null ? libraryItem.toList() : null;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.c;
    }
}
