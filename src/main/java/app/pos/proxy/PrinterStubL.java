/*
 * Abstract Binder base for IPrinterCallbackE. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubL extends Binder implements IPrinterCallbackE {

    public static final int defaultCode = 0;

}
