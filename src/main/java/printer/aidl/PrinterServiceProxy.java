/*
 * Client side of the printer service. Each transaction method writes the service's interface token
 * and then its arguments into a Parcel, sends them over remote with a fixed code, and reads the
 * reply. remote must be set first, as ServiceConnectionHandler does; otherwise the call throws a
 * NullPointerException. Both Parcels are recycled in finally, whether the call succeeds or throws.
 * reply.readException rethrows any exception the service wrote, before a result is read.
 */
package printer.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.brideto.cashbox.model.devices.printer.PrinterInitListener;

public final class PrinterServiceProxy implements CardReader {
    /**
     * The binder every call goes through; asBinder also returns it. It stays null until assigned.
     */
    public IBinder remote;

    /**
     * Sends state under code 22 and returns true for any nonzero int in the reply.
     */
    public final boolean isReady(int state) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeInt(state);
            IBinder binder = this.remote;
            if (!binder.transact(22, data, reply, 0)) {
                // an unhandled transaction has no fallback
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }


    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Sends the id and the listener's binder under code 4. Nothing is read back except a possible
     * exception.
     */
    public final void registerCallback(int id, PrinterInitListener callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeInt(id);
            data.writeStrongBinder(callback);
            IBinder binder = this.remote;
            if (!binder.transact(4, data, reply, 0)) {
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends the id under code 8 and returns the int from the reply.
     */
    public final int getStatus(int id) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeInt(id);
            IBinder binder = this.remote;
            if (!binder.transact(8, data, reply, 0)) {
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the text and a null binder under code 1, then returns the service's int.
     * ServiceConnectionHandler sends the package name through here and keeps the result as the
     * registration id.
     */
    public final int printText(String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeString(text);
            data.writeStrongBinder(null);
            IBinder binder = this.remote;
            if (!binder.transact(1, data, reply, 0)) {
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends the density under code 21; there is no result.
     */
    public final void setDensity(int density) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeInt(density);
            IBinder binder = this.remote;
            if (!binder.transact(21, data, reply, 0)) {
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends the id, the byte array and a callback binder under code 25.
     */
    public final void printImage(int id, byte[] bytes, PrinterCallback callback) throws RemoteException {
        PrinterCallbackStub callbackParam;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
            data.writeInt(id);
            data.writeByteArray(bytes);

            // A non-null callback must be a PrinterCallbackStub, or this cast throws
            // ClassCastException. A null callback is written as a null binder.
            if (callback != null) {
                callbackParam = (PrinterCallbackStub) callback;
            } else {
                callbackParam = null;
            }
            data.writeStrongBinder(callbackParam);
            IBinder binder = this.remote;
            if (!binder.transact(25, data, reply, 0)) {
                int ignored = PrinterServiceBase.SUCCESS_CODE;
            }
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}
