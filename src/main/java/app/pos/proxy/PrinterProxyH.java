/*
 * Holds a remote binder as an IPrinterCallbackD and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyH implements IPrinterCallbackD {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
