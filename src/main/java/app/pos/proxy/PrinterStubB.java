/*
 * Abstract Binder base for CoinAcceptor. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubB extends Binder implements CoinAcceptor {


    public static final int defaultCode = 0;

}
