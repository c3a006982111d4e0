/*
 * Receives the permission flow outcome for a SongPreviewFragment: a grant is passed to
 * PermissionResultHelper.dispatch, while a denial resolves the fragment's source directly.
 */
package app.player;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

public final class SourceResolveCallback implements PermissionFlow.PermissionListener {
    public final SongPreviewFragment fragment;

    public SourceResolveCallback(SongPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override
    public final void onDenied() {
        SongPreviewFragment.resolveSource(fragment);
    }
}
