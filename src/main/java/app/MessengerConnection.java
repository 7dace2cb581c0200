package app;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.TransactionTooLargeException;

import app.connection.ConnectionConfig;
import app.connection.ConnectionListener;
import app.core.TypedHolder;
import app.data.MutableTimedValue;
import app.data.Named;
import app.data.PendingRequest;
import app.dispatch.SwitchTask;
import app.tls.AbstractConverter;
import base.ClientLifecycle;
import util.pair.Pair;
import control.AppController;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import functions.ResultCallback;
import java.util.Collection;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import logging.LogLevelProvider;
import logging.LogRecord2;
import logger.Logger2;
import logging.LoggerProvider;
import messages.MessageFactory;
import messages.Request;
import retry.RetryPolicy;
import support.types.ObjectUtils;
import text.TextUtils2;

@SuppressWarnings({"LineLength", "MagicNumber", "DuplicateBranchesInSwitch", "AbbreviationAsWordInName", "VariableShadowsMethod", "DuplicateExpressions"})
public final class MessengerConnection implements Named, LoggerProvider {

    public volatile Looper looper;

    public int stateFlags;

    public long lastSendTime;

    public long lastReceiveTime;

    public final MessageFactory host;

    public final ConnectionListener listener;

    public final ConnectionConfig config;

    public final AppController bindingTracker;

    public final String namePrefix;

    public final Logger2 logger;

    public final MutableTimedValue tracker;

    public final TypedHolder pendingCache;

    public final TypedHolder replyCache;

    public final RetryPolicy retryPolicy;

    public final Object lock;

    public final LooperThread workerThread;

    public final ClientLifecycle mainHandlerHolder;

    public final ClientLifecycle handlerHolder;

    public final ClientLifecycle messengerHolder;

    // Every message that reaches the connection's handler is read and dispatched as a SwitchTask.
    public final Handler.Callback mainCallback = message -> {
        new SwitchTask(this, message, 14).call();
        return true;
    };

    public MessengerConnection(MessageFactory host, ConnectionListener listener) {
        this.host = host;
        this.listener = listener;
        this.config = host.config;
        bindingTracker = new AppController(this);
        namePrefix = "";
        logger = config.createLogger("msg");
        tracker = new MutableTimedValue();
        pendingCache = new TypedHolder(20);
        replyCache = new TypedHolder(20);
        retryPolicy = new RetryPolicy(2, this);
        this.lock = new Object();
        ObjectUtils.objectsEqual(null, Looper.getMainLooper());
        final LooperThread looperThread = new LooperThread(this);
        looperThread.setDaemon(true);
        looperThread.start();
        workerThread = looperThread;
        ProducerTask task = new ProducerTask(this, 2);
        mainHandlerHolder = new ClientLifecycle(task, null);

        handlerHolder = new ClientLifecycle(new ProducerTask(this, 0), null);
        messengerHolder = new ClientLifecycle(new ProducerTask(this, 1), null);
    }

    public static final String describeLooper(MessengerConnection client) {
        return client.namePrefix + "" + System.identityHashCode((Looper) client.mainHandlerHolder.getValue());
    }

