/*
 * Wraps a remote binder as a CheckScanner, returning it from asBinder unchanged.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class CashDrawerListenerProxy implements CheckScanner {

	public IBinder remote;

    @Override
	public android.os.IBinder asBinder()
    {
        return remote;
    }
}
