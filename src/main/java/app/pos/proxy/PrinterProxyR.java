/*
 * Holds a remote binder as an ElectronicValueRW and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyR implements ElectronicValueRW {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
