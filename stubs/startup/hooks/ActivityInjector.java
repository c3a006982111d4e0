package startup.hooks;

import android.app.Activity;

/**
 * Stand-in for the SDK's start-up hook run before an activity is created: it does nothing.
 */
public final class ActivityInjector {
    private ActivityInjector() {
    }

    public static void injectActivity(Activity activity) {
    }
}
