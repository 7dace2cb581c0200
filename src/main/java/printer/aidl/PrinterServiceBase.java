/*
 * Abstract Binder base implementing CardReader; defines SUCCESS_CODE as zero.
 */
package printer.aidl;

import android.os.Binder;

public abstract class PrinterServiceBase extends Binder implements CardReader {
    public static final int SUCCESS_CODE;

    static {
        SUCCESS_CODE = 0;
    }
}
