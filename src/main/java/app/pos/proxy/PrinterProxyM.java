/*
 * Holds a remote binder as an ElectronicJournal and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyM implements ElectronicJournal {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
