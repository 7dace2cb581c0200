/*
 * Client-side control for a remote device service, reached through a shared connector, with
 * serviceType picking the proxy: 0 uses the cash-drawer proxy and any other value uses the printer
 * proxy. open obtains a session handle from the service and marks the control opened, then
 * registers a Binder listener stub for each non-empty listener vector; close ends the session and
 * always resets local state. setOpened and setPendingIndex keep connected, claimed, dataIndex and
 * enabled consistent and mostly stand still while locked is true. A service disconnect clears
 * connected and remembers it in recovering, and the next onServiceConnected starts a recovery
 * thread.
 */
package jaldaza.control;

import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.p_2;

import app.helper.DbUtility;
import com.brideto.devicedriverlib.printer.LegacyClipData;

import app.pos.proxy.CashDrawer;
import app.pos.proxy.CashDrawerProxy;
import app.pos.proxy.IListenerBridge;
import app.pos.proxy.IPosPrinter;
import app.pos.proxy.PosPrinterProxy;
import app.pos.proxy.PrinterHandler;

import java.util.ArrayList;
import java.util.Vector;

public final class BaseJposControl {
    /**
     * Set from connected when the service drops, and read on reconnect to decide whether a
     * recovery thread is needed.
     */
    public boolean recovering;
    public boolean claimed;
    public boolean enabled;
    public String deviceName;
    /**
     * Holds the index last passed to setOption, and is -1 whenever the control is not claimed.
     */
    public int dataIndex;
    /**
     * While true, setOpened can only turn connected on, and setPendingIndex changes nothing.
     */
    public boolean locked;
    public final PrinterHandler handler;
    public boolean connected;
    /**
     * Session handle returned by the service on open, and -1 when there is no session.
     */
    public int handle;
    /**
     * A listener stub is created and sent to the service only when the matching vector here is
     * non-empty.
     */
    public final Vector directIoListeners;
    public final Vector errorListeners;
    public final Vector outputListeners;
    public final Vector statusListeners;
    /**
     * Stubs stay null until a register method creates them, and close sets them back to null so
     * the next open builds fresh ones.
     */
    public StatusUpdateListenerStub statusUpdateListener;
    public ErrorListenerStub errorListener;
    public DirectIoListenerStub directIoListener;
    public OutputCompleteListenerStub outputCompleteListener;
    /**
     * 0 selects the cash-drawer proxy branches; every other value takes the printer branches.
     */
    public int serviceType;
    public IListenerBridge connector;

    /**
     * Delegates to the byte constructor first so handle, the listener vectors and the main-looper
     * handler exist before the switch. Type 1 returns before any connector is assigned, and every
     * other type shares the single static LegacyClipData instance.
     */
    public BaseJposControl(int serviceType) {
        this((byte) 0);
        this.serviceType = serviceType;
        switch (serviceType) {
            case 1:
                return;
            default:
                // Lazily creates the shared service connector.
                if (LegacyClipData.instance == null) {
                    // The instance is filled in completely before it goes into the static field,
                    // and later controls reuse it instead of building another.
                    LegacyClipData marshaller = new LegacyClipData(10);
                    marshaller.entries = new ArrayList<>();
                    marshaller.owner = null;
                    marshaller.label = null;
                    LegacyClipData.instance = marshaller;
                }
                this.connector = LegacyClipData.instance;
                return;
        }
    }

    /**
     * Type 0 registers only the direct-IO and status stubs, while other types also register the
     * error and output stubs. setOpened must run before the register calls, because each of them
     * does nothing unless connected is true. Remote and security failures are turned into errors
     * by DbUtility.toErrorResult, and anything else becomes deviceServiceError.
     */
    public final void open(String name) throws JposException {
        switch (this.serviceType) {
            case 0:
                synchronized (this) {
                    // Checked under the instance lock, so a second open on the same control throws
                    // this error instead of replacing the handle.
                    if (this.connected) {
                        throw new JposException(106, "Device Control already open", 0);
                    }
                    try {
                        CashDrawer connection = (CashDrawer) getService();
                        // The cast assumes the connector's interface is this proxy class. If it is
                        // not, the ClassCastException falls into the generic catch and surfaces as
                        // deviceServiceError.
                        this.handle = ((CashDrawerProxy) connection).startTransaction(this.handle, name, this.directIoListener, this.errorListener, this.statusUpdateListener, this.outputCompleteListener);
                        setOpened(name, true);
                        registerDirectIoListener();
                        registerStatusListener();
                    } catch (RemoteException | SecurityException e) {
                        throw DbUtility.toErrorResult(e);
                    } catch (Exception e2) {
                        throw DbUtility.deviceServiceError();
                    }
                }
                return;
            default:
                synchronized (this) {
                    if (this.connected) {
                        throw new JposException(106, "Device Control already open", 0);
                    }
                    try {
                        IPosPrinter connection2 = (IPosPrinter) getService();
                        this.handle = ((PosPrinterProxy) connection2).print(this.handle, name, this.directIoListener, this.errorListener, this.statusUpdateListener, this.outputCompleteListener);
                        setOpened(name, true);
                        registerDirectIoListener();
                        registerStatusListener();
                        registerErrorListener();
                        registerOutputListener();
                    } catch (RemoteException | SecurityException e3) {
                        throw DbUtility.toErrorResult(e3);
                    } catch (Exception e4) {
                        throw DbUtility.deviceServiceError();
                    }
                }
                return;
        }
    }

