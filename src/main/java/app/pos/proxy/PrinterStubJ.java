/*
 * Abstract Binder base for POSKeyboard. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubJ extends Binder implements POSKeyboard {

    public static final int defaultCode = 0;
}
