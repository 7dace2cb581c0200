/*
 * Holds a remote binder as an IPrinterCallbackF and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyN implements IPrinterCallbackF {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
