/*
 * Holds a remote binder as a CoinAcceptor and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyB implements CoinAcceptor {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
