/*
 * Holds a remote binder as a Biometrics and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyO implements Biometrics {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
