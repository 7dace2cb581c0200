/*
 * Holds a remote binder as a CashDrawerCallback and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyAC implements CashDrawerCallback {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
