/*
 * Client-side binder proxy for the service interface, holding the remote IBinder in mRemote, which
 * must be set before any call. Each method writes the interface token and its arguments into a
 * pooled Parcel and makes a blocking transact with a fixed code. It then rethrows any exception
 * the remote side wrote into the reply and recycles both parcels, even on failure.
 */
package app.woyou.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IWoyouServiceProxy implements IWoyouService {
    public IBinder mRemote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.mRemote;
    }

    public final void sendLCDCommand(int flag) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            _data.writeInt(flag);
            this.mRemote.transact(34, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public final void sendStringPair(String txt1, String txt2) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            _data.writeString(txt1);
            _data.writeString(txt2);
            _data.writeStrongInterface(null);
            this.mRemote.transact(39, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
