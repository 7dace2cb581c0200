package printer.aidl;

import android.content.Context;
import android.content.Intent;

import app.core.TypedHolder;

/**
 * Stand-in for the printer service helper of the iMin printer library: binds the device's printer
 * service and keeps the bound service, the id that the service gave this app, and the driver that
 * waits for the binding.
 */
public final class PrinterServiceManager {
    public static final PrinterServiceManager instance = new PrinterServiceManager();
    /** The bound printer service; null while not bound. */
    public static CardReader printerService;
    /** The driver waiting for the binding (second) with its printer connection (first). */
    public static TypedHolder pending;

    public Context context;
    /** The id that the service returned when this app's package was registered. */
    public int registrationId;
    public final ServiceConnectionHandler connectionHandler = new ServiceConnectionHandler(0, this);

    /** Binds the printer service; the listener is told through the connection handler. */
    public boolean bindService(Context context, TypedHolder listener) {
        this.context = context;
        pending = listener;
        Intent intent = new Intent();
        intent.setPackage("com.imin.printerservice");
        intent.setAction("com.imin.printer.INeoPrinterService");
        return context.getApplicationContext().bindService(intent, connectionHandler, Context.BIND_AUTO_CREATE);
    }
}
