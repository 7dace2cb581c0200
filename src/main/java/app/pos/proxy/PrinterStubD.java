/*
 * Abstract Binder base for IPrinterCallbackC. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubD extends Binder implements IPrinterCallbackC {

    public static final int defaultCode = 0;

}
