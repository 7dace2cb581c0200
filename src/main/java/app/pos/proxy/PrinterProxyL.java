/*
 * Holds a remote binder as an IPrinterCallbackE and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyL implements IPrinterCallbackE {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
