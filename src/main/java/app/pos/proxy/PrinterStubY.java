/*
 * Abstract Binder base for CAT. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubY extends Binder implements CAT {


    public static final int defaultCode = 0;

}
