/*
 * Receives the binding to a T1 Mini display's background service and hands that service to its
 * driver. On connect it turns the binder into a service object, stores it in the driver and sends
 * three LCD commands in a fixed order. On disconnect it clears the stored service, so the driver's
 * getter returns null.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import app.woyou.aidl.IWoyouService;
import app.woyou.aidl.IWoyouServiceProxy;
import app.woyou.aidl.IWoyouServiceStub;
import logging.ExceptionLogger;

public final class LcdServiceConnection
implements ServiceConnection {
    public final CustomerDisplayDriverNativeSunmiT1Mini driver;

    public LcdServiceConnection(CustomerDisplayDriverNativeSunmiT1Mini customerDisplayDriverNativeSunmiT1Mini) {
        this.driver = customerDisplayDriverNativeSunmiT1Mini;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        int defaultCode = IWoyouServiceStub.DEFAULT_CODE;
        IWoyouService service;
        // A null binder stores null in the driver, and the commands are skipped.
        if (iBinder == null) {
            service = null;
        } else {
            // Uses the in-process implementation when the binder offers one for this descriptor;
            // otherwise it wraps the remote binder in a proxy.
            IInterface localInterface = iBinder.queryLocalInterface("woyou.aidlservice.jiuiv5.IWoyouService");
            if (localInterface != null && localInterface instanceof IWoyouService) {
                service = (IWoyouService) localInterface;
            } else {
                IWoyouServiceProxy proxy = new IWoyouServiceProxy();
                service = proxy;
                proxy.mRemote = iBinder;
            }
        }
        // The service is stored before the commands are sent, and it stays stored even if they
        // fail.
        CustomerDisplayDriverNativeSunmiT1Mini.setSunmiBackgroundService(this.driver, service);
        if (CustomerDisplayDriverNativeSunmiT1Mini.getSunmiBackgroundService(this.driver) == null) {
            return;
        }
        // Sends commands 1, 4 and 2 in this order. An exception stops the sequence and is only
        // logged.
        try {
            ((IWoyouServiceProxy)CustomerDisplayDriverNativeSunmiT1Mini.getSunmiBackgroundService(this.driver)).sendLCDCommand(1);
            ((IWoyouServiceProxy)CustomerDisplayDriverNativeSunmiT1Mini.getSunmiBackgroundService(this.driver)).sendLCDCommand(4);
            ((IWoyouServiceProxy)CustomerDisplayDriverNativeSunmiT1Mini.getSunmiBackgroundService(this.driver)).sendLCDCommand(2);
            return;
        }
        catch (Exception exception) {
            ExceptionLogger.log(exception, new StringBuilder("CustomerDisplayDriverNativeSunmiV1 connect: "), " ", "Speedy");
            return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Clears the reference, so later reads through getSunmiBackgroundService return null.
        CustomerDisplayDriverNativeSunmiT1Mini.setSunmiBackgroundService(this.driver, null);
    }
}
