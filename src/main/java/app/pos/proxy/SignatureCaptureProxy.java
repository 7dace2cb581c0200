package app.pos.proxy;

import android.os.IBinder;

/**
 * SignatureCapture backed by a remote binder; asBinder is null until remote is set.
 */
public final class SignatureCaptureProxy implements SignatureCapture {

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
