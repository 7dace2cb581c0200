/*
 * Abstract Binder base for CashChanger. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubAC extends Binder implements CashChanger {

    public static final int defaultCode = 0;

}
