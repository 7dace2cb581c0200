/*
 * Callable whose result depends on kind: 0 builds a MessageHandler, 1 wraps the connection's
 * handler in a Messenger, and any other value blocks until the connection's looper is set and
 * returns it.
 */
package app;

import android.os.Messenger;

import functions.Callable;
import logging.LogRecord2;
import logger.Logger2;
import support.types.BaseTask;

public final class ProducerTask extends BaseTask implements Callable {
    public final MessengerConnection owner;
    public final int kind;

    public ProducerTask(MessengerConnection owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                MessengerConnection owner = this.owner;
                return new MessageHandler(owner, owner.logger);
            }
            case 1:
                // Calls getHandler on each call, so every kind 1 call yields a new Messenger.
                return new Messenger( owner.getHandler());
            default:
                // Times the wait so a slow looper startup can be reported.
                long time = System.currentTimeMillis();
                // waits until the looper thread has published its looper
                while(owner.looper == null) {}
                time = System.currentTimeMillis() - time;
                // Only waits over 50 ms are logged, and only when the logger exists and accepts
                // level 3.
                if(time > 50) {
                    MessengerConnection bridge = owner;
                    Logger2 logger = bridge.logger;
                    if(logger != null && logger.isLoggable(3)) {
                        LogRecord2 record = logger.newRecord("__fcaf34a60c1e5c6994335b590a5e3468__%d__25820ec8023785470ff87b125fecc281aa79cad25a8abd550bdae47ece4a273e__%s", new Object[]{time, bridge});
                        if(record != null) {
                            logger.emit(logger.getSource(), 3, record);
                        }
                        else if(record != null) {
                            logger.emitWithSource(3, record, logger.getSource());
                        }
                    }
                }
                return owner.looper;
        }
    }
}
