/*
 * Shows one song in a header with its title, an audio detail line and its cover, above a two-tab
 * pager holding an info page and a lyrics page. The song comes from the fragment arguments in
 * onCreate, and initViews fills the header from it. setupViews then wires the pager, the state
 * button and the search button. Moving the state button to state 2 puts the current page into edit
 * mode and sets the action button to state 10. While the action button is in state 10, an item
 * click saves the page, restores the default states and broadcasts the updated song locally. The
 * adapter's position-to-page map is how currentPage reaches the page being edited.
 */
package app.player.options;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.MyImageView;
import com.jallevia.app.x.view.MyViewPager;
import com.jallevia.app.x.view.StateButton;
import com.google.android.material.tabs.TabLayout;

import app.image.ImageLoader;
import info.InfoFragment;
import info.InfoPage;
import info.LyricsFragment;
import info.SongInfoHost;
import net.ImageSearchUrlBuilder;
import app.theme.ThemeManager;
import app.util.AppFacade;
import app.util.CommonUtils;

import java.util.HashMap;
import java.util.List;

public class SongInfoFragment extends BaseFragment2 implements SongInfoHost {
    /**
     * Tab titles; the adapter's page count is this array's length, so each index needs a matching
     * page in getItem.
     */
    private String[] titles;
    private TextView titleView;
    private TextView detailView;
    private MyImageView coverImage;
    private StateButton stateButton;
    private ImageButton searchButton;
    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private View headerView;
    private View gradientView;
    private Song song;
    private InfoPagerAdapter pagerAdapter;
    /**
     * Last scroll state reported by the pager; 0 means idle, and the state and search button
     * clicks are ignored for any other value so they cannot start mid-swipe.
     */
    private int pageScrollState = 0;
    private View loadingView;
    private View hintView;

    @Override
    public int getLayoutId() {
        return R.layout.q;
    }

    @Override
    public Song getSong() {
        return song;
    }

    @Override
    protected void initVars() {
        // Index 0 titles the info tab and index 1 the lyrics tab, the same order getItem and the
        // adapter's constructor use.
        titles = new String[]{getString(R.string.V), getString(R.string.Z)};
    }

