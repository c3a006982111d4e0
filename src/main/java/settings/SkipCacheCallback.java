/*
 * Permission listener given to PermissionFlow after the plain scan confirmation. A grant goes to
 * PermissionResultHelper.dispatch, and a denial calls LibrarySettingsFragment.onScanRequested,
 * which rescans without clearing caches.
 */
package settings;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

public final class SkipCacheCallback implements PermissionFlow.PermissionListener {

    private final LibrarySettingsFragment fragment;

    public SkipCacheCallback(LibrarySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override
    public final void onDenied() {
        LibrarySettingsFragment.onScanRequested(fragment);
    }
}
