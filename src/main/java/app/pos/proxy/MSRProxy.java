package app.pos.proxy;

import android.os.IBinder;

/**
 * MSR backed by a remote binder; asBinder is null until remote is set.
 */
public final class MSRProxy implements MSR {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
