/*
 * Mapper whose apply does one of three things chosen by kind, each returning
 * LifecycleState.INSTANCE. Kind 0 hands the reply store and spec, with the held request, state and
 * the request's resolved bundle, to the transformer's g method; the router builds this kind for
 * ADMIN_STORE replies. Kind 1 queues a PingReplyTask built from the held pinger, ping and string
 * plus both apply arguments. Any other kind reads the first argument as an abort outcome, logs it
 * and then reports to the config's dispatcher.
 */
package app.bundle;

import app.payment.ResultException;

import app.connection.Config;
import app.connection.Ping;
import app.connection.PingReplyTask;
import app.connection.Pinger;

import app.dispatch.JobRequest;
import app.dispatch.ActionResult;
import app.dispatch.LogConfig;
import app.dispatch.TextTransformer;

import app.log2.DelegatingLogger;

import app.PersistableState;

import billing.Store;

import functions.Mapper;

import logging.LogRecord2;
import logger.Logger2;

import executor.Executor2;

import app.data.SimpleName;

import support.types.BaseTask;
import support.types.ObjectUtils;

import base.LifecycleState;

/**
 * Mapper picked by kind. The three fields change meaning with it: kind 0 holds a TextTransformer,
 * JobRequest and PersistableState. Kind 1 holds a Pinger, Ping and String. Other kinds hold a
 * Config, JobRequest and ActionResult.
 */
public final class AbortResponseHandler extends BaseTask implements Mapper {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public AbortResponseHandler(int i, Object obj, Object obj2, Object obj3) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object apply(final Object obj, final Object obj2) {
        int i = this.kind;
        if (i == 0) {
            LogConfig requestSpec = (LogConfig) obj;
            Store store = (Store) obj2;
            ((TextTransformer) this.first).g((JobRequest) this.second, (PersistableState) this.third, store, requestSpec, ((JobRequest) this.second).getResolved().toBundle(), null, Boolean.FALSE);
            return LifecycleState.INSTANCE;
        }
        if (i == 1) {
            ResultException resultException = (ResultException) obj2;
            Pinger pinger = (Pinger) this.first;
            SimpleName lock = pinger.lock;
            Ping ping = (Ping) this.second;
            String str = (String) this.third;
            // The pinger's lock is held around the call and is also given to Executor2.execute as
            // its first argument, and the result exception is passed into the task.
            synchronized (lock) {
                Executor2.execute(lock, null, new PingReplyTask(pinger, ping, str, obj, resultException, 1));
            }
            return LifecycleState.INSTANCE;
        }
        ResultException resultException = (ResultException) obj2;
        JobRequest jobRequest = (JobRequest) this.second;
        Config config = (Config) this.first;
        DelegatingLogger delegatingLogger = config.logger;
        ActionResult requestRecord = (ActionResult) this.third;
        String str = requestRecord.message;
        // Only Boolean.TRUE counts as acknowledged and Boolean.FALSE as a plain refusal logged at
        // level 5; any other value, null included, takes the last branch, which logs the
        // ResultException at level 6.
        boolean acknowledged = ObjectUtils.areEqual(obj, Boolean.TRUE);
        // Set when the abort was acknowledged, so the record is passed on
        int accepted = 0;
        if (acknowledged) {
            if (delegatingLogger != null) {
                Logger2 logger2 = delegatingLogger.delegate;
                if (logger2.isLoggable(4)) {
                    LogRecord2 logRecord = logger2.format("Abort acknowledged: %s -> (%d, %s)", jobRequest, requestRecord.getSubCode(), str);
                    if (logRecord != null) {
                        delegatingLogger.endSpan(logger2.getTag(), 4, logRecord);
                    } else if (logRecord != null) {
                        delegatingLogger.logObject(4, logRecord, logger2.getTag());
                    }
                }
            }
            accepted = 1;
        } else if (ObjectUtils.areEqual(obj, Boolean.FALSE)) {
            delegatingLogger.logAt(5, "Cannot abort: %s -> (%d, %s)", jobRequest, requestRecord.getSubCode(), str);
        } else {
            delegatingLogger.logThrowable(6, resultException, "Cannot abort: %s -> (%d, %s)", jobRequest, requestRecord.getSubCode(), str);
        }
        // Reached after all three outcomes, passing the ActionResult when acknowledged and null
        // otherwise.
        config.dispatcher.executeWithLock(jobRequest, accepted == 0 ? null : requestRecord);
        return LifecycleState.INSTANCE;
    }
}
