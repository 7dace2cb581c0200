/*
 * Binder endpoint for status updates. BaseJposControl registers it through either proxy, depending
 * on serviceType. Transaction 1 carries a StatusInfo whose status value is read and then checked
 * against the owner's statusListeners. Like the output stub, it returns an empty reply, and any
 * other code except the descriptor query goes to Binder.
 */
package jaldaza.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.db.CommonUtils;

import app.pos.proxy.IPrinterCallbackG;
import app.pos.proxy.StatusInfo;

import listeners.ListenerWrapper;

import java.util.Vector;

public final class StatusUpdateListenerStub extends Binder implements IPrinterCallbackG {
    public final BaseJposControl owner;

    public StatusUpdateListenerStub(BaseJposControl control) {
        super();
        this.owner = control;
        attachInterface(this, "com.hp.android.jaldaza.IStatusUpdateListener");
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
            reply.writeString("com.hp.android.jaldaza.IStatusUpdateListener");
            return true;
        }
        // Throws SecurityException when the caller's interface token differs from this descriptor.
        data.enforceInterface("com.hp.android.jaldaza.IStatusUpdateListener");
        // A non-zero int precedes the StatusInfo, and only its status field is taken.
        int status = (data.readInt() != 0 ? (StatusInfo) StatusInfo.CREATOR.createFromParcel(data) : null).status;
        new ListenerWrapper(this);
        Vector listeners = this.owner.statusListeners;
        // Any registered listener is rejected; the helper always throws.
        if (listeners.size() > 0) {
            CommonUtils.rejectNonNull(listeners.elementAt(0));
            throw null;
        }
        // Handled with nothing written to reply, so the service receives an empty parcel.
        return true;
    }
}
