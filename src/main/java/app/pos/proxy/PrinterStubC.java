/*
 * Abstract Binder base for ItemDispenser. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubC extends Binder implements ItemDispenser {

    public static final int defaultCode = 0;
}
