/*
 * Abstract Binder base for IPrinterCallbackB. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubA extends Binder implements IPrinterCallbackB {

    public static final int defaultCode = 0;

}
