/*
 * Abstract Binder base for JposEntryPopulator. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubG extends Binder implements JposEntryPopulator {

    public static final int defaultCode = 0;

}
