package ads;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the ad, paywall and promotion SDK: it shows nothing and does nothing. The premium
 * features that wait for a loaded ad stay locked unless the user has paid; the app may always go
 * on where it asks whether an ad may be shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Read by the app as "premium unlocked" (skin locks, upgrade button): it follows the billing
     * stand-in, which answers unpaid.
     */
    public static boolean isAdLoaded() {
        return com.telriro.premiumhelper.PremiumHelper.C().R();
    }

    public static void loadInterstitial() {
    }

    public static void showAd(AppCompatActivity activity, int placement, int delayMs) {
    }

    public static boolean canShowAd(Activity activity) {
        return true;
    }

    public static void showPaywall(AppCompatActivity activity, int requestCode) {
    }

    public static void openLink(Activity activity, String url) {
    }

    public static void showUpdate(Activity activity) {
    }

    public static void showFragment(FragmentManager fragmentManager) {
    }

    public static void showTutorial(Activity activity) {
    }

    /** Stand-in for the rating prompt: shows nothing. */
    public static final class RevealEvaluator {
        private RevealEvaluator() {
        }

        public static void show(Activity activity, String title, String message) {
        }

        public static void start() {
        }

        public static void stop() {
        }
    }

    /** Stand-in for the offers and rewards screens: shows nothing. */
    public static final class Promotions {
        private Promotions() {
        }

        public static void showOffers(Activity activity) {
        }

        public static void showRewards(Activity activity) {
        }
    }
}
