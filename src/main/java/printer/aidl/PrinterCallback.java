/*
 * Callback methods that PrinterCallbackStub's binder dispatch invokes with results, errors and
 * strings.
 */
package printer.aidl;

import android.os.IInterface;

public interface PrinterCallback extends IInterface {
    void onPrintResult(int state, String msg);

    void onRaiseException(int id, String msg);

    void onReturnString(String value);

    void onRunResult(boolean value);
}
