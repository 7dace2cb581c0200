/*
 * Abstract Binder base for Gate. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubAA extends Binder implements Gate {

    public static final int defaultCode = 0;
}
