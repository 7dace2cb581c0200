/*
 * Binder handed out for the watchdog service. It holds the service only through a weak reference,
 * so a client keeping the binder does not keep the service object alive.
 */
package app.model.tse2;

import android.os.Binder;

import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;

import java.lang.ref.WeakReference;

public final class WatchdogServiceBinder extends Binder {
    public final WeakReference<TSEDriver_Swissbit_WatchdogService> serviceRef;

    public WatchdogServiceBinder(final TSEDriver_Swissbit_WatchdogService service) {
        serviceRef = new WeakReference<>(service);
    }
}
