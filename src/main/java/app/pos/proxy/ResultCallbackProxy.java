/*
 * Wraps a remote binder as a HardTotals, returning it from asBinder unchanged.
 */
package app.pos.proxy;

import android.os.IBinder;

public final class ResultCallbackProxy implements HardTotals {

	public IBinder remote;

    @Override
	public android.os.IBinder asBinder()
    {
        return remote;
    }
}
