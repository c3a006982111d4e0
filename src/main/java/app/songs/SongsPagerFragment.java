/*
 * Hosts a tabbed pager of library list screens inside the player UI and decides when to build it.
 * On attach, a background task reads the unresolved songs, then each song is handed to
 * PlaybackManager in turn, and the pager is built only once that list is empty or a hand-over is
 * refused; each resolved song is removed from the list by onSongResolved. The pager adapter
 * creates one page per SortItem and caches live pages by position so tab callbacks can reach them.
 * Playback events are forwarded to the child pages, and the pager is hidden while the player
 * maximizes or minimizes, then faded back in.
 */
package app.songs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.library.fragment.BaseLibraryFragment;
import app.ui.list.AlbumSongsFragment;
import app.ui.list.DefaultListFragment;
import app.ui.list.FavoriteFragment;
import app.ui.list.FavoriteSongsFragment;
import app.ui.list.FolderSongsFragment;
import app.ui.list.HistoryFragment;
import app.ui.list.NowPlayingFragment;
import app.ui.list.PlaylistsFragment;
import app.ui.list.QueueFragment;
import app.ui.list.RecentSongsFragment;
import app.ui.list.SearchFragment2;
import app.theme.ThemeManager;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.PlayerListener;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.theme.XTheme;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.playback.PlaybackManager;

public class SongsPagerFragment extends BasePlayerFragment implements PlaybackManager.PlaybackListener {
    public static final String fragmentName = "a";
    /**
     * Written by the loadSongs background task and shrunk on the UI thread by onSongResolved; the
     * pager is built once it holds no songs.
     */
    private List<Song> songs;
    /**
     * The order of this list fixes each page's position, its tab title and which fragment getItem
     * creates for it.
     */
    private List<SortItem> tabs;
    private ViewPager pager;
    private TabLayout tabLayout;
    private ImageButton actionButton;
    private TabPagerAdapter pagerAdapter;
    private View backgroundView;
    private TabLayout.OnTabSelectedListener pageChangeListener;

