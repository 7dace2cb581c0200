/*
 * Holds a remote binder as a CoinDispenser and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyF implements CoinDispenser {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
