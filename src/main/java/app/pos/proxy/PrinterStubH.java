/*
 * Abstract Binder base for IPrinterCallbackD. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubH extends Binder implements IPrinterCallbackD {

    public static final int defaultCode = 0;

}
