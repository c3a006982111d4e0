package com.telriro.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the permissions SDK, on Android's own permission checks and requests. p fires when
 * every permission is granted, n when some are denied (with the results), t when a rationale
 * should be shown (with the denied ones), r when some are denied for good. g and f show the
 * rationale and go-to-settings dialogs.
 */
public class MultiplePermissionsRequester {
    public interface OnGranted {
        void invoke(MultiplePermissionsRequester requester);
    }

    public interface OnDenied {
        void invoke(MultiplePermissionsRequester requester, Map<String, Boolean> result);
    }

    public interface OnRationale {
        void invoke(MultiplePermissionsRequester requester, List<String> denied);
    }

    public interface OnPermanentlyDenied {
        void invoke(MultiplePermissionsRequester requester, Map<String, Boolean> result, Boolean permanentlyDenied);
    }

    private static final String FRAGMENT_TAG = "permission_requester";

    private final AppCompatActivity activity;
    private final String[] permissions;
    private OnGranted onGranted;
    private OnDenied onDenied;
    private OnRationale onRationale;
    private OnPermanentlyDenied onPermanentlyDenied;

    public MultiplePermissionsRequester(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public MultiplePermissionsRequester p(OnGranted callback) {
        onGranted = callback;
        return this;
    }

    public MultiplePermissionsRequester n(OnDenied callback) {
        onDenied = callback;
        return this;
    }

    public MultiplePermissionsRequester t(OnRationale callback) {
        onRationale = callback;
        return this;
    }

    public MultiplePermissionsRequester r(OnPermanentlyDenied callback) {
        onPermanentlyDenied = callback;
        return this;
    }

    /** Whether every permission is granted. */
    public boolean l() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions that are missing; answers at once when none is. */
    public void d() {
        if (l()) {
            if (onGranted != null) {
                onGranted.invoke(this);
            }
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            // Added when the manager next runs, as a lifecycle callback may be asking; asks once created.
            fragment = new RequestFragment();
            fragment.pending = permissions;
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        } else {
            fragment.requestPermissions(permissions, 1);
        }
        fragment.requester = this;
    }

    void onResult(String[] requested, int[] grantResults) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        List<String> denied = new ArrayList<>();
        boolean permanentlyDenied = false;
        for (int i = 0; i < requested.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            result.put(requested[i], granted);
            if (!granted) {
                denied.add(requested[i]);
                permanentlyDenied |= !activity.shouldShowRequestPermissionRationale(requested[i]);
            }
        }
        if (denied.isEmpty()) {
            if (onGranted != null) {
                onGranted.invoke(this);
            }
            return;
        }
        if (onDenied != null) {
            onDenied.invoke(this, result);
        }
        if (permanentlyDenied) {
            if (onPermanentlyDenied != null) {
                onPermanentlyDenied.invoke(this, result, true);
            }
        } else if (onRationale != null) {
            onRationale.invoke(this, denied);
        }
    }

    /** Shows why the permissions are needed; its button asks again. */
    public void g(int title, int message, int button) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> d())
                .show();
    }

    /** Offers to open the app's settings page, where denied-for-good permissions can be granted. */
    public void f(int title, int message, int positive, int negative) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(negative, null)
                .show();
    }

    /** Receives the system's answer to the request. */
    public static class RequestFragment extends Fragment {
        MultiplePermissionsRequester requester;
        String[] pending;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (pending != null) {
                requestPermissions(pending, 1);
                pending = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requester != null && permissions.length > 0) {
                requester.onResult(permissions, grantResults);
            }
        }
    }
}
