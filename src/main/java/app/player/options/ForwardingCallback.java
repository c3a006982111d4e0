package app.player.options;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

// Forwards to an outer instance
public final class ForwardingCallback implements PermissionFlow.PermissionListener {
    public final PlayerOptionsDialogFragment owner;

    public ForwardingCallback(PlayerOptionsDialogFragment owner) {
        this.owner = owner;
    }

    /**
     * A grant is handed to PermissionResultHelper together with this object. A denial calls
     * owner.startClearCache directly.
     */
    @Override public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override public final void onDenied() {
        owner.startClearCache();
    }
}
