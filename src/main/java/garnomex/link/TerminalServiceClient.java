/*
 * Talks to a terminal helper service in another package through Android Messengers. bind starts
 * that service in the foreground and binds to it through the connection handler. send attaches
 * replyMessenger so that answers come back to this client. Errors go to the current callback;
 * until bind installs a callback, that is a BarcodeEncoder.
 */
package garnomex.link;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.barcode.BarcodeEncoder;
import app.dispatch2.PaymentException;
import app.pos.proxy.PrinterHandler;
import printer.aidl.ServiceConnectionHandler;

public final class TerminalServiceClient
{
    public Messenger service;
    public final ServiceConnectionHandler connection;
    public final Messenger replyMessenger;
    public GarnoMexCallback callback = new BarcodeEncoder(14);
    public final String packageName;
    public boolean bound = false;

    public TerminalServiceClient(String garnomex)
    {
        this.replyMessenger = new Messenger(new PrinterHandler(3, this));
        this.connection = new ServiceConnectionHandler(2, this);
        this.packageName = garnomex;
    }

    public final void bind(GarnoMexCallback callback, Context context) {
        // bind does nothing when bound is already true or the callback is null. In that case the
        // earlier callback stays.
        if (!this.bound){
            if(callback != null){
                this.callback = callback;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.packageName, "com.calderex.sdkphonepos.TerminalHelperService"));
                intent.putExtra("garnomex_api_version", "2.16.8");
                context.startForegroundService(intent);
                // Flag 1 is Context.BIND_AUTO_CREATE. startForegroundService needs Android API
                // level 26 or later.
                context.bindService(intent, this.connection, 1);
            }
        }
    }


    public final void send(Message paramMessage)
    {
        // With no service messenger, the message is not sent and the callback gets a
        // PaymentException instead.
        if (this.service != null)
        {
            try
            {
                // replyTo must be set before sending, or the service has nowhere to send its
                // replies.
                paramMessage.replyTo = this.replyMessenger;
                this.service.send(paramMessage);
            }
            catch (RemoteException localRemoteException)
            {

                // A failed send is reported to the callback, not thrown, so the caller gets no
                // error itself.
                callback.onError(localRemoteException);
                return;

            }
        }
        else
            callback.onError(new PaymentException("service is null"));
    }
}
