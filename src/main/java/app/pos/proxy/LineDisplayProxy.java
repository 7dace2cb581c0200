package app.pos.proxy;

import android.os.IBinder;

/**
 * LineDisplay backed by a remote binder; asBinder is null until remote is set.
 */
public final class LineDisplayProxy implements LineDisplay {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