    /**
     * Sends the current handle to the service and drops the stub references. The finally block
     * resets handle to -1 and calls setOpened(null, false) even when the remote call throws, so
     * the control always ends up closed locally.
     */
    public final void close() throws JposException {
        switch (this.serviceType) {
            case 0:
                synchronized (this) {
                    if (!this.connected) {
                        throw DbUtility.controlNotOpenedError();
                    }
                    try {
                        CashDrawer connection = (CashDrawer) getService();
                        ((CashDrawerProxy) connection).open(this.handle);
                        this.statusUpdateListener = null;
                        this.errorListener = null;
                        this.directIoListener = null;
                        this.outputCompleteListener = null;
                    } catch (RemoteException | SecurityException e) {
                        throw DbUtility.toErrorResult(e);
                    } catch (Exception e2) {
                        throw DbUtility.deviceServiceError();
                    } finally {
                        this.handle = -1;
                        setOpened(null, false);
                    }
                }
                return;
            default:
                synchronized (this) {
                    if (!this.connected) {
                        throw DbUtility.controlNotOpenedError();
                    }
                    try {
                        IPosPrinter connection2 = (IPosPrinter) getService();
                        ((PosPrinterProxy) connection2).open(this.handle);
                        this.statusUpdateListener = null;
                        this.errorListener = null;
                        this.directIoListener = null;
                        this.outputCompleteListener = null;
                    } catch (RemoteException | SecurityException e3) {
                        throw DbUtility.toErrorResult(e3);
                    } catch (Exception e4) {
                        throw DbUtility.deviceServiceError();
                    } finally {
                        this.handle = -1;
                        setOpened(null, false);
                    }
                }
                return;
        }
    }

    /**
     * Always goes through the cash-drawer proxy, whatever serviceType is. On a printer-type
     * control the cast fails and the caller gets deviceServiceError.
     */
    public void enable() throws JposException {
        if (!this.connected) {
            throw DbUtility.controlNotOpenedError();
        }
        try {
            CashDrawer connection = (CashDrawer) getService();
            ((CashDrawerProxy) connection).reset(this.handle);
        } catch (RemoteException | SecurityException e) {
            throw DbUtility.toErrorResult(e);
        } catch (Exception e2) {
            throw DbUtility.deviceServiceError();
        }
    }

    /**
     * Sends the flag to the service and recomputes enabled only after the call succeeds, and only
     * when not locked. For example, connected and p0 both true with claimed false still gives
     * enabled false.
     */
    public final void setFreeze(boolean p0) throws JposException {
        switch (this.serviceType) {
            case 0:
                if (!this.connected) {
                    throw DbUtility.controlNotOpenedError();
                }
                try {
                    CashDrawer connection = (CashDrawer) getService();
                    ((CashDrawerProxy) connection).setEnabled(this.handle, p0);
                    if (!this.locked) {
                        this.enabled = this.connected && this.claimed && p0;
                    }
                } catch (RemoteException | SecurityException e) {
                    throw DbUtility.toErrorResult(e);
                } catch (Exception e2) {
                    throw DbUtility.deviceServiceError();
                }
                return;
            default:
                if (!this.connected) {
                    throw DbUtility.controlNotOpenedError();
                }
                try {
                    IPosPrinter connection2 = (IPosPrinter) getService();
                    ((PosPrinterProxy) connection2).setFlag(this.handle, p0);
                    if (!this.locked) {
                        this.enabled = this.connected && this.claimed && p0;
                    }
                } catch (RemoteException | SecurityException e3) {
                    throw DbUtility.toErrorResult(e3);
                } catch (Exception e4) {
                    throw DbUtility.deviceServiceError();
                }
                return;
        }
    }

    /**
     * The answer comes from the service's isOpen for the current handle, using only the
     * cash-drawer proxy.
     */
    public boolean isAvailable() throws JposException {
        if (!this.connected) {
            throw DbUtility.controlNotOpenedError();
        }
        try {
            CashDrawer connection = (CashDrawer) getService();
            return ((CashDrawerProxy) connection).isOpen(this.handle);
        } catch (RemoteException | SecurityException e) {
            throw DbUtility.toErrorResult(e);
        } catch (Exception e2) {
            throw DbUtility.deviceServiceError();
        }
    }

