/*
 * Abstract Binder base for CoinDispenser. It declares only defaultCode, set to 0.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class PrinterStubF extends Binder implements CoinDispenser {


    public static final int defaultCode = 0;

}
