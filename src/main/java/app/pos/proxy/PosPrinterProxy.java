/*
 * Client-side binder proxy that turns printer calls into transactions on the object held in
 * remote. Every method follows one pattern. It obtains a request parcel and a reply parcel, writes
 * the interface token and then the arguments in a fixed order, and calls transact synchronously
 * with a method code. readException then rethrows any failure reported by the far side, and both
 * parcels are recycled in finally. The code and the write order of each call must match what the
 * receiver reads. remote must be set before any call, or transact throws NullPointerException.
 */
package app.pos.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import jaldaza.control.DirectIoListenerStub;
import jaldaza.control.ErrorListenerStub;
import jaldaza.control.OutputCompleteListenerStub;
import jaldaza.control.StatusUpdateListenerStub;

public final class PosPrinterProxy implements IPosPrinter {

    /**
     * Binder of the remote printer object. asBinder returns it, and every transaction goes through
     * it.
     */
    public IBinder remote;

    /**
     * Code 21 with the printer id and the listener's binder. A null listener writes a null binder.
     * A listener that is not a DirectIoListenerStub fails the cast before transact runs.
     */
    public void registerStatusCallback(int printerId, IDirectIoListener listener) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            _dataParcel.writeStrongBinder((listener != null) ? (DirectIoListenerStub) listener : null);
            this.remote.transact(21, _dataParcel, _replyParcel, 0);
            // Rethrows locally any exception the remote method recorded in the reply.
            _replyParcel.readException();
        } finally {
            // Recycled in finally so both pooled parcels are returned even when transact or
            // readException throws.
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Same layout as above, but with code 22, and the IErrorListener must be an ErrorListenerStub.
     */
    public void registerEventCallback(int printerId, IErrorListener listener) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            _dataParcel.writeStrongBinder((listener != null) ? (ErrorListenerStub) listener : null);
            this.remote.transact(22, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 23. The callback must be an OutputCompleteListenerStub, and null writes a null binder.
     */
    public void registerErrorCallback(int printerId, OutputCallback callback) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            parcel.writeInt(printerId);
            parcel.writeStrongBinder((callback != null) ? (OutputCompleteListenerStub) callback : null);
            this.remote.transact(23, parcel, parcel2, 0);
            parcel2.readException();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    /**
     * Code 20. The listener is sent as a StatusUpdateListenerStub, so any other implementation
     * fails the cast.
     */
    public void registerDataCallback(int printerId, IPrinterCallbackG listener) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            parcel.writeInt(printerId);
            parcel.writeStrongBinder((listener != null) ? (StatusUpdateListenerStub) listener : null);
            this.remote.transact(20, parcel, parcel2, 0);
            parcel2.readException();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    /**
     * Code 3 with two ints in this order: the printer id, then the timeout.
     */
    public void setMode(int printerId, int timeout) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            _dataParcel.writeInt(timeout);
            this.remote.transact(3, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 2 carrying only the printer id.
     */
    public void open(int printerId) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            this.remote.transact(2, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 167. The caller's int is followed by the fixed value 100, which callers cannot change.
     */
    public void setTimeout(int i) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(i);
            _dataParcel.writeInt(100);
            this.remote.transact(167, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 1. It is the only call here that reads a result: an int taken from the reply after
     * readException. The request carries the id, the text, and then six binder slots. The first
     * and last slots are always null, and the middle four are the listeners in parameter order,
     * each null-safe and cast to its stub type.
     */
    public int print(int printerId, String str, IDirectIoListener directIoListener, IErrorListener errorListener, IPrinterCallbackG listener, OutputCallback callback) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            _dataParcel.writeString(str);
            // Parcels are read by position, so this empty slot keeps the later binders at their
            // expected places.
            _dataParcel.writeStrongBinder(null);
            _dataParcel.writeStrongBinder((directIoListener != null) ? (DirectIoListenerStub) directIoListener : null);
            _dataParcel.writeStrongBinder((errorListener != null) ? (ErrorListenerStub) errorListener : null);
            _dataParcel.writeStrongBinder((listener != null) ? (StatusUpdateListenerStub) listener : null);
            _dataParcel.writeStrongBinder((callback != null) ? (OutputCompleteListenerStub) callback : null);
            _dataParcel.writeStrongBinder(null);

            this.remote.transact(1, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
            // Read before finally recycles the reply. The value is whatever int the remote side
            // wrote.
            return _replyParcel.readInt();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 177 with the int argument, then the fixed value 2, then the text.
     */
    public void setText(int i, String text) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(i);
            _dataParcel.writeInt(2);
            _dataParcel.writeString(text);
            this.remote.transact(177, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 6 carrying only the printer id.
     */
    public void close(int printerId) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            this.remote.transact(6, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }

    /**
     * Code 12. The boolean travels as an int: 1 for true, 0 for false.
     */
    public void setFlag(int printerId, boolean isEnabled) throws RemoteException {
        Parcel _dataParcel = Parcel.obtain();
        Parcel _replyParcel = Parcel.obtain();
        try {
            _dataParcel.writeInterfaceToken("com.hp.android.jaldaza.IPOSPrinter");
            _dataParcel.writeInt(printerId);
            _dataParcel.writeInt(isEnabled ? 1 : 0);
            this.remote.transact(12, _dataParcel, _replyParcel, 0);
            _replyParcel.readException();
        } finally {
            _replyParcel.recycle();
            _dataParcel.recycle();
        }
    }
}
