package app.player.options;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

// Forwards to an outer instance
public final class ForwardingCallback implements PermissionFlow.PermissionListener {
    public final QuickSettingsDialog owner;

    public ForwardingCallback(QuickSettingsDialog owner) {
        this.owner = owner;
    }

    /**
     * A grant is handed to PermissionResultHelper together with this object. A denial calls
     * the dialog's clear-cache task directly.
     */
    @Override public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override public final void onDenied() {
        QuickSettingsDialog.runClearCache(owner);
    }
}
