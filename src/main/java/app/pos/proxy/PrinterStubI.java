/*
 * Abstract Binder base for BillDispenser. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubI extends Binder implements BillDispenser {

    public static final int defaultCode = 0;
}
