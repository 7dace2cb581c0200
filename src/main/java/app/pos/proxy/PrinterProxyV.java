/*
 * Holds a remote binder as a FiscalPrinter and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyV implements FiscalPrinter {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
