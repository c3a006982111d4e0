/*
 * Wraps a remote IBinder as an IInterface tied to the install-referrer service descriptor. A call
 * builds its arguments on a parcel from newRequestParcel, which writes the interface token, then
 * hands it to transactAndRead, which sends transaction code 1 and returns the reply.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InstallReferrerBinder implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    /**
     * The data parcel is recycled in every case, while the returned reply belongs to the caller,
     * who must recycle it.
     */
    protected final Parcel transactAndRead(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(1, data, reply, 0);
            reply.readException();
            
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
            
        } finally {
            data.recycle();
            
        }

        return reply;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected InstallReferrerBinder(IBinder binder) {
        this.binder = binder;
        this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }
}