    /**
     * Turns a missing interface into a RemoteException, so callers report it through toErrorResult
     * rather than failing with a null reference.
     */
    public final IInterface getService() throws RemoteException {
        IInterface service = this.connector.getInterface();
        if (service != null) {
            return service;
        }
        throw new RemoteException("Could not connect to service");
    }

    /**
     * Runs the p_2 task on a new thread only when onServiceDisconnected found the control open, so
     * a control that was never opened does nothing on reconnect.
     */
    public final synchronized void onServiceConnected() {
        if (this.recovering) {
            Log.i("BaseJposControl", "onServiceConnected : run recover thread");
            new Thread(new p_2(26, this)).start();
        }
    }

    public final synchronized void onServiceDisconnected() {
        // connected is cleared directly rather than through setOpened, so deviceName, claimed and
        // dataIndex survive for recovery and the connector gets no onSessionClosed.
        this.recovering = this.connected;
        if (this.recovering) {
            this.connected = false;
            Log.i("BaseJposControl", "onServiceDisconnected : send MSG_SERVICE_DISCONNECTED message");
            // Message 300 goes through the handler that the byte constructor built on the main
            // looper.
            this.handler.obtainMessage(300, null).sendToTarget();
        }
    }

    /**
     * After the service accepts the index, setPendingIndex(index, true) marks the control claimed.
     * For example, setOption(3) on an open, unlocked control gives claimed true and dataIndex 3,
     * and enabled is left unchanged.
     */
    public final void setOption(int index) throws JposException {
        switch (this.serviceType) {
            case 0:
                if (!this.connected) {
                    throw DbUtility.controlNotOpenedError();
                }
                try {
                    CashDrawer connection = (CashDrawer) getService();
                    ((CashDrawerProxy) connection).setDrawerState(this.handle, index);
                    setPendingIndex(index, true);
                } catch (RemoteException | SecurityException e) {
                    throw DbUtility.toErrorResult(e);
                } catch (Exception e2) {
                    throw DbUtility.deviceServiceError();
                }
                return;
            default:
                if (!this.connected) {
                    throw DbUtility.controlNotOpenedError();
                }
                try {
                    IPosPrinter connection2 = (IPosPrinter) getService();
                    ((PosPrinterProxy) connection2).setMode(this.handle, index);
                    setPendingIndex(index, true);
                } catch (RemoteException | SecurityException e3) {
                    throw DbUtility.toErrorResult(e3);
                } catch (Exception e4) {
                    throw DbUtility.deviceServiceError();
                }
                return;
        }
    }

    /**
     * Uses only the cash-drawer proxy. On success setPendingIndex(-1, false) resets claimed,
     * dataIndex and enabled together.
     */
    public void release() throws JposException {
        if (!this.connected) {
            throw DbUtility.controlNotOpenedError();
        }
        try {
            CashDrawer connection = (CashDrawer) getService();
            ((CashDrawerProxy) connection).setTimeout(this.handle);
            setPendingIndex(-1, false);
        } catch (RemoteException | SecurityException e) {
            throw DbUtility.toErrorResult(e);
        } catch (Exception e2) {
            throw DbUtility.deviceServiceError();
        }
    }

    /**
     * Guarded by the vector's lock, this creates at most one stub per session. The stub is
     * assigned before the remote call and service errors are ignored, so a later call will not try
     * the registration again.
     */
    public final void registerDirectIoListener() {
        switch (this.serviceType) {
            case 0:
                synchronized (this.directIoListeners) {
                    if (this.connected) {
                        if (this.directIoListener == null) {
                            if (!this.directIoListeners.isEmpty()) {
                                try {
                                    this.directIoListener = new DirectIoListenerStub(this);
                                    CashDrawer connection = (CashDrawer) getService();
                                    ((CashDrawerProxy) connection).setListener(this.handle, this.directIoListener);
                                } catch (RemoteException | SecurityException e) {
                                }
                            }
                        }
                    }
                }
                return;
            default:
                synchronized (this.directIoListeners) {
                    if (this.connected) {
                        if (this.directIoListener == null) {
                            if (!this.directIoListeners.isEmpty()) {
                                try {
                                    this.directIoListener = new DirectIoListenerStub(this);
                                    IPosPrinter connection2 = (IPosPrinter) getService();
                                    ((PosPrinterProxy) connection2).registerStatusCallback(this.handle, this.directIoListener);
                                } catch (RemoteException | SecurityException e2) {
                                }
                            }
                        }
                    }
                }
                return;
        }
    }

