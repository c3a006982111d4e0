/*
 * Shows one artist's detail screen. The base activity's hooks drive it: onLayoutReady binds the
 * pager, tabs and image, initAdapters builds the tab titles, queryLibraryItem fetches the artist
 * record by name, and onLibraryItemReady starts a background song load. That load counts favorites
 * and, back on the main thread, refreshes the favorite count and builds the tab pager. onExitStart
 * hides the pager, and onDestroy cancels any image request.
 */
package com.jallevia.app.x.screen.library.artist;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.image.ImageLoader2;
import app.theme.ThemeManager;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.LibraryItemDetailActivity;
import com.jallevia.app.x.theme.XTheme;
import com.google.android.material.tabs.TabLayout;

import adapter.TabPagerAdapter;

import java.util.List;

public class ArtistActivity extends LibraryItemDetailActivity {
    /**
     * Static, so every instance shares these titles; initAdapters rebuilds them and setupTabs
     * reads them, so they must be filled before the song load finishes.
     */
    private static String[] tabTitles;
    private ImageView artistImage;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onExitStart() {
        super.onExitStart();
        // INVISIBLE rather than GONE keeps the pager's space in the layout while the screen exits.
        viewPager.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        if (artistImage != null) {
            artistImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(2);
                }
            });
        }
    }

    @Override
    protected LibraryItem queryLibraryItem() {
        // Looks the artist up by the name of the current libraryItem, so that item must already be
        // set; returns null when no DAO is available.
        SongDao songDao = DatabaseManager.getInstance().getSongDao();

        if (songDao != null) {
            return songDao.getArtist(libraryItem.getName());
        } else {
            return null;
        }
    }

    @Override
    protected void onLibraryItemReady() {
        // Reset before the task starts because the background loop adds to this field rather than
        // assigning it.
        favoriteCount = 0;
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                SongDao songDao = DatabaseManager.getInstance().getSongDao();
                if (songDao != null) {
                    List<Song> songs = songDao.getSongsByArtist(libraryItem.getName());
                    // A null or empty song list leaves the count at zero and passes null to
                    // onPostExecute.
                    if (CommonUtils.isNotEmpty(songs)) {
                        for (Song song : songs) {
                            if (song.isFavorite()) {
                                favoriteCount++;
                            }
                        }
                        return songs;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                // The task can finish after the activity is gone; returning early avoids touching
                // destroyed views.
                if (isDestroyed()) {
                    return;
                }
                updateFavoriteCount();
                setupTabs(songs);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadImage(String path) {
        // The placeholder drawable shows until the image at path loads.
        ImageLoader2.getInstance()
                .into(artistImage)
                .load(path)
                .placeholder(R.drawable.c)
                .start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pending or shown load on the image view so it does not finish into a
        // destroyed activity.
        ImageLoader2.getInstance().clear(artistImage);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        // The base theme is still applied first; only this screen's extras are skipped when the
        // theme is null.
        if (theme == null) {
            return;
        }

        // The first argument is the unselected tab text color and the second is the selected one.
        tabLayout.setTabTextColors(theme.getSecondaryTextColor(),
                theme.getTextUsedWithPrimaryColor());

        ThemeManager.getInstance().tintIcons(artistImage);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.a;
    }

    @Override
    protected void initAdapters() {
        super.initAdapters();

        tabTitles = new String[]{
                getString(R.string.j),
                getString(R.string.f2)
        };
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        viewPager = findViewById(R.id.c1);
        // Keeps up to three pages on each side alive, so the tab fragments are not rebuilt while
        // swiping.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.A1);
        artistImage = findViewById(R.id.g0);
        if (artistImage != null) {
            artistImage.setImageResource(R.drawable.c);
        }

        if (sourceText != null) {
            // INVISIBLE keeps the source text's layout space while hiding it on this screen.
            sourceText.setVisibility(View.INVISIBLE);
        }
    }

    private void setupTabs(List<Song> songs) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),
                libraryItem, tabTitles);
        adapter.attach(this);

        // The pager stays hidden until an adapter exists, and setupWithViewPager runs last so the
        // tabs read titles from that adapter.
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
    }
}
