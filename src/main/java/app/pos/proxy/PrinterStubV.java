/*
 * Abstract Binder base for ToneIndicator. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubV extends Binder implements ToneIndicator {

    public static final int defaultCode = 0;

}
