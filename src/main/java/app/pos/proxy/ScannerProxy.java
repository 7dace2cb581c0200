package app.pos.proxy;

import android.os.IBinder;

/**
 * Scanner backed by a remote binder; asBinder is null until remote is set.
 */
public final class ScannerProxy implements Scanner {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
