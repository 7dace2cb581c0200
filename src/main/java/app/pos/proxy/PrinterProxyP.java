/*
 * Holds a remote binder as a Lights and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyP implements Lights {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
