/*
 * Abstract local binder base for CheckScanner, adding only a zero code constant.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class CashDrawerListenerStub extends Binder implements CheckScanner
{
	public static final int code = 0;
}
