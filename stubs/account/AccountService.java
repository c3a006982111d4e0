package account;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the sign-in/account service: there is no backend, so nobody is ever signed in and
 * every account action changes nothing.
 */
public final class AccountService {
    private AccountService() {
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static void signIn(Activity activity) {
    }

    public static void signOut(Activity activity) {
    }

    public static void changeEmail(FragmentManager fragmentManager) {
    }

    public static void changePassword(Activity activity) {
    }

    public static void deleteAccount(Activity activity) {
    }

    public static void openSettings(Activity activity, String source) {
    }
}
