/*
 * Marker binder type implemented by PosPrinterProxy and by PrinterStubS.
 */
package app.pos.proxy;

import android.os.IInterface;

public interface IPosPrinter extends IInterface {
}
