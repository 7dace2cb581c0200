/*
 * Serves two unrelated actions through one constructor whose Object fields are cast according to
 * kind. Kind 0 takes a ReentrantLock and reads the request's processing state. It then either
 * caches a non-terminal request with a new status, or has the dispatcher complete a terminal one
 * when flag is set. It returns the cache entry or null. Any other kind logs at level 4, appends
 * reply state for a client connection and returns Unit.
 */
package app.dispatch;

import app.MessengerConnection;
import app.connection.ClientConnection;
import app.connection.ClientConnector;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ProcessingStatus;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Kind 0 updates a request's state while holding the given lock; any other kind logs and starts a
 * reconnect of a client connection.
 */
public final class LockedAction extends kb.d_2 implements jb.a_2 {
    public final int kind;
    /**
     * A ReentrantLock for kind 0; otherwise the MessengerConnection that supplies the logger.
     */
    public final Object lockOrOwner;
    /**
     * A JobRequest for kind 0; otherwise a ClientConnector.
     */
    public final Object request;
    /**
     * An AbstractDispatcher for kind 0; otherwise the ClientConnection.
     */
    public final Object owner;
    public final boolean flag;
    /**
     * An ActionResult for kind 0; otherwise a jb.p_2 passed on as the after-action.
     */
    public final Object extra;

    public LockedAction(Object lockObj, Object request, Object owner, boolean flag, Object extra, int kind) {
        this.kind = kind;
        this.lockOrOwner = lockObj;
        this.request = request;
        this.owner = owner;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final Object c() {
        switch (this.kind) {
            case 0: {
                ReentrantLock lock = (ReentrantLock) this.lockOrOwner;
                long time = System.currentTimeMillis();
                boolean locked = false;
                try {
                    // Waits one second, then falls back to an unbounded lock() on timeout or
                    // interrupt, so the block below always runs locked.
                    locked = lock.tryLock(1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {
                }
                if (!locked) {
                    lock.lock();
                }
                CacheEntry wrapped;
                try {
                    JobRequest activeRequest = (JobRequest) this.request;
                    ProcessingStatus status = activeRequest.state;
                    boolean terminal = status.isTerminal();
                    wrapped = null;
                    if (!terminal) {
                        AbstractDispatcher dispatcher = (AbstractDispatcher) this.owner;
                        // A CREATED request is cached as NOT_PROCESSED; any other non-terminal
                        // state is cached as FAILED.
                        ProcessingStatus processingStatus = status == ProcessingStatus.CREATED
                                ? ProcessingStatus.NOT_PROCESSED
                                : ProcessingStatus.FAILED;
                        wrapped = dispatcher.putRequestInCache(activeRequest, processingStatus, null, null);
                    } else if (flag) {
                        AbstractDispatcher dispatcher = (AbstractDispatcher) this.owner;
                        ActionResult result = (ActionResult) this.extra;
                        dispatcher.completeAll(activeRequest, result);
                    }
                } finally {
                    lock.unlock();
                    time = System.currentTimeMillis();
                }
                return wrapped;
            }
            default: {
                Logger2 logger = ((MessengerConnection) this.lockOrOwner).logger;
                ClientConnection client = (ClientConnection) this.owner;
                if (logger != null && logger.isEnabled(4)) {
                    LogRecord2 lr = logger.createRecord("Reconnecting: %s", client);
                    if (lr != null) {
                        logger.write(logger.getTag(), 4, lr);
                    } else if (lr != null) {
                        logger.writeObject(4, lr, logger.getTag());
                    }
                }
                ClientConnector connector = (ClientConnector) this.request;
                boolean flag = this.flag;
                jb.p_2 afterAction = (jb.p_2) this.extra;
                // Passes true and this task's flag as the two trailing booleans.
                ClientConnector.appendReplyState(client, connector, afterAction, true, flag);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
