package printer.aidl;

import android.os.IInterface;

/**
 * Binder interface of the printer service; PrinterServiceProxy carries its calls, this type only
 * marks the proxy and the stub.
 */
public interface CardReader extends IInterface {
}
