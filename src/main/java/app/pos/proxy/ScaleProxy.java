package app.pos.proxy;

import android.os.IBinder;

/**
 * Scale backed by a remote binder; asBinder is null until remote is set.
 */
public final class ScaleProxy implements Scale {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
