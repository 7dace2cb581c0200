/*
 * Abstract Binder base for IPrinterCallbackI. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubZ extends Binder implements IPrinterCallbackI {

    public static final int defaultCode = 0;

}
