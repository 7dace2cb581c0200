/*
 * Holds a remote binder as a Keylock and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyK implements Keylock {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
