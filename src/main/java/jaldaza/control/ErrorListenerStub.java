/*
 * Binder endpoint for error events, created by BaseJposControl.registerErrorListener and handed to
 * the service. Transaction 1 carries an ErrorInfo. After checking the owner's errorListeners, the
 * stub sends that same info back as its reply. Any other transaction code except the descriptor
 * query goes to Binder.
 */
package jaldaza.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.pos.proxy.ErrorInfo;
import app.pos.proxy.IErrorListener;

import listeners.ListenerWrapper;

import java.util.Vector;

public final class ErrorListenerStub extends Binder implements IErrorListener {
    public final BaseJposControl owner;

    public ErrorListenerStub(BaseJposControl control) {
        super();
        this.owner = control;
        attachInterface(this, "com.hp.android.jaldaza.IErrorListener");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.hp.android.jaldaza.IErrorListener");
            return true;
        }
        // A mismatched interface token makes this throw SecurityException before anything is read.
        data.enforceInterface("com.hp.android.jaldaza.IErrorListener");
        ErrorInfo errorInfo = null;
        // The non-zero int before the payload marks that an ErrorInfo is present.
        if (data.readInt() != 0) {
            errorInfo = (ErrorInfo) ErrorInfo.CREATOR.createFromParcel(data);
        }
        int errorCode = errorInfo.errorCode;
        int response = errorInfo.response;
        new ListenerWrapper(this);
        Vector listeners = this.owner.errorListeners;
        // Any registered listener is rejected with a ClassCastException.
        if (listeners.size() > 0) {
            listeners.elementAt(0).getClass();
            throw new ClassCastException();
        }
        // With no listeners registered, the response the service sent is returned unchanged.
        errorInfo.response = response;
        // The reply format is a no-exception header, a 1 presence flag, and then the ErrorInfo
        // written as a return value.
        reply.writeNoException();
        reply.writeInt(1);
        errorInfo.writeToParcel(reply, 1);
        return true;
    }
}
