/*
 * Abstract Binder base for PackageEditor. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubX extends Binder implements PackageEditor {

    public static final int defaultCode = 0;

}
