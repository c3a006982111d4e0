/*
 * Permission listener handed to PermissionFlow by LibrarySettingsFragment after the clear-cache
 * confirmation. A grant is passed to PermissionResultHelper.dispatch, and a denial calls
 * LibrarySettingsFragment.onClearRequested, which clears the caches and rescans.
 */
package settings;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

public final class ClearCacheCallback implements PermissionFlow.PermissionListener {

    private final LibrarySettingsFragment fragment;

    public ClearCacheCallback(LibrarySettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override
    public final void onDenied() {
        LibrarySettingsFragment.onClearRequested(fragment);
    }
}
