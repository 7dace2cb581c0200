package app.pos.proxy;

import android.os.IBinder;

/**
 * PINPad backed by a remote binder; asBinder is null until remote is set.
 */
public final class PINPadProxy implements PINPad {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
