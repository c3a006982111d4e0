package rating;

import android.content.Context;

/**
 * Stand-in for the rating and privacy-options SDK: shows nothing.
 */
public final class RateDialogHelper {
    private RateDialogHelper() {
    }

    public static void showPrivacyOptions(Context context) {
    }
}
