/*
 * Holds a remote binder as a PackageEditor and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyW implements PackageEditor {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
