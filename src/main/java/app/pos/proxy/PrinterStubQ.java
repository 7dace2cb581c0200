/*
 * Abstract Binder base for SmartCardRW. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubQ extends Binder implements SmartCardRW {


    public static final int defaultCode = 0;

}