    /**
     * Printer proxy only, and open calls it only for non-zero service types. It follows the same
     * once-per-session rule as the direct-IO registration.
     */
    public void registerErrorListener() {
        synchronized (this.errorListeners) {
            if (this.connected) {
                if (this.errorListener == null) {
                    if (!this.errorListeners.isEmpty()) {
                        try {
                            this.errorListener = new ErrorListenerStub(this);
                            IPosPrinter connection = (IPosPrinter) getService();
                            ((PosPrinterProxy) connection).registerEventCallback(this.handle, this.errorListener);
                        } catch (RemoteException | SecurityException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern for output-complete events, keyed on outputListeners being non-empty.
     */
    public void registerOutputListener() {
        synchronized (this.outputListeners) {
            if (this.connected) {
                if (this.outputCompleteListener == null) {
                    if (!this.outputListeners.isEmpty()) {
                        try {
                            this.outputCompleteListener = new OutputCompleteListenerStub(this);
                            IPosPrinter connection = (IPosPrinter) getService();
                            ((PosPrinterProxy) connection).registerErrorCallback(this.handle, this.outputCompleteListener);
                        } catch (RemoteException | SecurityException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 0 registers through setStatusListener and other types through registerDataCallback. In
     * both cases this happens only while connected and with at least one status listener.
     */
    public final void registerStatusListener() {
        switch (this.serviceType) {
            case 0:
                synchronized (this.statusListeners) {
                    if (this.connected) {
                        if (this.statusUpdateListener == null) {
                            if (!this.statusListeners.isEmpty()) {
                                try {
                                    this.statusUpdateListener = new StatusUpdateListenerStub(this);
                                    CashDrawer connection = (CashDrawer) getService();
                                    ((CashDrawerProxy) connection).setStatusListener(this.handle, this.statusUpdateListener);
                                } catch (RemoteException | SecurityException e) {
                                }
                            }
                        }
                    }
                }
                return;
            default:
                synchronized (this.statusListeners) {
                    if (this.connected) {
                        if (this.statusUpdateListener == null) {
                            if (!this.statusListeners.isEmpty()) {
                                try {
                                    this.statusUpdateListener = new StatusUpdateListenerStub(this);
                                    IPosPrinter connection2 = (IPosPrinter) getService();
                                    ((PosPrinterProxy) connection2).registerDataCallback(this.handle, this.statusUpdateListener);
                                } catch (RemoteException | SecurityException e2) {
                                }
                            }
                        }
                    }
                }
                return;
        }
    }

    public final void setOpened(String deviceName2, boolean opened) {
        // While locked, a close request leaves connected true and an open request only sets
        // connected. The other fields and the connector are untouched either way.
        if (this.locked) {
            if (!this.connected && opened) {
                this.connected = true;
                return;
            }
            return;
        }
        // A call that matches the current state, such as opening when already connected, falls
        // through both branches and changes nothing.
        if (this.connected && !opened) {
            // The connector is told before the fields are cleared, so it still sees the open
            // session, while on open it is told only after the fields are set.
            this.connector.onSessionClosed(this);
            this.connected = false;
            this.deviceName = null;
            this.claimed = false;
            this.dataIndex = -1;
            this.enabled = false;
        } else if (!this.connected && opened) {
            this.connected = true;
            this.deviceName = deviceName2;
            this.claimed = false;
            this.dataIndex = -1;
            this.enabled = false;
            this.connector.onSessionOpened(this);
        }
    }

    /**
     * A reset clears claimed, dataIndex and enabled whenever the control is not connected or
     * opened is false. Otherwise only claimed and dataIndex are set, and enabled waits for
     * setFreeze.
     */
    public final void setPendingIndex(int newIndex, boolean opened) {
        if (!this.locked) {
            if (!this.connected || !opened) {
                this.claimed = false;
                this.dataIndex = -1;
                this.enabled = false;
                return;
            }
            this.claimed = true;
            this.dataIndex = newIndex;
        }
    }

    /**
     * The marker argument only selects this overload and sets the defaults every control starts
     * with, such as handle -1 and not connected.
     */
    public BaseJposControl(byte marker) {
        this.dataIndex = -1;
        this.locked = false;
        // The handler is bound to the main thread's looper, so the disconnect message is handled
        // there rather than on the Binder thread.
        this.handler = new PrinterHandler(this, Looper.getMainLooper(), 4);
        this.connected = false;
        this.handle = -1;
        new Vector<>();
        this.directIoListeners = new Vector<>();
        this.errorListeners = new Vector<>();
        this.outputListeners = new Vector<>();
        this.statusListeners = new Vector<>();
        new Vector<>();
        this.statusUpdateListener = null;
        this.errorListener = null;
        this.directIoListener = null;
        this.outputCompleteListener = null;
    }
}
