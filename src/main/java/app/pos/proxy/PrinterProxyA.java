/*
 * Holds a remote binder as an IPrinterCallbackB and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyA implements IPrinterCallbackB {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
