/*
 * Empty binder interface implemented by PrinterProxyH and by PrinterStubH.
 */
package app.pos.proxy;

import android.os.IInterface;

public interface IPrinterCallbackD extends IInterface {
}
