package app.pos.proxy;

import android.os.IBinder;

/**
 * RemoteOrderDisplay backed by a remote binder; asBinder is null until remote is set.
 */
public final class RemoteOrderDisplayProxy implements RemoteOrderDisplay {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
