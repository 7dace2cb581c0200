/*
 * Handler on the connection's main looper that tracks its own failure: the first rejected send
 * records an error, drops all queued work and marks the handler expired, and every rejection is
 * logged and reported to the connection. The connection is held weakly, so logging falls back to
 * placeholders once it is collected.
 */
package app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.k0_2;

import base.LazyMode;
import base.LazyValue;
import text.util.StringUtils;
import app.data.Expirable;
import app.data.Named;
import app.database.DBManager;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import app.ui.helpers.AppUtils;
import logger.Logger2;
import app.report2.CashRegisterReportUtils;
import logging.ExceptionLogger;

import java.lang.ref.WeakReference;

public final class MessageHandler extends Handler implements Named, Expirable {

    public final Logger2 logger;
    public final Object nameHolder;
    public final WeakReference bridgeRef;

    /**
     * Set by the first failed send; non-null means expired and is appended by describe.
     */
    public volatile String errorMessage;

    public MessageHandler(MessengerConnection bridge, Logger2 logger) {
        super((Looper) bridge.mainHandlerHolder.getValue(), bridge.mainCallback);
        this.logger = logger;
        // getName reads this back by casting to LazyValue, so the created holder must be one.
        nameHolder = AppUtils.createLazyByMode(LazyMode.NONE, new k0_2(16, this));
        bridgeRef = new WeakReference(bridge);
    }

    public final String describe(boolean logError) {
        // Expired handlers get "!" put before the name; the error text is added only when logError
        // is true and an error is stored.
        String name = isExpired() ? OpiChHelpers.concatStrings("!", getName()) : getName();
        if (logError && errorMessage != null) return ExceptionLogger.joinParts(name, " (", errorMessage, ")");
        return name;
    }

    @Override
    public final boolean isExpired() {
        return errorMessage != null;
    }

    @Override
    public final String getName() {
        return (String) ((LazyValue)nameHolder).getValue();
    }

    @Override
    public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        ProtocolVersion mode = CashRegisterReportUtils.toBytePair(msg.what);
        // Handler.sendMessageAtTime returns false when the looper has quit, which is what leads
        // into the failure handling.
        if (!super.sendMessageAtTime(msg, uptimeMillis)) {
            MessengerConnection bridge = (MessengerConnection) bridgeRef.get();
            String errorMessage = this.errorMessage;
            // Prefers the worker thread, then the looper description, and "?" once the connection
            // is gone.
            Object bridgeText = bridge != null && bridge.workerThread != null ? bridge.workerThread : ( bridge != null ? MessengerConnection.describeLooper(bridge) : "?" );
            String bridgeName = bridge != null ? bridge.toString() : null;
            if (bridgeName == null) bridgeName = "no bridge";
            if (errorMessage == null) {
                Throwable error = new IllegalStateException("__29e8999b19ed5c6f053d4ec57524241e71a9869e8a3e14e9d38e7d8c45587451__: " + bridgeText + " - " + bridgeName);
                Object[] args = new Object[] { mode, DBManager.fromMessage(msg), bridgeText, StringUtils.join(bridgeName, ": ", error.getMessage()) };
                logger.logThrowable(6, error, "__90b96776da296362c341a5168fb574db4a7577e1ccb4ef810a200444ad993718f4e2295937514b0df279026791a61ea7__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s", args);
                // Rechecked before storing so a message already set by another failing send is not
                // replaced; removeCallbacksAndMessages(null) clears every pending callback and
                // message.
                if (this.errorMessage == null) {
                    this.errorMessage = error.getMessage();
                    removeCallbacksAndMessages(null);
                }
            } else
                logger.log(5, "__90b96776da296362c341a5168fb574db4a7577e1ccb4ef810a200444ad993718f4e2295937514b0df279026791a61ea7__%s__563119c54c4a0db34cf800bf9804b698__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s", new Object[] { mode, DBManager.fromMessage(msg), bridgeText, StringUtils.join(bridgeName, ": ", errorMessage) });
            // Later failures log at level 5 with the stored message instead of a new exception;
            // both paths then notify a live connection with flag 4.
            if (bridge != null) bridge.updateFlags(4);
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return describe(false);
    }
}
