/*
 * Abstract Binder base for BumpBar. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubT extends Binder implements BumpBar {

    public static final int defaultCode = 0;
}
