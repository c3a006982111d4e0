/*
 * Base screen for one library item passed in the launching intent: it binds the item's text and
 * cover into a header, plays an enter animation, then calls onLibraryItemReady so subclasses can
 * load content. A refresh starts when the shared element enter transition ends, when the activity
 * is recreated from saved state, or after a one-time database reload that the boolean extra can
 * request. Back presses close the popup menu or run an exit animation that sets the result and
 * leaves, and the animating flag keeps the enter and exit animations from overlapping.
 */
package com.jallevia.app.x.screen.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.image.ImageLoader;
import app.theme.ThemeManager;
import app.ui.DrawableUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.MyImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import menu.ActionMenu;

import java.util.ArrayList;
import java.util.List;

import action.ActionItem;
import action.ActionItemClickListener;

public abstract class LibraryItemDetailActivity extends BasePlayerActivity {
    protected LibraryItem libraryItem;
    private MyImageView coverView;
    private TextView titleText;
    protected TextView sourceText;
    private TextView countText;
    protected TextView songCountText;
    private TextView infoText;
    private ImageView typeIcon;
    private FloatingActionButton fab;
    private ImageButton backButton;
    private View dimView;
    private View overlayView;
    private View contentView;
    /**
     * Passed to setResult when the exit animation ends; it stays -100 unless setResultCode changes
     * it, as the queue notifications do with 1000.
     */
    private int resultCode = -100;

    /**
     * Read from the boolean intent extra; when true, the item is reloaded from the database after
     * the window's enter animation.
     */
    private boolean reloadOnEnter;
    /**
     * Makes that reload happen only once per activity instance.
     */
    private boolean dataLoaded;
    /**
     * Set for the whole of either animation; while it is set, back presses and new enter or exit
     * animations are ignored.
     */
    private boolean animating;
    /**
     * Written by subclasses and shown by updateFavoriteCount.
     */
    protected int favoriteCount;

    private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {
        }

