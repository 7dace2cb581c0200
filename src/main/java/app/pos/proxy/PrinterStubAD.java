/*
 * Abstract Binder base for CashDrawerCallback. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubAD extends Binder implements CashDrawerCallback {

    public static final int defaultCode = 0;

}
