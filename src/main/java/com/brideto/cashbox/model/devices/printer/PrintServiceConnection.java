/*
 * Sends a rendered bitmap to the bound print service as soon as the binding is established.
 * Replies are requested on a handler stored in the owning task.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import app.pos.proxy.PrinterHandler;
import logging.ExceptionLogger;

/** ServiceConnection, die das Bitmap an den Druckdienst sendet. */
public final class PrintServiceConnection implements ServiceConnection {
    /** Bitmap-Referenz für den Druckauftrag. */
    public final Bitmap bitmap;

    public final PrintBitmapTask task;

    public PrintServiceConnection(PrintBitmapTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        final Messenger messenger = new Messenger(service);

        Message msg = Message.obtain(null, 1, 0, 0);
        // The reply handler is created only once per task and then reused, so later connections of
        // the same task reply to the same handler.
        if (task.replyHandler == null) {
            task.replyHandler = new PrinterHandler(1, this);
        }
        msg.replyTo = new Messenger(task.replyHandler);
        Bundle data = new Bundle();
        // The bitmap travels as a Parcelable under the key "bitmap", with a fixed "grey" value of
        // 60. A failed send is only logged, and nothing is retried.
        data.putParcelable("bitmap", bitmap);
        data.putInt("grey", 60);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (Exception ex) {
            ExceptionLogger.logWithTag(ex, new StringBuilder("PrinterDriverNativeA920.doInBackground: messenger.send failed with "), " ", "Speedy");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {

    }
}
