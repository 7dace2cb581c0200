/*
 * Binder endpoint for output-complete notifications, which BaseJposControl registers for
 * printer-type controls. Transaction 1 carries an OutputInfo. It checks the owner's
 * outputListeners and then returns without writing anything, so the caller receives an empty
 * reply.
 */
package jaldaza.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.pos.proxy.OutputCallback;
import app.pos.proxy.OutputInfo;

import listeners.ListenerWrapper;

import java.util.Vector;

public final class OutputCompleteListenerStub extends Binder implements OutputCallback {
    public final BaseJposControl owner;

    public OutputCompleteListenerStub(BaseJposControl control) {
        super();
        this.owner = control;
        attachInterface(this, "com.hp.android.jaldaza.IOutputCompleteListener");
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
            reply.writeString("com.hp.android.jaldaza.IOutputCompleteListener");
            return true;
        }
        // The caller's interface token must match this descriptor, or a SecurityException is
        // thrown.
        data.enforceInterface("com.hp.android.jaldaza.IOutputCompleteListener");
        // A non-zero int precedes the OutputInfo, and only its outputId field is read.
        int outputId = (data.readInt() != 0 ? (OutputInfo) OutputInfo.CREATOR.createFromParcel(data) : null).outputId;
        new ListenerWrapper(this);
        Vector listeners = this.owner.outputListeners;
        // Any registered listener is rejected with a ClassCastException.
        if (listeners.size() > 0) {
            listeners.elementAt(0).getClass();
            throw new ClassCastException();
        }
        // Returning true without writing to reply tells Binder the call was handled and sends back
        // an empty parcel.
        return true;
    }
}
