/*
 * Abstract Binder base for IPosControlSrv. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubE extends Binder implements IPosControlSrv {

    public static final int defaultCode = 0;

}
