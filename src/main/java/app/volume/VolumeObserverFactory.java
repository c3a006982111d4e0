/*
 * Creates a new VolumeObserver from the given handler, context, mapper and listener on each call,
 * without starting it.
 */
package app.volume;

import android.content.Context;
import android.os.Handler;

public class VolumeObserverFactory {
    public VolumeObserver create(Handler handler, Context ctx, VolumeLevelMapper mapper,
                                 VolumeChangeListener listener) {

        return new VolumeObserver(handler, ctx, mapper, listener);
    }
}
