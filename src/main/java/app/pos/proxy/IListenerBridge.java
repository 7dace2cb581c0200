/*
 * Contract for telling listeners that the service became available or disconnected, and that a
 * control session opened or closed.
 */
package app.pos.proxy;

import android.os.IInterface;

import jaldaza.control.BaseJposControl;

public interface IListenerBridge {
    void onDisconnected();

    void onServiceAvailable(IPosControlSrv service);

    void onSessionClosed(BaseJposControl control);

    void onSessionOpened(BaseJposControl control);

    IInterface getInterface();
}
