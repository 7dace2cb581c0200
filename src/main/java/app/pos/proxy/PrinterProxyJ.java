/*
 * Holds a remote binder as a BillDispenser and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyJ implements BillDispenser {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

}