    /**
     * Forwards to every child the child fragment manager still holds that implements
     * PlayerListener, including pages that exist but are not on screen.
     */
    @Override
    public void onSongPlayed(int index, Song song) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayerListener) {
                    ((PlayerListener) fragment).onSongPlayed(index, song);
                }
            }
        }
    }

    @Override
    public void onSongPaused(Song song) {
    }

    @Override
    public void onPlayerError() {
    }

    @Override
    public void onPlayerCompletion() {
    }

    @Override
    public void onVolumeChanged(float left, float right) {
    }

    @Override
    public void onPlayerReady(int waitingForCommand, Song song, int playBackState) {
    }

    @Override
    public void onSongPreparing(int reason, Song song) {
    }

    @Override
    public void onSongPrepared(int reason, Song song, int playWhenReady) {
    }

    @Override
    public void onSongPlaying(Song song, long songPosition) {
    }

    @Override
    public void onShuffleModeChanged(int shuffleMode) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * The activity is read only after the isAdded check, so a callback arriving after detach does
     * nothing.
     */
    @Override
    public void onSongResolved(final Song song) {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: with two pending songs, the first callback leaves one and skips setup,
                // and the second empties the list, resets PlaybackManager and builds the pager. If
                // songs was already empty or null, every callback rebuilds.
                boolean needSetupViews = true;
                if (CommonUtils.isNotEmpty(songs)) {
                    if (songs.contains(song)) {
                        songs.remove(song);
                    }

                    if (CommonUtils.isNotEmpty(songs)) {
                        needSetupViews = false;
                    }

                }

                if (needSetupViews) {
                    PlaybackManager.getInstance().reset();
                    setupViews();
                }

            }
        });
    }

    @Override
    public String getFragmentName() {
        return fragmentName;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.D;
    }

    @Override
    protected void initVars() {
        // Positions run 0 to 10, so the id-20 item is page 0 and the id-0 item is page 1, the page
        // setupViews selects.
        tabs = new ArrayList<>();
        tabs.add(new SortItem(20, getString(R.string.Z1)));
        tabs.add(new SortItem(0, getString(R.string.u1)));
        tabs.add(new SortItem(9, getString(R.string.K)));
        tabs.add(new SortItem(1, getString(R.string.c0)));
        tabs.add(new SortItem(2, getString(R.string.V1)));
        tabs.add(new SortItem(3, getString(R.string.E1)));
        tabs.add(new SortItem(4, getString(R.string.f2)));
        tabs.add(new SortItem(5, getString(R.string.O)));
        tabs.add(new SortItem(6, getString(R.string.s)));
        tabs.add(new SortItem(7, getString(R.string.j)));
        tabs.add(new SortItem(8, getString(R.string.Q)));
    }

    @Override
    protected void initViews() {
        pager = findViewById(R.id.c1);
        tabLayout = findViewById(R.id.A1);
        actionButton = findViewById(R.id.I);
        backgroundView = findViewById(R.id.D0);
    }

    @Override
    protected void applyXTheme(XTheme XTheme) {
        // The parent's theming runs even when the theme is null; only this class's own colouring
        // is skipped.
        super.applyXTheme(XTheme);
        if (XTheme == null) {
            return;
        }
        mRootView.setBackgroundColor(XTheme.getBackgroundColor());
        backgroundView.setBackgroundColor(XTheme.getSecondaryBackgroundColor());
        // Unselected tabs use the secondary text colour and the selected tab the primary one.
        tabLayout.setTabTextColors(XTheme.getSecondaryTextColor(), XTheme.getPrimaryTextColor());
        ThemeManager.getInstance().tintIcons(actionButton);
    }

    @Override
    protected void setupViews() {
        // Expands the player only when the host activity is a PlayerActivity; under any other host
        // the button does nothing.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).expandPlayer();
                }
            }
        });

        // Clearing first keeps repeated setupViews calls from piling up page listeners on the same
        // pager.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Each call builds a fresh adapter whose page cache starts empty, so the tab listener
        // below must read from the adapter field and not from an older instance.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        // setupViews can run several times, from loadSongs and onSongResolved. Removing the old
        // listener keeps selection callbacks from stacking and from reaching an adapter that has
        // been replaced.
        if (pageChangeListener != null) {
            tabLayout.removeOnTabSelectedListener(pageChangeListener);
        }

        pageChangeListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A null result means the page is not currently instantiated, since destroyItem
                // drops it from the cache, so the selection is ignored.
                BaseLibraryFragment fragment = pagerAdapter.getPageFragment(tab.getPosition());
                if (fragment != null) {
                    if (fragment.isAdded()) {
                        fragment.onSelected();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Search is turned off only on a page that is still attached when its tab loses
                // selection.
                BaseLibraryFragment fragment = pagerAdapter.getPageFragment(tab.getPosition());
                if (fragment != null) {
                    if (fragment.isAdded()) {
                        fragment.disableSearch();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int selectedIndex = tab.getPosition();
                // Tapping the already selected tab asks its page to reload its data.
                BaseLibraryFragment fragment = pagerAdapter.getPageFragment(selectedIndex);
                if (fragment != null && fragment.isAdded()) {
                    fragment.onDataChanged();
                }
            }
        };

        tabLayout.addOnTabSelectedListener(pageChangeListener);
        // Selects position 1, which with the current tab order is the RecentSongsFragment page,
        // not the first tab.
        pager.setCurrentItem(1);

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in the view setup, so the pager stays empty until the
        // background check and any song hand-overs finish.
        loadSongs();
    }

    private void loadSongs() {

        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
        // serial executor.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                songs = SongManager.getInstance().getUnresolvedSongs();

                // A null or empty result returns 1 and builds the pager at once; anything else
                // returns 2 and goes through the hand-over loop.
                if (!CommonUtils.isNotEmpty(songs)) {
                    return 1;
                }

                return 2;
            }

            @Override
            protected void onPostExecute(Integer state) {
                // The fragment may have detached while the task ran, and setupViews would then
                // touch views of a fragment that is gone.
                if (!isAdded()) {
                    return;
                }

                switch (state) {
                    case 1:
                        setupViews();
                        break;
                    case 2:
                        // If resolve accepts every song, nothing here builds the pager. In this
                        // class the only other call is from onSongResolved, once songs has become
                        // empty.
                        if (CommonUtils.isNotEmpty(songs)) {
                            // Set up right away only if a song can't be handed over for resolving
                            for (Song song : songs) {
                                // The loop stops at the first refused song, so songs after it are
                                // never handed over and the pager is built straight away.
                                if (!PlaybackManager.getInstance().resolve(song, SongsPagerFragment.this)) {
                                    setupViews();
                                    return;
                                }
                            }
                        } else {
                            // Covers songs having been emptied after the background check returned
                            // 2.
                            setupViews();
                        }
                        break;
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Asks every held BaseLibraryFragment child to refresh, whether or not its page is visible.
     */
    public void refreshChildFragments() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseLibraryFragment) {
                    ((BaseLibraryFragment) fragment).onRefresh();
                }
            }
        }
    }

    /**
     * Called when the player finishes maximizing, so each held library page resets before the
     * pager fades back in.
     */
    private void resumeChildFragments() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseLibraryFragment) {
                    ((BaseLibraryFragment) fragment).onReset();
                }
            }
        }
    }

    @Override
    protected void onXThemeChanged(XTheme XTheme) {
        super.onXThemeChanged(XTheme);
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        if (tabLayout != null) {
            // Example: a 900-pixel-wide tab strip gets a 300-pixel fading edge. The width is only
            // known once layout has run, which is why this waits for onLayoutReady.
            tabLayout.setFadingEdgeLength(tabLayout.getWidth() / 3);
        }

    }

    @Override
    public boolean canSort() {
        return true;
    }

    /**
     * Pairs the id that getItem switches on with the tab title returned by getPageTitle.
     */
    static class SortItem {
        String title;
        int id;

        SortItem(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();
        // Alpha is set to zero here so the fade in onMaximized always starts from fully
        // transparent.
        pager.setVisibility(View.GONE);
        pager.setAlpha(0f);
    }

    @Override
    public void onMaximized() {
        super.onMaximized();
        // Children reset while the pager is still hidden, then it is shown and animated to full
        // opacity over the duration read from resources.
        resumeChildFragments();
        pager.setVisibility(View.VISIBLE);
        // Clearing the listener stops an earlier animation listener on this view from firing at
        // the end of this fade.
        pager.animate().alpha(1f).setDuration(getResources().getInteger(R.integer.b)).setInterpolator(new AccelerateInterpolator()).setListener(null).start();

    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();
        pager.setVisibility(View.GONE);
        pager.setAlpha(0f);
    }

    @Override
    public void onMinimized() {
        super.onMinimized();

    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only pages that are currently instantiated, keyed by position; a missing key means
         * that page has been destroyed or never built.
         */
        private SparseArray<BaseLibraryFragment> fragments;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        public BaseLibraryFragment getPageFragment(int index) {
            return fragments.get(index);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps tab callbacks from reaching a fragment the adapter has
            // already let go.
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            // Returns zero while tabs is null, before initVars has run.
            return tabs == null ? 0 : tabs.size();
        }

        @Override
        public Fragment getItem(int position) {

            BasePlayerFragment fragment;
            // Ids with no case, such as 4 in the current tab list, fall through to
            // DefaultListFragment. Every class created here must also be a BaseLibraryFragment,
            // because instantiateItem casts to it.
            switch (tabs.get(position).id) {
                case 7:
                    fragment = new FolderSongsFragment();
                    break;
                case 9:
                    fragment = new FavoriteFragment();
                    break;
                case 2:
                    fragment = new FavoriteSongsFragment();
                    break;
                case 1:
                    fragment = new AlbumSongsFragment();
                    break;
                case 5:
                    fragment = new HistoryFragment();
                    break;
                case 20:
                    fragment = new NowPlayingFragment();
                    break;
                case 3:
                    fragment = new PlaylistsFragment();
                    break;
                case 6:
                    fragment = new QueueFragment();
                    break;
                case 8:
                    fragment = new SearchFragment2();
                    break;
                case 0:
                    fragment = new RecentSongsFragment();
                    break;
                default:
                    fragment = new DefaultListFragment();
            }
            // Each new page gets the player controller when it is created; pages restored by the
            // state adapter do not pass through here.
            fragment.setPlayerControllableListener(getPlayerControllable());
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent may return a restored fragment instead of calling getItem, so the cache
            // is filled here to include both cases.
            BaseLibraryFragment fragment = (BaseLibraryFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }

}
