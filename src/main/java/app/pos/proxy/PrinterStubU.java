/*
 * Abstract Binder base for IPrinterCallbackH. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubU extends Binder implements IPrinterCallbackH {

    public static final int defaultCode = 0;

}
