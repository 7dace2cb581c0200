/*
 * Binder endpoint that receives direct-IO events from the device service on behalf of a
 * BaseJposControl, which creates it and passes it to the service. onTransact answers a descriptor
 * query with its interface string. For transaction 1 it reads an EventInfo, checks the owner's
 * directIoListeners and writes the event back as the reply.
 */
package jaldaza.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.pos.proxy.EventInfo;
import app.pos.proxy.IDirectIoListener;
import app.pos.proxy.ObjectValue;

import listeners.ListenerWrapper;

import java.util.Vector;

public final class DirectIoListenerStub extends Binder implements IDirectIoListener {
    public final BaseJposControl owner;

    public DirectIoListenerStub(BaseJposControl control) {
        super();
        this.owner = control;
        // Attaching itself under the descriptor lets an in-process queryLocalInterface return this
        // stub directly.
        attachInterface(this, "com.hp.android.jaldaza.IDirectIOListener");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            // Apart from 1, only this code is answered here, by writing the descriptor; all others
            // go to Binder's default handling.
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.hp.android.jaldaza.IDirectIOListener");
            return true;
        }
        // Throws SecurityException if the caller wrote a different interface token.
        data.enforceInterface("com.hp.android.jaldaza.IDirectIOListener");
        EventInfo eventInfo = null;
        // A leading non-zero int tells that an EventInfo follows in the parcel.
        if (data.readInt() != 0) {
            eventInfo = (EventInfo) EventInfo.CREATOR.createFromParcel(data);
        }
        int eventNumber = eventInfo.eventNumber;
        int eventData = eventInfo.data;
        final ObjectValue objectValue = eventInfo.object;
        new ListenerWrapper(this);
        Vector listeners = this.owner.directIoListeners;
        // Any registered listener is rejected with a ClassCastException.
        if (listeners.size() > 0) {
            listeners.elementAt(0).getClass();
            throw new ClassCastException();
        }
        eventInfo.data = eventData;
        if (eventInfo.object != null) {
            eventInfo.object.value = objectValue;
        } else {
            ObjectValue result = new ObjectValue();
            result.value = objectValue;
            eventInfo.object = result;
        }
        // The reply format is a no-exception header, then 1 to mark that an object follows, then
        // the EventInfo written as a return value.
        reply.writeNoException();
        reply.writeInt(1);
        eventInfo.writeToParcel(reply, 1);
        return true;
    }
}
