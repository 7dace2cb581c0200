/*
 * Binds to an external POS control service and passes its connection state to an array of bridges.
 * bind() starts the binding. onServiceConnected turns the binder into an IPosControlSrv, stores
 * it, marks the client bound, hands it to each bridge, and then connects a pending printer helper
 * once. onServiceDisconnected clears that state, tells each bridge, and posts message 100 to
 * handler. Both callbacks need bridges and handler to be set.
 */
package app.pos.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.brideto.devicedriverlib.printer.JPosPrinterHelper;

public final class PosControlClient implements ServiceConnection {
    public boolean bound;
    public Context context;
    public JPosPrinterHelper pendingHelper;
    public IPosControlSrv service;
    public PrinterHandler handler;
    public static PosControlClient instance = null;
    public IListenerBridge[] bridges;

    /**
     * Skipped while bound. Because bound only becomes true on connect, every call made before the
     * first connection issues another bindService. Flag 1 is BIND_AUTO_CREATE.
     */
    public final void bind() {
        if (!this.bound) {
            Intent localIntent = new Intent();
            localIntent.setPackage("com.hp.android.jaldaza");
            localIntent.setClassName("com.hp.android.jaldaza", "com.hp.android.jaldaza.POSControlSevice");
            Log.i("POSControlSrvClient", "bindService return " + this.context.bindService(localIntent, this, 1));
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        IPosControlSrv posControlSrv;
        Log.i("POSControlSrvClient", "service connected");
        if (binder == null)
            posControlSrv = null;
        else {
            // This returns the service object itself when it lives in this process. Otherwise a
            // PosControlProxy is built around the raw binder.
            IInterface iInterface = binder.queryLocalInterface("com.hp.android.jaldaza.IPOSControlSrv");
            if ((iInterface != null) && ((iInterface instanceof IPosControlSrv)))
                posControlSrv = (IPosControlSrv) iInterface;
            else {
                PosControlProxy posControlProxy = new PosControlProxy();
                posControlSrv = posControlProxy;
                posControlProxy.remote = binder;
            }
        }

        this.service = posControlSrv;
        this.bound = true;
        int i = 0;
        for (; ; ) {
            if (i >= this.bridges.length) {
                // The helper connects only after every bridge has the service. It is then cleared
                // so that a later reconnect does not connect it again.
                if (this.pendingHelper != null) {
                    this.pendingHelper.connect();
                    this.pendingHelper = null;
                }
                return;
            }
            this.bridges[i].onServiceAvailable(this.service);
            i++;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.i("POSControlSrvClient", "service disconnected");
        this.bound = false;
        this.service = null;
        int i = 0;
        for (; ; ) {
            if (i >= this.bridges.length) {
                // When handler is a mode-0 PrinterHandler targeting this client, this message
                // leads to bind() being called again.
                this.handler.obtainMessage(100, null).sendToTarget();
                return;
            }
            this.bridges[i].onDisconnected();
            i++;
        }
    }
}
