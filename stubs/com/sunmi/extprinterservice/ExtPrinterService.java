/* Stand-in for the SUNMI external printer service (K2) binder interface (the service is not on this machine): called members only. */
package com.sunmi.extprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Methods answer the service's int codes: 0 for success, negative for errors. */
public interface ExtPrinterService extends IInterface {
    String DESCRIPTOR = "com.sunmi.extprinterservice.ExtPrinterService";

    int sendRawData(byte[] data) throws RemoteException;

    int flush() throws RemoteException;

    int getPrinterStatus() throws RemoteException;

    abstract class Stub extends Binder implements ExtPrinterService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service when it runs in this process; the device's printer service can't be reached here. */
        public static ExtPrinterService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ExtPrinterService ? (ExtPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
