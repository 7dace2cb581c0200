package app.pos.proxy;

import android.os.IBinder;

/**
 * Power backed by a remote binder; asBinder is null until remote is set.
 */
public final class PowerProxy implements Power {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
