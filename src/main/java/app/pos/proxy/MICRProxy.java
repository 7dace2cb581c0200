package app.pos.proxy;

import android.os.IBinder;

/**
 * MICR backed by a remote binder; asBinder is null until remote is set.
 */
public final class MICRProxy implements MICR {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
