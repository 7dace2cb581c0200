/*
 * Abstract Binder base for Lights. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubP extends Binder implements Lights {

    public static final int defaultCode = 0;

}
