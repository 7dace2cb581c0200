/*
 * Abstract local binder base for HardTotals, adding only a zero code constant.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class ResultCallbackStub extends Binder implements HardTotals
{
	public static final int code = 0;
}
