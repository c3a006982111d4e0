/*
 * Asks for runtime permissions through MultiplePermissionsRequester and reports the outcome to one
 * PermissionListener. The constructor registers four callbacks. One calls onDenied, one calls
 * onGranted, one shows a rationale dialog and one shows a settings dialog only for permanent
 * denial. start must run before any callback fires, because the lambdas read the listener field,
 * which start sets before it calls d.
 */
package app.util;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.jallevia.app.x.R;
import com.telriro.permissions.MultiplePermissionsRequester;

import java.util.List;
import java.util.Map;

public class PermissionFlow {

    public interface PermissionListener {

        void onGranted();

        void onDenied();
    }

    MultiplePermissionsRequester requester;
    private PermissionListener listener;

    public PermissionFlow(AppCompatActivity activity, String[] permissions) {
        requester = new MultiplePermissionsRequester(activity, permissions)
                .p(requester -> {
                    listener.onDenied();
                })
                .n((requester, map) -> {
                    listener.onGranted();
                })
                .t((requester, list) -> {
                    onDenied(requester, list);
                })
                .r((requester, map, permanentlyDenied) -> {
                    showSettingsDialog(requester, map, permanentlyDenied);
                });
    }

    /**
     * From API 33 (TIRAMISU) the app asks for READ_MEDIA_AUDIO and POST_NOTIFICATIONS; older
     * versions ask for READ_EXTERNAL_STORAGE.
     */
    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {"android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS"};
        } else {
            return new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
        }
    }

    private static void onDenied(MultiplePermissionsRequester requester, List<String> deniedPermissions) {
        requester.g(R.string.B1, R.string.U1, R.string.w1);
    }

    private static void showSettingsDialog(MultiplePermissionsRequester requester, Map<String, Boolean> permStatus, Boolean permanentlyDenied) {
        // When the denial is not permanent, no dialog is shown from here.
        if (permanentlyDenied) {
            requester.f(R.string.B1,
                R.string.A1,
                R.string.U,
                R.string.X);
        }
    }

    public boolean isGranted() {
        return requester.l();
    }

    public void start(PermissionListener listener) {
        // The listener has to be stored before the request starts, so that a callback which fires
        // at once does not find it null.
        this.listener = listener;
        requester.d();
    }
}
