/*
 * Turns incoming binder transactions into PrinterCallback calls, so a subclass only implements the
 * four callback methods. The constructor registers this object under the interface descriptor.
 * onTransact then checks that descriptor before reading arguments in the order the sender wrote
 * them.
 */
package printer.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PrinterCallbackStub extends Binder implements PrinterCallback {
    public PrinterCallbackStub() {
        attachInterface(this, "com.imin.printer.IPrinterCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = "com.imin.printer.IPrinterCallback";
        // Codes 1 to 4 map to onRunResult (nonzero int means true), onReturnString,
        // onRaiseException and onPrintResult. One special code replies with the descriptor, and
        // any other code goes to Binder.
        if (code == 1) {
            data.enforceInterface(descriptor);
            onRunResult(data.readInt() != 0);
            return true;
        } else if (code == 2) {
            data.enforceInterface(descriptor);
            onReturnString(data.readString());
            return true;
        } else if (code == 3) {
            data.enforceInterface(descriptor);
            onRaiseException(data.readInt(), data.readString());
            return true;
        } else if (code == 4) {
            data.enforceInterface(descriptor);
            onPrintResult(data.readInt(), data.readString());
            return true;
        } else if (code != 1598968902) {
            return super.onTransact(code, data, reply, flags);
        } else {
            reply.writeString(descriptor);
            return true;
        }
    }

}
