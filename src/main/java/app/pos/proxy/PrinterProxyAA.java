/*
 * Holds a remote binder as a PointCardRW and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyAA implements PointCardRW {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
