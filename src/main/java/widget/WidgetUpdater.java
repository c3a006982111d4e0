/*
 * Builds one media-style notification per call and hands it to a listener instead of posting it.
 * updateWidgets wraps buildNotification with a listener that reposts the result under
 * NOTIFICATION_ID, but only while a notification with that id is already active. The song comes
 * from SongManager's singleton. Each button is a PendingIntent that starts PlayerService with its
 * own integer code.
 */
package widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.service.PlayerService;

import app.util.CommonUtils;

/**
 * Builds the playback notification for the current song: title, artist, art and the actions
 * that send PlayerService its request codes. There is no home-screen widget; updateWidgets
 * refreshes the notification while it is shown.
 */
public class WidgetUpdater {
    /**
     * The id PlayerService shows the notification under.
     */
    private static final int NOTIFICATION_ID = 69;
    /**
     * Used both to create the channel and to build on API 26 and later, where a notification needs
     * a registered channel to be shown.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * Gets the built notification together with the bitmap used as its large icon, so the caller
     * can reuse the art. The art is null when there is no current song or the song has none.
     */
    public interface WidgetUpdateListener {
        void onNotificationReady(Notification notification, Bitmap artwork);
    }

    /**
     * Creates the channel first, then hands the notification and the song's art (null without
     * art) to the listener before returning.
     */
    public void buildNotification(Context context, boolean isPlaying, WidgetUpdateListener listener) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one again with an existing id is allowed, so
        // this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        // The current song is read only when the now-playing cache is non-null; otherwise the
        // notification has no title, text or art.
        Song song = SongManager.getInstance().getNowPlayingCache() == null ? null
                : SongManager.getInstance().getCurrentSong();
        Bitmap artwork = song == null ? null : song.getArtwork();

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // The order of the actions fixes the compact view. Indices 0, 1 and 2 below are previous,
        // play or pause, and next, so stop shows only in the expanded notification. The middle
        // action sends code 2 while playing and 1 while paused.
        builder.setSmallIcon(isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, context.getString(R.string.playback_action_previous), request(context, 6))
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(isPlaying ? R.string.playback_action_pause : R.string.playback_action_play),
                        request(context, isPlaying ? 2 : 1))
                .addAction(android.R.drawable.ic_media_next, context.getString(R.string.playback_action_next), request(context, 5))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.playback_action_stop), request(context, 3))
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        if (song != null) {
            builder.setContentTitle(song.getTitle()).setContentText(song.getArtist()).setSubText(song.getAlbum());
        }
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // tapping the notification then opens nothing.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    CommonUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        // With a null listener build() is never called, so the call only registers the channel.
        if (listener != null) {
            listener.onNotificationReady(builder.build(), artwork);
        }
    }

    /**
     * Rebuilds the notification for the given state and posts it in place when shown and when
     * notify is set; the listener, when given, gets it too.
     */
    public void updateWidgets(final Context context, boolean isPlaying, final boolean notify,
                              final WidgetUpdateListener listener) {
        buildNotification(context, isPlaying, new WidgetUpdateListener() {
            @Override
            public void onNotificationReady(Notification notification, Bitmap artwork) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting only over an already active notification with this id means a refresh
                // never makes a hidden notification appear.
                if (notify && isShown(manager)) {
                    manager.notify(NOTIFICATION_ID, notification);
                }
                if (listener != null) {
                    listener.onNotificationReady(notification, artwork);
                }
            }
        });
    }

    /**
     * getActiveNotifications exists only from API 23, so on older versions the check cannot be
     * made and the notification counts as shown.
     */
    private static boolean isShown(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts PlayerService with the request code; the code also keeps the PendingIntents apart.
     */
    private static PendingIntent request(Context context, int code) {
        // PendingIntents are matched by their Intent without its extras. With one shared request
        // code, FLAG_UPDATE_CURRENT would give all four buttons the last code written.
        Intent intent = new Intent(context, PlayerService.class)
                .putExtra("com.jallevia.app.x.intent.data.ps_request", code);
        return PendingIntent.getService(context, code, intent,
                CommonUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
