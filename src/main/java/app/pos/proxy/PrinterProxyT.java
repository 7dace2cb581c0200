/*
 * Holds a remote binder as an IPrinterCallbackH and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyT implements IPrinterCallbackH {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
