/*
 * Empty binder type used for the status-listener parameters of PosPrinterProxy.
 */
package app.pos.proxy;

import android.os.IInterface;

public interface IPrinterCallbackG extends IInterface {
}