        // Refreshes the header once the shared element transition finishes, then removes itself so
        // a later end of the same transition does not refresh again.
        @Override
        public void onTransitionEnd(Transition transition) {
            refreshLibraryItem();

            getWindow().getSharedElementEnterTransition().removeListener(this);
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }
    };

    /**
     * Hides the badge for counts below 1, so a count of 3 shows "3" and a count of 0 shows
     * nothing; layouts without the badge view are skipped.
     */
    protected void updateFavoriteCount() {
        if (songCountText == null) return;
        songCountText.setText(String.valueOf(favoriteCount));

        if (favoriteCount < 1) {
            songCountText.setVisibility(View.GONE);
        } else {
            songCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return the view to fade out before the header's exit animation; null skips that
     * fade.
     */
    public View getFragmentView() {
        return null;
    }

    /**
     * Stores 1000 before the base handling, so the exit animation later passes 1000 to setResult.
     */
    @Override
    public void notifyQueueChanged() {
        setResultCode(1000);
        super.notifyQueueChanged();
    }

    @Override
    public void notifyQueueReset() {
        setResultCode(1000);
        super.notifyQueueReset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the refresh starts here instead of waiting for the transition listener.
        // refreshLibraryItem dereferences libraryItem and the header views, so both must be set by
        // the time super.onCreate returns.
        if (savedInstanceState != null) {
            refreshLibraryItem();
        }
    }

    /**
     * Reads the item and the flag from getIntent(), not from extras, and returns false with a
     * toast when the intent carries no item.
     */
    @Override
    protected boolean prepareActivity(Bundle extras) {
        super.prepareActivity(extras);
        libraryItem = (LibraryItem) getIntent().getParcelableExtra("com.jallevia.app.x.intent.data.library_item");

        if (libraryItem == null) {
            showMissingItemToast();
            return false;
        }

        reloadOnEnter = getIntent().getBooleanExtra("com.jallevia.app.x.intent.data.extras_boolean", false);

        // The listener is added only when an item was found in the intent and the window has a
        // shared element transition.
        Transition enterTransition = getWindow().getSharedElementEnterTransition();
        if (enterTransition != null) {
            enterTransition.addListener(transitionListener);
        }

        return true;
    }

    /**
     * typeIcon, backButton, fab and songCountText may be missing from a layout and are checked
     * before some uses; the other header views are used directly.
     */
    @Override
    protected void onLayoutReady() {
        backButton = findViewById(R.id.E);
        overlayView = findViewById(R.id.F0);
        dimView = findViewById(R.id.D0);
        titleText = findViewById(R.id.b2);
        sourceText = findViewById(R.id.Q1);
        countText = findViewById(R.id.w2);
        songCountText = findViewById(R.id.U1);
        infoText = findViewById(R.id.I2);
        fab = findViewById(R.id.z);
        typeIcon = findViewById(R.id.j0);
        coverView = findViewById(R.id.n0);

        if (libraryItem != null && typeIcon != null) {
            // Item types 4, 2, 6 and 5 each get their own icon, and any other type keeps the icon
            // the layout gives.
            switch (libraryItem.getType()) {
                case 4:
                    typeIcon.setImageResource(R.drawable.b);
                    break;

                case 2:
                    typeIcon.setImageResource(R.drawable.l);
                    break;

                case 6:
                    typeIcon.setImageResource(R.drawable.B);
                    break;

                case 5:
                    typeIcon.setImageResource(R.drawable.n);
                    break;
            }
        }
    }

    @Override
    protected void initAdapters() {
    }

    @Override
    protected void setupListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // The menu opens from the type icon when the layout has one, and from the fab only
        // otherwise, never from both.
        if (typeIcon != null) {
            typeIcon.setOnClickListener(createMenuClickListener());
        } else if (fab != null) {
            fab.setOnClickListener(createMenuClickListener());
        }
    }

    private View.OnClickListener createMenuClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is created on the first click and then reused, but its layout params
                // and click listener are set again on every click.
                if (actionMenu == null) actionMenu = new ActionMenu(LibraryItemDetailActivity.this);

                actionMenu.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                actionMenu.setOnActionItemClickedListener(new ActionItemClickListener() {
                    @Override
                    public void onActionItemClicked(int position, ActionItem actionItem) {
                        handleActionItem(actionItem);
                    }
                });

                actionMenu.show(v, getActionItems());
            }
        };
    }

    /**
     * Ids match those built in getActionItems: 1 replaces now playing, 2 inserts as next, 3 adds
     * to the queue, 10 adds to a playlist and 11 is the Playlist-only entry. The separator's -1
     * and any unknown id do nothing.
     */
    private void handleActionItem(ActionItem item) {
        if (item == null) {
            return;
        }

        switch (item.getId()) {
            case 1:
                replaceNowPlaying(libraryItem);
                break;
            case 3:
                addItemsToQueue(libraryItem);
                break;
            case 10:
                addToPlaylist(libraryItem);
                break;
            case 2:
                insertAsNext(libraryItem);
                break;
            case 11:
                addToPlaylistReplacing(libraryItem);
                break;
        }
    }

    private List<ActionItem> getActionItems() {
        if (libraryItem == null) {
            return null;
        }

        List<ActionItem> items = new ArrayList<>();

        // One accent-colored circle drawable is shared by every item in the list.
        Drawable icon = DrawableUtils.createCircle(getResources().getDimensionPixelSize(R.dimen.h),
                ThemeManager.getInstance().getTheme().getAccentColor()
        );
        items.add(new ActionItem(
                1,
                icon,
                getString(R.string.C1)
        ));

        items.add(new ActionItem(
                2,
                icon,
                getString(R.string.F1)
        ));

        items.add(new ActionItem(
                3,
                icon,
                getString(R.string.I)
        ));

        // separator
        items.add(new ActionItem(-1, 0, ""));

        items.add(new ActionItem(
                10,
                icon,
                getString(R.string.a)
        ));

        // Entry 11 is offered only for Playlist items, matching its case in handleActionItem.
        if (libraryItem instanceof Playlist) {
            items.add(new ActionItem(
                    11,
                    icon,
                    getString(R.string.b0)
            ));
        }

        return items;
    }

    /**
     * With a fragment view the order is: fade that view out, then shrink the fab and fade the dim
     * view together; without one, only the second stage runs. onExitStart runs before any animator
     * is built.
     */
    private void animateExit() {
        if (animating) return;
        animating = true;

        onExitStart();

        View fragmentView = getFragmentView();

        ObjectAnimator contentAnim = null;
        if (fragmentView != null) {
            contentAnim = ObjectAnimator.ofFloat(fragmentView, View.ALPHA, 1f, 0f);
            contentAnim.setDuration(150);
        }

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(fab, View.SCALE_X, 1f, 0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 1f, 0f);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(dimView, View.ALPHA, 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(getResources().getInteger(R.integer.b));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);

        if (contentAnim != null) {
            AnimatorSet parentAnimatorSet = new AnimatorSet();
            parentAnimatorSet.setDuration(getResources().getInteger(R.integer.b));
            parentAnimatorSet.setInterpolator(new DecelerateInterpolator());
            parentAnimatorSet.playSequentially(contentAnim, animatorSet);
            animatorSet = parentAnimatorSet;
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // setResult is called only here, at the end, so a setResultCode call made while the
            // animation runs still takes effect.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                setResult(resultCode);

                if (shouldFinish()) {
                    finish();
                } else {
                    // Calls the superclass directly. This class's onBackPressed would start the
                    // exit animation again, since animating was just cleared.
                    LibraryItemDetailActivity.super.onBackPressed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Hook for subclasses that runs once per exit, before any exit animator starts.
     */
    protected void onExitStart() {
    }

    /**
     * Reverses the second exit stage. If an animation is already running the call returns at once,
     * so onLibraryItemReady is skipped for that refresh.
     */
    private void animateEnter() {
        if (animating) return;
        animating = true;

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(fab, View.SCALE_X, 0f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 0f, 1f);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(getResources().getInteger(R.integer.b));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Subclass content loading starts only after the header has finished animating in.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                onLibraryItemReady();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    protected void onLibraryItemReady() {
    }

    /**
     * Queries on a pool thread and keeps the current item when the query finds nothing.
     * onPostExecute refreshes either way, so the header is rebound and the enter animation plays
     * again.
     */
    private void fetchLibraryItem() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LibraryItem libItem = queryLibraryItem();
                if (libItem != null) {
                    libraryItem = libItem;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshLibraryItem();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showMissingItemToast() {
        Toast.makeText(
                getApplicationContext(),
                getString(R.string.D0),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Type 4 uses getAlbum and type 2 uses getFolder, while type 3 is matched by name through
     * getArtist. Any other type, or a missing DAO, gives null, which fetchLibraryItem treats as
     * keeping the current item.
     */
    protected LibraryItem queryLibraryItem() {
        SongDao songDao = DatabaseManager.getInstance().getSongDao();

        if (songDao == null) {
            return null;
        }

        switch (libraryItem.getType()) {
            case 4:
                // Albums are looked up by name and source, folders by their stored path (source).
                return songDao.getAlbum(libraryItem.getName(), libraryItem.getSource());

            case 2:
                return songDao.getFolder(libraryItem.getSource());

            case 3:
                return songDao.getArtist(libraryItem.getName());
        }

        return null;
    }

    /**
     * Unlike bindLibraryItem, this needs a non-null libraryItem for getKey, so it must not run
     * before prepareActivity has found one.
     */
    protected void refreshLibraryItem() {
        bindLibraryItem();
        animateEnter();

        setUserProperty("library_item", libraryItem.getKey(this));
    }

    /**
     * All header fields are rewritten on every refresh, and the cover request asks for a single
     * image of the item.
     */
    private void bindLibraryItem() {
        if (libraryItem == null) {
            return;
        }

        titleText.setText(libraryItem.getName());
        sourceText.setText(libraryItem.getSource());
        countText.setText(String.valueOf(libraryItem.getCount()));
        infoText.setText(libraryItem.getDurationText(this));

        // Posted so the cover view has been measured before the image request.
        coverView.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().newItemRequest(coverView)
                        .setItem(libraryItem)
                        .setCount(1)
                        .load();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses during either animation are dropped, and an open popup menu is closed
        // instead of leaving.
        if (animating) return;

        if (closePopupMenu()) {
            return;
        }

        animateExit();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // The reload runs at most once, and only when the intent asked for it.
        if (reloadOnEnter) {
            if (!dataLoaded) {
                fetchLibraryItem();
                dataLoaded = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        // The content root is looked up on each theme change rather than in onLayoutReady, and it
        // gets the opaque theme background.
        contentView = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);

        if (contentView != null) {
            contentView.setBackgroundColor(theme.getBackgroundColor());
        }

        ThemeManager.getInstance().setTextColor(theme.getTextUsedWithPrimaryColor(), titleText);
        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(),
                sourceText, infoText, songCountText, countText
        );

        ThemeManager.getInstance().tintTextDrawablesDefault(infoText, songCountText, countText);

        ThemeManager.getInstance().tintIcons(backButton, typeIcon, fab);

        ThemeManager.getInstance().tintPrimaryBackground(fab);

        int bottomColor = 0xff000000 | (theme.getBackgroundColor() & 0xffffff);
        int middleColor = 0x69000000 | (theme.getBackgroundColor() & 0xffffff);
        int topColor = 0x28000000 | (theme.getBackgroundColor() & 0xffffff);

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {bottomColor, middleColor, topColor}
        );

        // The dim layer keeps the background's RGB with alpha 0xb9, so a background of 0xff202020
        // becomes 0xb9202020; the overlay gets the color unchanged.
        dimView.setBackgroundColor(0xb9000000 | (theme.getBackgroundColor() & 0xffffff));

        overlayView.setBackgroundColor(theme.getBackgroundColor());
    }
}
