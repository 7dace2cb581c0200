/*
 * Abstract Binder base for Biometrics. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubO extends Binder implements Biometrics {

    public static final int defaultCode = 0;

}
