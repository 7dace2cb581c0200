/*
 * Message handler whose behaviour is fixed by the mode chosen at construction. It casts target to
 * a different type for each mode. Mode 0 rebinds a PosControlClient, and mode 1 applies a printer
 * status code. Mode 2 routes dialog button and dismiss messages, and mode 3 forwards the message
 * to a terminal client's callback. Any other mode treats target as a BaseJposControl. A target of
 * the wrong type for its mode throws ClassCastException when a message arrives.
 */
package app.pos.proxy;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.db.CommonUtils;
import listeners.ListenerWrapper;

import com.brideto.cashbox.model.devices.printer.PrintServiceConnection;
import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeA920;

import garnomex.link.TerminalServiceClient;

import jaldaza.control.BaseJposControl;
import jaldaza.control.StatusUpdateListenerStub;

import java.lang.ref.WeakReference;

public final class PrinterHandler extends Handler {
    /**
     * Object the handler acts on. Its expected type depends on mode.
     */
    public Object target;
    public final int mode;

    public PrinterHandler(Object target, Looper looper, int mode) {
        super(looper);
        this.mode = mode;
        this.target = target;
    }

    /**
     * Without a looper argument, the handler binds to the looper of the constructing thread.
     */
    public PrinterHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Mode 2, with target left null.
     */
    public PrinterHandler() {
        this.mode = 2;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (mode) {
            case 0:
                ((PosControlClient) this.target).bind();
                break;
            case 1:
                // 999 is used when the message data has no status entry.
                int status = msg.getData().getInt("status", 999);
                PrinterDriverNativeA920.applyPrinterStatusCode(((PrintServiceConnection) this.target).task.printer, status);
                break;
            case 2:
                switch (msg.what) {
                    case DialogInterface.BUTTON_POSITIVE /* -1 */:
                    case DialogInterface.BUTTON_NEGATIVE /* -2 */:
                    case DialogInterface.BUTTON_NEUTRAL /* -3 */:
                        ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) ((WeakReference) this.target).get(), msg.what);
                        return;
                    case 1:
                        ((DialogInterface) msg.obj).dismiss();
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                ((TerminalServiceClient) this.target).callback.onMessage(msg);
                break;
            default:
                BaseJposControl control = (BaseJposControl) this.target;
                switch (msg.what)
                {
                    case 300:
                        if (control.statusUpdateListener != null) {
                            Log.i("BaseJposControl", "onServiceDisconnected: fire JPOS_PS_SERVICE_DISCONNECTED status event");
                            StatusUpdateListenerStub themClass = control.statusUpdateListener;
                            themClass.getClass();
                            new ListenerWrapper(themClass);
                            BaseJposControl owner = themClass.owner;
                            if (owner.statusListeners.size() > 0) {
                                CommonUtils.asListener(owner.statusListeners.elementAt(0));
                                throw null;
                            }
                        }
                        break;
                }
        }

    }
}
