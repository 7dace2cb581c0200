/*
 * Holds a remote binder as a CAT and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyX implements CAT {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
