/*
 * Abstract Binder base for ElectronicJournal. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubM extends Binder implements ElectronicJournal {

    public static final int defaultCode = 0;

}
