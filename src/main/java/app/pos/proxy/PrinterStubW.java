/*
 * Abstract Binder base for FiscalPrinter. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubW extends Binder implements FiscalPrinter {

    public static final int defaultCode = 0;

}
