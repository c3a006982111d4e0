/*
 * Runs the full player screen as three fragments (control, body and queue) and animates between
 * two layouts: expanded, where the control container grows and the queue container shrinks to zero
 * height, and collapsed, where the queue takes that space back. On recreation, fragments are
 * looked up by tag, dropped when their theme module id no longer matches, and otherwise created
 * from the current theme module. The animating flag keeps expand, collapse and the fab shrink that
 * leads into collapse from overlapping. Background colours are faded through a three-entry sweep
 * array that the gradient drawable and the background image view both use, and the image view's
 * new-image callback fades the last entry back down.
 */
package com.jallevia.app.x.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.fragment.app.FragmentTransaction;

import app.image.ImageLoader;
import app.songs.SongsPagerFragment;
import app.theme.ThemeManager;
import app.util.AppFacade;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.MainBackgroundImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.jallevia.app.x.screen.main.fragment.body.DefaultPlayerBodyFragment;

import app.db.DatabaseManager;

import startup.hooks.ActivityInjector;
import startup.hooks.ThemeInjector;

import app.player.options.QuickSettingsDialog;

import fragment.PlayerFragment;

public class PlayerActivity extends BasePlayerActivity implements MainBackgroundImageView.OnNewImageSetListener {

    private View miniContainer;
    /**
     * Its height doubles as the expanded or collapsed state: 0 means expanded. onBackPressed reads
     * its layout params and collapsePlayer reads its measured height.
     */
    private View queueContainer;
    /**
     * Its measured height is added to the queue's target height in collapsePlayer.
     */
    private View bodyContainer;
    /**
     * Holds the control fragment; its height is animated between the collapsed and expanded
     * dimensions.
     */
    private View topContainer;
    /**
     * The three fragment fields are set in onCreate, either restored by tag or newly built. The
     * animation callbacks and onBackPressed use them without null checks, so they must be set
     * before any of those run.
     */
    private BasePlayerControlFragment controlFragment;
    /**
     * Typed as a control fragment so it takes the same start, per-frame and end maximize/minimize
     * hooks as the control area.
     */
    private BasePlayerControlFragment bodyFragment;
    private SongsPagerFragment queueFragment;

    /**
     * The background image view and view below are null until onLayoutReady. The view's background
     * is cast to GradientDrawable wherever it is used.
     */
    private MainBackgroundImageView backgroundImage;
    private View backgroundView;
    /**
     * Shared by expandPlayer, collapsePlayer and shrinkFab, so only one of these animations runs
     * at a time. It also makes onBackPressed ignore presses. It is cleared only in onAnimationEnd
     * handlers.
     */
    private boolean animating;
    /**
     * Null until onLayoutReady; setupListeners checks for null, but the other fab methods do not.
     */
    private FloatingActionButton fab;

    @Override
    public void onPlayerIdle() {
        super.onPlayerIdle();
        QuickSettingsDialog dialog = getQuickSettingDialog();
        if (dialog != null) {
            dialog.resetTimerViews();
        }
    }

    /**
     * Drops fragments restored from saved state whose module id differs from the current theme
     * module, as happens after propagateThemeModule recreates the activity. commitNow finishes the
     * detach before onCreate's replace transaction, and nulling the field makes onCreate build a
     * new fragment from the current module.
     */
    private void detachStaleFragments(XThemeModule module) {
        if (controlFragment != null && controlFragment.getModuleId() != module.getId()) {
            getSupportFragmentManager().beginTransaction().detach(controlFragment).commitNow();
            controlFragment = null;
        }
        if (bodyFragment != null && bodyFragment.getModuleId() != module.getId()) {
            getSupportFragmentManager().beginTransaction().detach(bodyFragment).commitNow();
            bodyFragment = null;
        }
    }

    private SongsPagerFragment createQueueFragment() {
        return new SongsPagerFragment();
    }

    /**
     * The theme module's body fragment is used only if it is a BasePlayerControlFragment. Any other
     * value, null included, falls back to the default body fragment.
     */
    private BasePlayerControlFragment resolveBodyFragment() {
        PlayerFragment bodyOverride = ThemeManager.getInstance().getThemeModule().createBodyFragment();
        if (bodyOverride instanceof BasePlayerControlFragment) {
            return (BasePlayerControlFragment) bodyOverride;
        }
        return new DefaultPlayerBodyFragment();
    }

