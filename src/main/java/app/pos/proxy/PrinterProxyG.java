/*
 * Holds a remote binder as a JposEntryPopulator and returns it from asBinder.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class PrinterProxyG implements JposEntryPopulator {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
