/*
 * Abstract Binder base for Keylock. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubK extends Binder implements Keylock {

    public static final int defaultCode = 0;

}