    /**
     * Same rule as resolveBodyFragment, using the module's control fragment for the control area.
     */
    private BasePlayerControlFragment resolveControlFragment() {
        PlayerFragment controlOverride = ThemeManager.getInstance().getThemeModule().createControlFragment();
        if (controlOverride instanceof BasePlayerControlFragment) {
            return (BasePlayerControlFragment) controlOverride;
        }
        return new DefaultPlayerControlFragment();
    }

    /**
     * Grows the control container from its current height to control_expanded_height and shrinks
     * the queue container to 0, over player_anim_duration on a decelerating curve. The maximized
     * view is shown even when the call returns early because another animation is running. Each
     * fragment that is added gets a start callback, a per-frame ratio and an end callback, and the
     * fab is grown back at the end.
     */
    public void expandPlayer() {
        findViewById(R.id.maximized_view).setVisibility(View.VISIBLE);
        if (animating) {
            return;
        }
        animating = true;
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.control_expanded_height);
        final int initialTopContainerHeight = topContainer.getHeight();
        final int initialQueueHeight = queueContainer.getHeight();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getResources().getInteger(R.integer.player_anim_duration));
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                if (controlFragment.isAdded()) {
                    controlFragment.onMaximizing(ratio);
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onMinimizing(ratio);
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onMaximizing(ratio);
                }

                ViewGroup.LayoutParams topParams = topContainer.getLayoutParams();
                // Linear interpolation, truncated to int: with an initial height of 200 px and a
                // maximum of 600 px, ratio 0.5 gives 400 × 0.5 + 200 = 400 px.
                topParams.height = (int) ((maxHeight - initialTopContainerHeight) * ratio) + initialTopContainerHeight;
                ViewGroup.LayoutParams queueParams = queueContainer.getLayoutParams();
                // At ratio 1 the height is 0, which onBackPressed and collapsePlayer read as the
                // expanded state.
                queueParams.height = (int) (initialQueueHeight * (1f - ratio));
                queueContainer.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (controlFragment.isAdded()) {
                    controlFragment.onStartMaximizing();
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onStartMinimizing();
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onStartMaximizing();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the fragment end callbacks, so any of them can start a new expand
                // or collapse without being turned away.
                animating = false;
                if (controlFragment.isAdded()) {
                    controlFragment.onMaximized();
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onMaximized();
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onMinimized();
                }

                // Restores the scale that shrinkFab set to 0; growFab does nothing when the fab is
                // not VISIBLE.
                growFab();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void propagateThemeModule(XThemeModule module) {
        // Recreating reruns onCreate with the new module, where detachStaleFragments drops the
        // fragments built by the old one.
        super.propagateThemeModule(module);
        recreate();
    }

    /**
     * Builds a new three-entry sweep of transparent, the theme background colour and the previous
     * last entry. The old colour therefore stays in place until applySweepColors fades it toward
     * the new one. With no theme, the method returns after only mutating the drawable.
     */
    public void updateBackgroundColors(Song song, int color, boolean animated) {
        GradientDrawable backgroundDrawable = (GradientDrawable) backgroundView.getBackground();
        // mutate gives this view its own drawable state, so the later setColors calls do not
        // change other drawables loaded from the same resource.
        backgroundDrawable.mutate();

        final XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) {
            return;
        }

        int colors[] = backgroundImage.getSweepColors();
        // Stays 0, fully transparent, when the image view reports no sweep colours or a count
        // other than three.
        int lastMiddleColor = 0;
        if (colors != null && colors.length == 3) {
            lastMiddleColor = colors[2];
        }

        final int[] backgroundSweepColors = new int[]{0x00000000, theme.getBackgroundColor(), lastMiddleColor};
        applySweepColors(backgroundSweepColors, color, song, animated);
    }

    /**
     * Registers this activity as the image view's listener, so the image that applyBackground
     * loads leads to onNewImageSet. When the last entry already equals the new colour, the fade is
     * skipped and the image loads at once.
     */
    private void applySweepColors(int colors[], int color, Song song, boolean animated) {
        backgroundImage.setSweepColors(colors);
        backgroundImage.setLastColor(color);
        backgroundImage.setOnNewImageSetListener(this);

        // Fade the last sweep color in first when it differs from the new color
        if (colors[2] != color) {
            animateBackgroundIn(colors, color, song, animated);
        } else {
            applyBackground(colors, color, song, animated);
        }
    }

    /**
     * On each frame, writes entry 2 of the given array with alpha rising from 90 to 255 and the
     * RGB of the new colour, then pushes the array into the gradient. For example, alpha 90 (0x5A)
     * with colour 0xFF336699 gives 0x5A336699. The song image is requested only from
     * onAnimationEnd, after the fade.
     */
    private void animateBackgroundIn(final int[] colors, final int color, final Song song, final boolean animated) {
        // Fade in the last sweep color
        final GradientDrawable backgroundDrawable = (GradientDrawable) backgroundView.getBackground();
        ValueAnimator va = ValueAnimator.ofInt(90, 255);
        int duration = getResources().getInteger(R.integer.player_anim_duration);
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int transparent = (Integer) animation.getAnimatedValue();
                colors[2] = transparent << 24 | (color & 0x00ffffff);
                backgroundDrawable.setColors(colors);
                backgroundView.setBackground(backgroundDrawable);
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                applyBackground(colors, color, song, animated);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * Scales the fab to 0, then collapses the player through collapsePlayer. Does nothing while
     * another animation runs.
     */
    private void shrinkFab() {
        if (animating || fab.getVisibility() != View.VISIBLE) {
            return;
        }
        animating = true;
        fab.animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(getResources().getInteger(R.integer.fab_anim_duration))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This must be cleared before collapsePlayer, which returns at once while
                        // animating is true.
                        animating = false;
                        collapsePlayer(0);
                        // Removing the listener keeps later animations on the fab's property
                        // animator from running this collapse again.
                        fab.animate()
                                .setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Scales the fab back to full size with an overshoot. Passing a null listener removes any
     * listener still attached to the fab's animator.
     */
    private void growFab() {
        if (fab.getVisibility() != View.VISIBLE) {
            return;
        }
        fab.animate()
                .scaleY(1)
                .scaleX(1)
                .setDuration(getResources().getInteger(R.integer.fab_anim_duration))
                .setInterpolator(new OvershootInterpolator())
                .setListener(null)
                .start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInjector.injectActivity(this);
        ThemeInjector.injectTheme(this);
        super.onCreate(savedInstanceState);
        DatabaseManager.init(getApplicationContext());

        // After recreation the fragment manager has already restored the fragments, and finding
        // them by the tags used at commit reuses them. The body fragment is looked up under
        // BasePlayerBodyFragment.TAG and cast to BasePlayerControlFragment, so whatever sits under
        // that tag must be that type or the cast throws.
        if (savedInstanceState != null) {
            controlFragment = (BasePlayerControlFragment) getSupportFragmentManager()
                    .findFragmentByTag(BasePlayerControlFragment.TAG);
            bodyFragment = (BasePlayerControlFragment) getSupportFragmentManager()
                    .findFragmentByTag(BasePlayerBodyFragment.TAG);
            queueFragment = (SongsPagerFragment) getSupportFragmentManager()
                    .findFragmentByTag(SongsPagerFragment.fragmentName);
        }
        detachStaleFragments(ThemeManager.getInstance().getThemeModule());

        // Control fragment
        if (controlFragment == null) {
            controlFragment = resolveControlFragment();
        }
        // Set again on every create, so restored fragments also report to this activity.
        controlFragment.setPlayerControllableListener(this);

        // Body fragment
        if (bodyFragment == null) {
            bodyFragment = resolveBodyFragment();
        }
        bodyFragment.setPlayerControllableListener(this);

        // Queue fragment
        if (queueFragment == null) {
            queueFragment = createQueueFragment();
        }
        queueFragment.setPlayerControllableListener(this);

        // Commit
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.control_fragment_container, controlFragment, BasePlayerControlFragment.TAG);
        ft.replace(R.id.body_fragment_container, bodyFragment, BasePlayerBodyFragment.TAG);
        ft.replace(R.id.queue_fragment_container, queueFragment, SongsPagerFragment.fragmentName);
        ft.commit();
    }

    @Override
    protected void setupListeners() {
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shrinkFab();
                }
            });
        }
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) {
            return;
        }

        // Fab color
        ThemeManager.getInstance().tintIcons(fab);
        ThemeManager.getInstance().tintPrimaryBackground(fab);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected void onLayoutReady() {
        miniContainer = findViewById(R.id.mini_container);
        queueContainer = findViewById(R.id.queue_fragment_container);
        bodyContainer = findViewById(R.id.body_fragment_container);
        topContainer = findViewById(R.id.control_fragment_container);
        backgroundView = findViewById(R.id.background_view);
        backgroundImage = findViewById(R.id.background_image);
        fab = findViewById(R.id.fab);
    }

    /**
     * Hiding uses GONE. Either hidden state makes shrinkFab and growFab skip the fab, because both
     * require VISIBLE.
     */
    public void setFabVisible(boolean visible) {
        if (visible) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        if (closePopupMenu()) {
            return;
        }
        if (animating) {
            return;
        }
        if (queueFragment.onBackPressed()) {
            return;
        }
        if (bodyFragment.onBackPressed()) {
            return;
        }
        if (controlFragment.onBackPressed()) {
            return;
        }

        // A positive queue height means collapsed, so back expands the player. At height 0 the
        // activity's default back runs only when AppFacade.canShowAd returns true; otherwise the
        // press ends here.
        ViewGroup.LayoutParams params = queueContainer.getLayoutParams();
        if (params.height > 0) {
            expandPlayer();
        } else {
            if (AppFacade.canShowAd(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void collapsePlayer(final int duration) {
        findViewById(R.id.maximized_view).setVisibility(View.GONE);
        if (queueContainer.getHeight() > 0) {
            // Queue was shown
            return;
        }
        if (animating) {
            return;
        }
        animating = true;
        final int topContainerHeight = topContainer.getHeight();
        int minHeight = getResources().getDimensionPixelSize(R.dimen.control_collapsed_height);
        // The queue's target is the space the control container gives up plus the body's height;
        // for example, top 600, min 200 and body 400 give 600 − 200 + 400 = 800 px.
        final int visibleQueueHeight = topContainerHeight - minHeight + bodyContainer.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getResources().getInteger(R.integer.player_anim_duration));
        animator.setInterpolator(new DecelerateInterpolator(2.5f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                if (controlFragment.isAdded()) {
                    controlFragment.onMinimizing(ratio);
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onMaximizing(ratio);
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onMinimizing(ratio);
                }

                ViewGroup.LayoutParams topParams = topContainer.getLayoutParams();
                // With top 600 and min 200, ratio 0.5 gives (200 − 600) × 0.5 + 600 = 400 px, and
                // the queue is at 400 px at that point.
                topParams.height = (int) ((minHeight - topContainerHeight) * ratio) + topContainerHeight;
                ViewGroup.LayoutParams queueParams = queueContainer.getLayoutParams();
                queueParams.height = (int) (ratio * visibleQueueHeight);
                queueContainer.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (controlFragment.isAdded()) {
                    controlFragment.onStartMinimizing();
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onStartMaximizing();
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onStartMinimizing();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the fragment end callbacks, as in expandPlayer.
                animating = false;
                if (controlFragment.isAdded()) {
                    controlFragment.onMinimized();
                }
                if (bodyFragment.isAdded()) {
                    bodyFragment.onMinimized();
                }
                if (queueFragment.isAdded()) {
                    queueFragment.onMaximized();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Reverses animateBackgroundIn: entry 2 of the given array keeps lastColor's RGB while its
     * alpha falls from 255 to 90. Nothing runs after it ends.
     */
    private void animateBackgroundOut(final int colors[], final int lastColor) {
        final GradientDrawable backgroundDrawable = (GradientDrawable) backgroundView.getBackground();
        ValueAnimator va = ValueAnimator.ofInt(255, 90);
        int duration = getResources().getInteger(R.integer.player_anim_duration);
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int transparent = (Integer) animation.getAnimatedValue();
                colors[2] = transparent << 24 | (lastColor & 0x00ffffff);
                backgroundDrawable.setColors(colors);
                backgroundView.setBackground(backgroundDrawable);
            }
        });
        va.start();
    }

    @Override
    public void onNewImageSet(Bitmap image, int colors[], int mainColor) {
        animateBackgroundOut(colors, mainColor);
    }

    /**
     * Requests the song's image into the background image view, with the animated flag passed as 1
     * or 0. A null song skips the load and leaves the sweep colours as they were set.
     */
    private void applyBackground(int[] colors, int color, Song song, boolean animated) {
        if(song == null) {
            return;
        }
        ImageLoader.getInstance()
                .newRequest(backgroundImage)
                .setAnimation(animated ? 1 : 0)
                .setSong(song)
                .load();
    }

}