    @Override
    protected void initViews() {
        super.initViews();

        headerView = findViewById(R.id.w0);
        titleView = findViewById(R.id.F2);
        detailView = findViewById(R.id.C2);
        coverImage = findViewById(R.id.n0);
        viewPager = findViewById(R.id.c1);
        stateButton = findViewById(R.id.l1);
        loadingView = findViewById(R.id.W2);
        hintView = findViewById(R.id.X2);
        searchButton = findViewById(R.id.F);
        tabLayout = contentView.findViewById(R.id.A1);
        gradientView = contentView.findViewById(R.id.E0);

        // Runs after onCreate has read the song, so the header can be filled here; with no song
        // the laid-out text is left alone.
        bindSongInfo();
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        headerView.setBackgroundColor(theme.getDialogColor());
        ThemeManager.getInstance().setTextColor(theme.getTextUsedWithPrimaryColor(), titleView);
        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), detailView);
        ThemeManager.getInstance().tintBackground(theme.getBackgroundColor(), coverImage);
        ThemeManager.getInstance().tintBackground(theme.getBackgroundColor(), coverImage);
        ThemeManager.getInstance().tintIcons(stateButton, searchButton);
        tabLayout.setTabTextColors(theme.getSecondaryTextColor(), theme.getTextUsedWithPrimaryColor());

        // mutate gives this view its own copy of the drawable state, so setColors does not recolor
        // other views sharing the same background; with alpha 0 in the outer ARGB values, the band
        // fades from transparent to the dialog color and back.
        GradientDrawable bottomGradient = (GradientDrawable) gradientView.getBackground();
        bottomGradient.mutate();
        bottomGradient.setColors(new int[]{0x00, theme.getDialogColor(), 0x00});
        gradientView.setBackground(bottomGradient);
    }

    @Override
    protected boolean isTransparentBar() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // With no arguments or no song under this key, song stays null, and bindSongInfo and
            // refreshTitle then leave the header text unchanged.
            song = bundle.getParcelable("com.jallevia.app.x.intent.data.song");
        }
    }

    @Override
    protected boolean onItemClick(View v) {

        // State 10 is set while a page is being edited
        if (actionButton.getCurrentStateId() == 10) {
            // When saveChanges returns false, nothing is reset and the action button stays in
            // state 10, so a later click tries to save again.
            InfoPage page = currentPage();

            if (page != null && page.saveChanges()) {
                actionButton.setStateById(STATE_DEFAULT, true, false);
                // Notified, so the edit button's listener ends the page's editing and hides the hint.
                stateButton.setStateById(1, true, true);
                viewPager.setEnabled(true);

                broadcastSongUpdated();
            }
        }

        // The base handling runs for every click, whether or not a save happened above.
        return super.onItemClick(v);
    }

    private void broadcastSongUpdated() {
        // The song goes out under the same extra key that onCreate reads it from.
        Intent intent = new Intent("com.jallevia.app.x.intent.action.song_updated");
        intent.putExtra("com.jallevia.app.x.intent.data.song", song);
        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Undoes startPageEditing step for step; a null page does nothing, leaving the pager and
     * buttons as they were.
     */
    private void finishPageEditing(InfoPage page) {
        if (page != null) {
            viewPager.setEnabled(true);
            page.finishEditing();
            actionButton.setStateById(STATE_DEFAULT, true, false);
            hideHint();
        }
    }

    /**
     * Putting the action button into state 10 is what makes onItemClick save this page; the pager
     * is enabled again by finishPageEditing or by a successful save.
     */
    private void startPageEditing(InfoPage page) {
        if (page != null) {
            viewPager.setEnabled(false);
            page.startEditing();
            actionButton.setStateById(10, true, false);
            showHint();
        }
    }

    /**
     * The loading and hint views always change together here, and hideLoading clears both.
     */
    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        showHint();
    }

    private void showHint() {
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        
        hideHint();
    }

    private void hideHint() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    @Nullable
    private InfoPage currentPage() {
        // Null before setupViews creates the adapter, or when the page at the current position has
        // not been instantiated yet or has been destroyed.
        return pagerAdapter != null ? pagerAdapter.getPage(viewPager.getCurrentItem()) : null;
    }

    private void bindSongInfo() {
        if (song != null) {
            titleView.setText(song.getTitle());
            // The first argument is the separator, placed between the four fields in order, so
            // duration D, bitrate B, sample rate S and channels C read "D ● B ● S ● C".
            String detail = String.format(
                    "%2$s %1$s %3$s %1$s %4$s %1$s %5$s", "●".toLowerCase(),
                    song.getDurationText(getContext()), song.getBitrateText(),
                    song.getSampleRateText(), song.getChannelText());
            detailView.setText(detail);
        }
    }

    public void refreshTitle() {
        // titleView is null until initViews runs, so calls made earlier do nothing, as do calls
        // without a song.
        if (titleView != null && song != null) {
            titleView.setText(song.getTitle());
        }
    }

    /**
     * Skipped when the fragment is not attached; otherwise the cover is requested again with
     * setSkipCache(true).
     */
    public void reloadCover() {
        if (!isAdded()) {
            return;
        }

        ImageLoader.getInstance().newRequest(coverImage).setSkipCache(true).setSong(song).load();
    }

    public void setSearchButtonVisible(boolean visible) {
        if (visible) {
            searchButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        pagerAdapter = new InfoPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The search button is shown only while the lyrics page is selected; the pager
                // does not call this for the first page shown, so until the first swipe the button
                // keeps its layout visibility.
                if (pagerAdapter.getPage(position) instanceof LyricsFragment) {
                    setSearchButtonVisible(true);
                } else {
                    setSearchButtonVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
            }
        });

        // The first cover load waits for the number of milliseconds in an integer resource.
        coverImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().newItemRequest(coverImage)
                        .setItem(song)
                        .load();
            }
        }, getResources().getInteger(R.integer.c));

        // Per the listener below, state 2 starts editing the current page and state 1 finishes it.
        stateButton.addState(1, String.valueOf(R.drawable.h));
        stateButton.addState(2, String.valueOf(R.drawable.d));
        stateButton.setState(0, false);
        stateButton.setOnStateChangedListener(new StateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(int stateId) {
                // This runs before the null check, so the loading and hint views from showLoading
                // are cleared even when there is no page. startPageEditing shows the hint again for
                // state 2.
                hideLoading();

                InfoPage page = currentPage();

                if (page == null) {
                    return;
                }

                switch (stateId) {
                    case 2:
                        startPageEditing(page);
                        break;
                    case 1:
                        finishPageEditing(page);
                        break;
                }
            }
        });

        stateButton.setOnClickListener(new StateButton.OnStateClickListener() {
            @Override
            public boolean onStateClick(View view) {
                // During a swipe, true is returned and the loading view is not shown; otherwise
                // loading and hint appear until the state-change listener calls hideLoading.
                if (pageScrollState != 0) {
                    return true;
                }

                showLoading();

                return false;
            }
        });

        if (actionButton != null) {
            // State 10 is the icon the action button shows while a page is being edited.
            actionButton.addState(10, String.valueOf(R.drawable.g));
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageScrollState != 0) {
                        return;
                    }

                    if (song != null && getActivity() != null) {
                        // The query joins artist, title and the word "lyrics", e.g. "Artist Title
                        // lyrics".
                        String query = song.getArtist() + " " + song.getTitle() + " lyrics";
                        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                        search.putExtra(SearchManager.QUERY, query);

                        // If no app handles a web search, a URL is built from two string resources
                        // with the query as the "q" parameter and opened for viewing; if nothing
                        // can open that either, the snackbar reports it.
                        if (search.resolveActivity(getActivity().getPackageManager()) != null) {
                            AppFacade.loadInterstitial();
                            startActivity(search);
                        } else {
                            try {
                                AppFacade.loadInterstitial();

                                HashMap<String, String> params = new HashMap<>();
                                params.put("q", query);
                                String urlBuild = new ImageSearchUrlBuilder().build(getActivity(), R.string.m,
                                        R.string.n, params);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuild)));
                            } catch (ActivityNotFoundException e) {
                                showLongSnackBar(getString(R.string.M0));
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Keeps a map from pager position to live page so the host can reach the page being edited.
     */
    class InfoPagerAdapter extends FragmentPagerAdapter {
        private SparseArray<InfoPage> pages = new SparseArray<>();

        public InfoPagerAdapter(FragmentManager fm) {
            super(fm);

            // Pick up pages that the fragment manager already holds
            List<Fragment> fragments = fm.getFragments();

            if (CommonUtils.isNotEmpty(fragments)) {
                for (Fragment f : fragments) {
                    if (f instanceof InfoFragment) {
                        // Pages restored into the child fragment manager are placed at the same
                        // positions getItem would give them, so currentPage can find them right
                        // after recreation.
                        pages.put(0, (InfoPage) f);
                    } else if (f instanceof LyricsFragment) {
                        pages.put(1, (InfoPage) f);
                    }
                }
            }
        }

        public InfoPage getPage(int position) {
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry keeps currentPage from returning a page whose fragment the
            // adapter has let go.
            pages.remove(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new InfoFragment();
                case 1:
                    return new LyricsFragment();
            }

            // Only two positions exist, because titles has two entries.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class either returns the fragment already held by the manager or creates
            // one through getItem; both cases are recorded in pages.
            Object object = super.instantiateItem(container, position);

            if (object instanceof InfoPage) {
                pages.put(position, (InfoPage) object);
            }

            return object;
        }
    }
}
