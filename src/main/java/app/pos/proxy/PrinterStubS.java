/*
 * Abstract Binder base for IPosPrinter. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubS extends Binder implements IPosPrinter {

    public static final int defaultCode = 0;

}
