/*
 * Abstract Binder base for ElectronicValueRW. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubR extends Binder implements ElectronicValueRW {

    public static final int defaultCode = 0;

}
