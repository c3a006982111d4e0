/*
 * Handles the confirm button of the set-as-ringtone dialog by making sure the app may change
 * system settings before it calls BasePlayerActivity.setAsRingtone. From Android M it checks
 * Settings.System.canWrite and, when that is false, opens the system page that grants the
 * permission instead of setting the ringtone. Earlier versions use the activity's PermissionFlow
 * and pass the song to a SongActionCallback when the permission is not yet granted.
 */
package com.jallevia.app.x.base.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.util.AppFacade;

import com.jallevia.app.x.item.song.Song;

class RingtoneConfirmListener implements DialogInterface.OnClickListener {
    final BasePlayerActivity activity;
    final Song song;

    RingtoneConfirmListener(BasePlayerActivity activity, Song song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onClick(DialogInterface dialogInterface,int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean settingCanWrite = Settings.System.canWrite(activity);

            if (settingCanWrite) {
                setRingtone(song);
            } else {
                AppFacade.loadInterstitial();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens that page for this app only.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            if (activity.permissionHelper.isGranted()) {
                setRingtone(song);
            } else {
                activity.permissionHelper.start(new SongActionCallback(this, song));
            }
        }
    }

    void setRingtone(Song song) {
        activity.setAsRingtone(song);
    }
}
