/*
 * Puts ad, premium, rating, account and status-bar actions behind static methods, so screens call
 * a single class. Most methods pass the call straight to AdManager, PremiumHelper, AccountService
 * or RateDialogHelper, and the class itself holds no fields. prepareForPlayback, trackEvent,
 * onSettingPageOpened and onBackPressed have empty bodies. Some forwarders skip a null activity,
 * while others hand it on unchecked.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jallevia.app.x.R;
import com.telriro.premiumhelper.PremiumHelper;

import account.AccountService;
import ads.AdManager;

import rating.RateDialogHelper;

/**
 * Centralized access to AdManager and other common app services.
 */
public class AppFacade {

    public static boolean isAdLoaded() {
        return AdManager.isAdLoaded();
    }

    public static void loadInterstitial() {
        AdManager.loadInterstitial();
    }

    public static boolean isPremium() {
        return PremiumHelper.C().R();
    }

    public static void showAd(AppCompatActivity activity) {
        // A null activity is skipped here; the arguments -1 and 1000 are passed through unchanged.
        if (activity != null) {
            AdManager.showAd(activity, -1, 1000);
        }
    }

    public static boolean canShowAd(Activity activity) {
        return AdManager.canShowAd(activity);
    }

    /**
     * The ad hook run before playback starts from the player screen: no ad is shown here.
     */
    public static void prepareForPlayback(Activity activity) {
    }

    /**
     * The activity must not be null, because both dialog strings are read from it before the call.
     */
    public static void showRateDialog(Activity activity) {
        AdManager.RevealEvaluator.show(activity,
            activity.getString(R.string.h2),
            activity.getString(R.string.u2)
        );
    }

    public static void startAction() {
        AdManager.RevealEvaluator.start();
    }

    public static void stopAction() {
        AdManager.RevealEvaluator.stop();
    }

    public static void showPrivacyOptions(Context activity) {
        RateDialogHelper.showPrivacyOptions(activity);
    }

    public static void openPremium(AppCompatActivity activity) {
        PremiumHelper.C().b0(activity);
    }

    public static void showPaywall(AppCompatActivity activity) {
        AdManager.showPaywall(activity, 1000);
    }

    public static void showOffers(Activity activity) {
        if (activity != null) {
            AdManager.Promotions.showOffers(activity);
        }
    }

    public static void showRewards(Activity activity) {
        if (activity != null) {
            AdManager.Promotions.showRewards(activity);
        }
    }

    public static void openLink(Activity activity, String url) {
        if (activity != null) {
            AdManager.openLink(activity, url);
        }
    }

    public static void showUpdate(Activity activity) {
        AdManager.showUpdate(activity);
    }

    public static void showFragment(FragmentManager fm) {
        AdManager.showFragment(fm);
    }

    public static void showTutorial(Activity activity) {
        AdManager.showTutorial(activity);
    }

    /**
     * Analytics: nothing is recorded.
     */
    public static void trackEvent(Activity activity, String source) {
    }

    /**
     * The premium upgrade offered from the given place; billing answers unpaid.
     */
    public static void showUpgrade(Activity activity, String source) {
        // Only an AppCompatActivity can open the premium screen; any other activity, or null,
        // leaves this call doing nothing.
        if (activity instanceof AppCompatActivity) {
            openPremium((AppCompatActivity) activity);
        }
    }

    /**
     * Dark status-bar icons, for light colour themes.
     */
    public static void setLightStatusBar(Activity activity) {
        setStatusBarIconsDark(activity, true);
    }

    public static void setDarkStatusBar(Activity activity) {
        setStatusBarIconsDark(activity, false);
    }

    private static void setStatusBarIconsDark(Activity activity, boolean dark) {
        // Light status-bar icons are only available from API 23 (M), so older devices, or a null
        // activity, return unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit is set or cleared, and every other system UI flag already
        // on the decor view is kept.
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Ad triggers of the settings screen: the ad stand-in shows nothing.
     */
    public static void onSettingPageOpened(Activity activity) {
    }

    /**
     * Does nothing, like onSettingPageOpened.
     */
    public static void onBackPressed(Activity activity) {
    }

    /**
     * Account actions go to the account stand-in, which is never signed in.
     */
    public static void signIn(Activity activity) {
        AccountService.signIn(activity);
    }

    public static void logInOrOut(Activity activity) {
        // Toggles the account: a signed-in user is signed out, and anyone else is sent to sign in.
        if (AccountService.isSignedIn()) {
            AccountService.signOut(activity);
        } else {
            AccountService.signIn(activity);
        }
    }

    public static void changeEmail(FragmentManager fragmentManager) {
        AccountService.changeEmail(fragmentManager);
    }

    public static void changePassword(Activity activity) {
        AccountService.changePassword(activity);
    }

    public static void deleteAccount(Activity activity) {
        AccountService.deleteAccount(activity);
    }

    public static void openSettings(Activity activity, String source) {
        AccountService.openSettings(activity, source);
    }
}
