/*
 * Abstract local binder base for CashDrawer, adding only a zero code constant.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class CashDrawerStub extends Binder implements CashDrawer // com.hp.android.jaldaza.ICashDrawer.Stub
{
	public static final int code = 0;
}
