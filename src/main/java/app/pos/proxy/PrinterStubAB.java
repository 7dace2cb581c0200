/*
 * Abstract Binder base for PointCardRW. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubAB extends Binder implements PointCardRW {

    public static final int defaultCode = 0;


}
