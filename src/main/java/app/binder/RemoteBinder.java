package app.binder;

import android.os.Binder;

/**
 * Base of the AIDL-style stubs: a plain Binder.
 */
public abstract class RemoteBinder extends Binder {
}
