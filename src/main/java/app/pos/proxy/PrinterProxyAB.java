/*
 * Holds a remote binder as a CashChanger and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyAB implements CashChanger {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
