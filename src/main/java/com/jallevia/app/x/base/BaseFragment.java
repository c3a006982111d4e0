/*
 * A base fragment that reads its page index from its arguments and applies the current theme once
 * its view exists. It then defers an onLayoutReady hook until after view creation. Requests for
 * snackbars, confirm dialogs, hiding the keyboard and event logging go to the hosting
 * BaseActivity, and are dropped when the host is not one. Theme, theme-module and local-art
 * notifications travel down the child fragment manager, recursing through every child that is
 * itself a BaseFragment.
 */
package com.jallevia.app.x.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import snackbar.SnackBarHost;
import app.theme.ThemeManager;
import app.util.CommonUtils;

@Keep
public abstract class BaseFragment extends Fragment {
    /**
     * Argument key under which the page index is passed; onCreate reads it into mPageIndex.
     */
    public static final String INTENT_DATA_PAGE_INDEX = "com.jallevia.app.x.intent.data.index";

    /**
     * Never assigned here; a subclass must set it in onCreateView before findViewById is used.
     */
    protected View mRootView;
    /**
     * Stays 0 when there are no arguments or the key is absent, because Bundle.getInt defaults to
     * 0.
     */
    protected int mPageIndex;

    public abstract String getFragmentName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            mPageIndex = bundle.getInt(INTENT_DATA_PAGE_INDEX);
        }
    }

    public @Nullable
    <T extends View> T findViewById(int viewId) {
        return mRootView.findViewById(viewId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The theme is applied at creation only when a ThemeManager instance exists; otherwise
        // applyXTheme is not called here.
        if (ThemeManager.getInstance() != null) {
            applyXTheme(ThemeManager.getInstance().getTheme());
        }

        // Posting to the view queues onLayoutReady on the main thread, so it runs after
        // onViewCreated returns and the view is attached, not during creation.
        view.post(new Runnable() {
            @Override
            public void run() {
                onLayoutReady();
            }
        });
    }

    protected void onLayoutReady() {

    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void onSelected() {

    }

    /**
     * The cast throws ClassCastException if the host is some other activity, and returns null when
     * the fragment is detached.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void forceHideKeyBoard() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }

    /**
     * Sends the change up to the activity; onLocalArtChanged is the matching path down into child
     * fragments.
     */
    public void notifyLocalArtChanged(Song song) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).notifyLocalArtChanged(song);
        }
    }

    protected void applyXTheme(XTheme xTheme) {

    }

    public void showShortSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_SHORT, false, null);
    }

    public void showLongSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_LONG, false, null);
    }

    /**
     * LENGTH_INDEFINITE with pin set keeps the snackbar shown until it is dismissed.
     */
    public void showPinnedSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_INDEFINITE, true, null);
    }

    public void showPinnedSnackBar(CharSequence message, View.OnClickListener listener) {
        showSnackBar(message, Snackbar.LENGTH_INDEFINITE, true, listener);
    }

    private void showSnackBar(CharSequence message, int duration, boolean pin, View.OnClickListener listener) {
        // A parent fragment that implements SnackBarHost takes precedence over the activity. If
        // neither applies, the message is silently dropped.
        if (getParentFragment() instanceof SnackBarHost) {
            ((SnackBarHost) getParentFragment()).showSnackBar(message, duration, pin, listener);
        } else if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showSnackBar(message, duration, pin, listener);
        }
    }

    public void logConfigEvent(String type, String name) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logConfigEvent(type, name);
        }
    }

    public void logEvent(String event, Bundle bundle) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logEvent(event, bundle);
        }
    }

    public void logMarkEvent(String type, String name) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logMarkEvent(type, name);
        }
    }

    public void logSelectEvent(String type, String name) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logSelectEvent(type, name);
        }
    }

    public void logSongEvent(String type, Song song) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logSongEvent(type, song);
        }
    }

    public void showConfirmDialog(CharSequence message, DialogInterface.OnClickListener clickListener) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showConfirmDialog(message, clickListener);
        }
    }

    /**
     * Applies the theme to this fragment first, then recurses into each child BaseFragment, so the
     * whole subtree updates. Children that are not BaseFragment are skipped, and so are their
     * descendants.
     */
    protected void onXThemeChanged(XTheme xTheme) {
        applyXTheme(xTheme);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeChanged(xTheme);
                }
            }
        }
    }

    /**
     * Unlike onXThemeChanged, this does nothing for the fragment itself and only forwards. A
     * subclass that overrides it must call super to keep the notification reaching its children.
     */
    public void onXThemeModuleChanged(XThemeModule xThemeModule) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeModuleChanged(xThemeModule);
                }
            }
        }
    }

    /**
     * Forwards only downward; overriding subclasses must call super so nested fragments still hear
     * about the change.
     */
    public void onLocalArtChanged(Song song) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onLocalArtChanged(song);
                }
            }
        }
    }
}
