package com.brideto.devicedriverlib.printer;

import android.os.IInterface;

import java.util.ArrayList;

import app.pos.proxy.IListenerBridge;
import app.pos.proxy.IPosControlSrv;
import jaldaza.control.BaseJposControl;

/**
 * Shared connector of the JPOS printer controls to the POS control service. It keeps the controls
 * that are open (entries), the service once it is available (owner) and the interface that the
 * controls call (label). The service declares no way to reach the printer interface, so label stays
 * as it was set; until it is set, getService of a control reports that no connection exists.
 */
public final class LegacyClipData implements IListenerBridge {
    public static LegacyClipData instance;

    public final int kind;
    public ArrayList entries;
    public IPosControlSrv owner;
    public IInterface label;

    public LegacyClipData(int kind) {
        this.kind = kind;
    }

    @Override
    public void onDisconnected() {
        this.owner = null;
        this.label = null;
    }

    @Override
    public void onServiceAvailable(IPosControlSrv service) {
        this.owner = service;
    }

    @Override
    public void onSessionClosed(BaseJposControl control) {
        if (this.entries != null) {
            this.entries.remove(control);
        }
    }

    @Override
    public void onSessionOpened(BaseJposControl control) {
        if (this.entries == null) {
            this.entries = new ArrayList();
        }
        this.entries.add(control);
    }

    @Override
    public IInterface getInterface() {
        return this.label;
    }
}
