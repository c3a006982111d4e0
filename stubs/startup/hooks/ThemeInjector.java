package startup.hooks;

import android.app.Activity;

/**
 * Stand-in for the SDK's start-up theme hook run before an activity is created: it does nothing.
 */
public final class ThemeInjector {
    private ThemeInjector() {
    }

    public static void injectTheme(Activity activity) {
    }
}
