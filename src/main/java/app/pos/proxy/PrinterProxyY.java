/*
 * Holds a remote binder as an IPrinterCallbackI and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyY implements IPrinterCallbackI {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
