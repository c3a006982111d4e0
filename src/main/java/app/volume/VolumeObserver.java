/*
 * Watches system settings and reports the music stream volume, converted by the mapper, to a
 * listener. start reads and reports the current value, then registers for Settings.System changes.
 * onChange rereads the volume and reports only when the mapped value differs from the last one.
 * stop unregisters. Change callbacks are dispatched through the Handler given to the constructor.
 */
package app.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeObserver extends ContentObserver {
    private final Context context;
    private final AudioManager audioManager;
    private final VolumeLevelMapper mapper;
    private final VolumeChangeListener listener;

    /**
     * Last mapped volume sent to the listener. isVolumeChanged compares it by exact float
     * equality.
     */
    private float volume;

    public VolumeObserver(Handler handler, Context ctx, VolumeLevelMapper mapper,
                          VolumeChangeListener listener) {
        super(handler);

        this.context = ctx;
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.mapper = mapper;
        this.listener = listener;
    }

    private boolean isVolumeChanged(float newVolume) {
        return volume != newVolume;
    }

    private float readVolume() {
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return mapper.map(current, max);
    }

    private void notifyListener() {
        listener.onVolumeChanged(volume);
    }

    public void start() {
        // Seeding the value before registering gives the listener one initial report, and the
        // first onChange compares against a real reading.
        volume = readVolume();
        notifyListener();

        // With notifyForDescendants true, changes to any URI under the system settings arrive
        // here.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                this);
    }

    public void stop() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Any system setting change lands here, so only report an actual volume change.
        float newVolume = readVolume();
        if (isVolumeChanged(newVolume)) {
            volume = newVolume;
            notifyListener();
        }
    }
}
