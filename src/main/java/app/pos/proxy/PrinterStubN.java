/*
 * Abstract Binder base for IPrinterCallbackF. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubN extends Binder implements IPrinterCallbackF {

    public static final int defaultCode = 0;

}
