/*
 * Binder interface for asking an install-referrer service for its referrer Bundle. asInterface
 * returns the local object when the binder was registered in this process under the descriptor
 * string. Otherwise it wraps the binder in a Proxy, which sends the request across processes.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.InstallReferrerBinder;
import app.binder.ParcelUtils;
import app.binder.RemoteBinder;

public interface InstallReferrerService extends IInterface {

    abstract class Stub extends RemoteBinder implements InstallReferrerService {

        public static InstallReferrerService asInterface(IBinder binder) {
            // A null binder, for example from a service that is not connected, gives null rather
            // than a Proxy.
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iface instanceof InstallReferrerService) {
                return (InstallReferrerService) iface;
            }
            return new Proxy(binder);
        }

        public static class Proxy extends InstallReferrerBinder implements InstallReferrerService {

            Proxy(IBinder binder) {
                super(binder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                // The argument Bundle is written into the request, sent, and the reply is read
                // back as a Bundle. The reply is recycled only after the result has been read from
                // it, so reading it must come first.
                Parcel parcel = this.newRequestParcel();
                ParcelUtils.writeParcelable(parcel, bundle);
                Parcel reply = this.transactAndRead(parcel);
                Bundle result = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
                reply.recycle();
                return result;
            }
        }
    }

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
}
