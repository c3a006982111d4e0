/*
 * A permission-result callback bound to one song and one RingtoneConfirmListener. When permission
 * is granted, it hands itself to PermissionResultHelper.dispatch. When permission is denied, it
 * calls owner.setRingtone(song) directly.
 */
package com.jallevia.app.x.base.player;

import com.jallevia.app.x.item.song.Song;

import app.util.PermissionFlow;
import app.util.PermissionResultHelper;

public final class SongActionCallback implements PermissionFlow.PermissionListener {
    /**
     * Public and final, so code that receives this callback can read the owner and song it was
     * built with.
     */
    public final RingtoneConfirmListener owner;
    public final Song song;

    public SongActionCallback(RingtoneConfirmListener owner, Song song) {
        this.owner = owner;
        this.song = song;
    }

    @Override
    public void onGranted() {
        PermissionResultHelper.dispatch(this);
    }

    @Override
    public final void onDenied() {
        owner.setRingtone(song);
    }
}
