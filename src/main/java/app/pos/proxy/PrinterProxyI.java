/*
 * Holds a remote binder as a POSKeyboard and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyI implements POSKeyboard {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
