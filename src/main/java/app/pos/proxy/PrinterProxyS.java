/*
 * Holds a remote binder as a BumpBar and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyS implements BumpBar {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

}