    public final boolean isConnected() {
        boolean result = true;

        if (((Messenger) messengerHolder.getValue()).getBinder().isBinderAlive()) {
            MessageHandler handler = getHandler();
            MessengerConnection client = (MessengerConnection) handler.bridgeRef.get();

            if (client != null) {
                if (handler.errorMessage == null) {
                    LooperThread thread = client.workerThread;

                    if (thread != null && thread.isExpired()) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final Logger2 getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return namePrefix;
    }

    public final MessageHandler getHandler() {
        return (MessageHandler) handlerHolder.getValue();
    }

    public final Pair sendMessage(PersistableState state, Messenger messageReceiver, String label) {
        final ConnectionConfig config = this.config;
        final TypedHolder weakReplyCache = replyCache;
        final Logger2 logger = this.logger;
        Object msgOrException;

        try {
            if (isPending() && !ObjectUtils.objectsEqual(label, "")) {
                msgOrException = new RequestException(state, "", null, false, 12);
            } else {
                VersionBound version = ((Request) state).bound;
                final long lastReceive = ((Number) weakReplyCache.cacheResult(version, null).first).longValue();

                if (lastReceive != 0L) {
                    RequestException tmp = new RequestException(state, "" + version, null, false, 4);
                    if (logger != null && logger.isEnabled(5)) {
                        LogRecord2 cb =
                                logger.createTimedRecord(tmp, "", label, version, System.currentTimeMillis() - lastReceive, weakReplyCache, state);
                        if (cb != null) {
                            logger.sendRecord(logger.nextSequence(), 5, cb);
                        } else if (cb != null) {
                            logger.failRecord(5, cb, logger.nextSequence());
                        }
                    }
                }

                if (messageReceiver != null) {
                    Message message = host.createMessage(state, (Messenger) messengerHolder.getValue());
                    LogLevelProvider levelProvider = state instanceof LogLevelProvider ? (LogLevelProvider) state : null;
                    Integer level;
                    int intValue;
                    if (levelProvider != null && (level = levelProvider.getLevel()) != null) {
                        intValue = level;
                    } else {
                        intValue = 2;
                    }
                    if (logger != null && logger.isEnabled(intValue)) {
                        LogRecord2 callback = (config.verbose ? logger.createRecord("", label, state, message)
                                : logger.createRecord("", label, state));
                        if (callback != null) {
                            logger.sendRecord(logger.nextSequence(), intValue, callback);
                        } else if (callback != null) {
                            logger.failRecord(intValue, callback, logger.nextSequence());
                        }
                    }
                    messageReceiver.send(message);
                    long now = System.currentTimeMillis();
                    DeliveryOptions options = ((Request) state).delivery;
                    boolean isGroupMessage = options != null && options.hasGroup;
                    if (!isGroupMessage) {
                        lastReceiveTime = now;
                    }
                    msgOrException = version;
                } else {
                    msgOrException = new RequestException(state, "", null, false, 12);
                }
            }
        } catch (DeadObjectException e) {
            msgOrException = new RequestException(state, "", e, true);
        } catch (RequestException reason) {
            msgOrException = reason;
        } catch (TransactionTooLargeException e) {
            msgOrException = new RequestException(state, "", e, false);
        } catch (Exception other) {
            msgOrException = new RequestException(state, "", other, false, 8);
        }

        Pair wrapped;

        if (msgOrException instanceof RequestException) {
            logger.logThrowable(6, (Throwable) msgOrException, "", label, state);
            wrapped = new Pair(null, msgOrException);
        } else {
            wrapped = new Pair((VersionBound) msgOrException, null);
        }

        return wrapped;
    }

    public final boolean handleFailure(Exception failureReason, boolean retryable) {
        Throwable failure = failureReason instanceof MessengerException
                ? (MessengerException) failureReason : (failureReason instanceof RequestException
                ? new MessengerException(failureReason.getMessage(), failureReason, ((RequestException) failureReason).retryable)
                : new MessengerException(failureReason.getMessage(), failureReason, retryable));

        if (updateFlags(1) != null) {
            // fail every request that is still waiting for a reply
            AppController controller = this.bindingTracker;
            MessengerConnection owner = (MessengerConnection) controller.owner;
            WeakHashMap requests = (WeakHashMap) controller.requests;
            for (IBinder binder : (Set<IBinder>) requests.keySet()) {
                ConcurrentHashMap map = (ConcurrentHashMap) requests.get(binder);
                if (map != null) {
                    map.size();
                    for (PendingRequest pending : (Collection<PendingRequest>) map.values()) {
                        boolean completed = pending.tryComplete();
                        Pair entry = (Pair) pending.getEntry();
                        if (completed && entry != null) {
                            ResultCallback callback = (ResultCallback) entry.first;
                            Runnable timeout = (Runnable) entry.second;
                            if (timeout != null) {
                                owner.getHandler().removeCallbacks(timeout);
                            }
                            callback.invoke(owner, null, failure);
                        }
                    }
                }
            }
            requests.clear();
            listener.onDisconnected(this, null, failure);
            MessageHandler handler = getHandler();

            if (handler.errorMessage == null) {
                handler.errorMessage = failure.getMessage();
                handler.removeCallbacksAndMessages(null);
            }

            final LooperThread thread = workerThread;
            if (thread != null && thread.failure == null) {
                thread.failure = failure.getMessage();
                thread.getLooper().quitSafely();
            }
            if (this.config.verbose) {
                Looper looper = this.looper;
                if (looper != null) {
                    looper.setMessageLogging(null);
                }
            }
            final Logger2 logger2 = this.logger;

            if (logger2 != null && logger2.isEnabled(4)) {
                LogRecord2 callback = logger2.createTimedRecord(failure, "", failureReason.getMessage(), this);
                if (callback != null) {
                    logger2.sendRecord(logger2.nextSequence(), 4, callback);
                    return true;
                }
                if (callback != null) {
                    logger2.failRecord(4, callback, logger2.nextSequence());
                }
            }
            return true;
        }
        return false;
    }

    public final boolean isPending() {
        final Object lock = this.lock;
        boolean pending = false;
        synchronized (lock) {
            boolean enabled = false;

            if (stateFlags == 0 && isConnected()) {
                enabled = false;
            } else {
                enabled = true;
            }
            pending = enabled;
        }
        return pending;
    }

    @Override
    public final String toString() {
        final MutableTimedValue mutableTimedValue = tracker;

        final String current = (String) mutableTimedValue.getValue();
        Boolean connected = isConnected();

        String description = getHandler().describe(current == null);

        final int flags1 = stateFlags;

        return AbstractConverter.describeWithArgs(this, new Object[]{
            connected,
            current,
            description,
            flags1 == 0 ? null : OpiChHelpers.concatStrings("", TextUtils2.padStart(Integer.toBinaryString(flags1), 3, '0'))
        }, isPending() || mutableTimedValue.isClosed());
    }

    public final Integer updateFlags(final int flag) {
        synchronized (lock) {
            int oldFlag = stateFlags;
            final int newFlag = flag;
            final boolean hasChange = oldFlag == 0 || newFlag == 0 || (oldFlag & newFlag) != newFlag ? true : false;
            stateFlags = (oldFlag |= newFlag);

            return (hasChange ? oldFlag : null);
        }
    }
}
