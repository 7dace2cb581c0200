/*
 * Client-side binder proxy that turns each CashDrawer call into one synchronous transaction on the
 * remote binder. Every method obtains a request and a reply parcel, writes the interface
 * descriptor and then its arguments in a fixed order, and calls transact with a method-specific
 * code. It then checks the reply for a reported exception, reads a return value if there is one,
 * and recycles both parcels in finally. The remote field must be set before any call, and listener
 * arguments are sent as the binders of their stub classes.
 */
package app.pos.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import jaldaza.control.DirectIoListenerStub;
import jaldaza.control.ErrorListenerStub;
import jaldaza.control.OutputCompleteListenerStub;
import jaldaza.control.StatusUpdateListenerStub;

public final class CashDrawerProxy implements CashDrawer { /* from class:com.hp.android.jaldaza.ICashDrawer.Stub.Proxy */

	/**
	 * Binder of the service; every method transacts on it and asBinder hands it back.
	 */
	public IBinder remote;

    @Override
	public android.os.IBinder asBinder()
    {
        return remote;
    }

	/**
	 * Sends code 1 with kind, port name and six binder slots, and returns the int the service
	 * writes back. Each non-null listener must be an instance of the matching stub class, since it
	 * is cast before being written. A null listener goes out as a null binder, so the slot count
	 * stays at six either way.
	 */
	public int startTransaction(int kind, java.lang.String io_port_name, IDirectIoListener directIoCall, IErrorListener errorCall, IPrinterCallbackG statusCall, OutputCallback outputCall) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        int result;
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            data.writeString(io_port_name);
            // first and last binder slots are always sent empty
            data.writeStrongBinder(null);
            data.writeStrongBinder(directIoCall == null ? null : ((DirectIoListenerStub) directIoCall));
            data.writeStrongBinder(errorCall == null ? null : ((ErrorListenerStub) errorCall));
            data.writeStrongBinder(statusCall == null ? null : ((StatusUpdateListenerStub) statusCall));
            data.writeStrongBinder(outputCall == null ? null : ((OutputCompleteListenerStub) outputCall));
            data.writeStrongBinder(null);
            // Flag 0 makes this a two-way call that blocks until the reply parcel is filled.
            remote.transact(1, data, reply, 0);
            // Must run before readInt, since the reply starts with the exception header; a remote
            // exception recorded there is thrown here.
            reply.readException();
            result = reply.readInt();
        }
        finally
        {
            // Runs on success and on RemoteException alike, returning both parcels to the pool.
            reply.recycle();
            data.recycle();
        }
        return result;
    }

	public void open(int kind) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            remote.transact(2, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

	public void setDrawerState(int kind, int value) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            data.writeInt(value);
            remote.transact(3, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

	/**
	 * Unlike the other calls this one carries no kind, only the timeout value, under code 6.
	 */
	public void setTimeout(int value) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(value);
            remote.transact(6, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

	public void setEnabled(int kind, boolean is_enabled) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            // Booleans travel as ints, 1 for true and 0 for false, matching how isOpen decodes its
            // reply.
            data.writeInt(is_enabled ? 1 : 0);
            remote.transact(12, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

	public void setListener(int kind, IDirectIoListener listener) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            // A null listener is written as a null binder rather than skipped, so the parcel
            // layout is the same either way.
            data.writeStrongBinder(listener == null ? null : ((DirectIoListenerStub) listener));
            remote.transact(21, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

	public void setStatusListener(int kind, IPrinterCallbackG listener) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            data.writeStrongBinder(listener == null ? null : ((StatusUpdateListenerStub) listener));
            remote.transact(20, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isOpen(int kind) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        boolean result;
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            remote.transact(30, data, reply, 0);
            reply.readException();
            // Any nonzero int counts as true, so a reply of 2 still reads as open.
            result = reply.readInt() != 0;
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public void reset(int kind) throws RemoteException
    {
        Parcel data = android.os.Parcel.obtain();
        Parcel reply = android.os.Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.hp.android.jaldaza.ICashDrawer");
            data.writeInt(kind);
            // Only kind is sent, and nothing is read back after the exception check.
            remote.transact(35, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }
}
