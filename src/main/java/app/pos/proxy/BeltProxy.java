package app.pos.proxy;

import android.os.IBinder;

/**
 * Belt backed by a remote binder; asBinder is null until remote is set.
 */
public final class BeltProxy implements Belt {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
