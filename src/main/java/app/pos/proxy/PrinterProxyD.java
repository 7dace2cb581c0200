/*
 * Holds a remote binder as an IPrinterCallbackC and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyD implements IPrinterCallbackC {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
