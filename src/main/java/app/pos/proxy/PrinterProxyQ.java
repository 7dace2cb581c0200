/*
 * Holds a remote binder as a SmartCardRW and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyQ implements SmartCardRW {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
