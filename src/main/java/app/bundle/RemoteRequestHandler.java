/*
 * Mapper the router builds to run a reply through the job request's current request task. In every
 * kind, apply reuses jobRequest.currentRequest while it exists and is unfinished; otherwise it
 * builds a new task and stores it there, and then it schedules a runnable on that task through the
 * dispatcher. Kind 0 uses a RemoteSyncTask and a TaskRunnable of kind 5 for a list reply, kind 1 a
 * ReauthTask and a DispatchTask for a (PromptStep, EncryptedPayload) pair, and other kinds a
 * TransactionTask and a TaskRunnable of kind 6 for an OrderKey.
 */
package app.bundle;

import app.receipt.layout.AuthResponse;
import app.options.SettingsHolder;

import app.dispatch.AbstractDispatcher;
import app.dispatch.AbstractRequest2;
import app.dispatch.DispatchTask;
import app.dispatch.EncryptedPayload;
import app.dispatch.JobRequest;
import app.dispatch.PriorityKey;
import app.dispatch.ReadOnlyList;
import app.dispatch.LogConfig;
import app.dispatch.TaskRunnable;
import app.dispatch.TextTransformer;

import app.PersistableState;

import actions.PromptStep;

import app.options.TransactionHandler;
import app.transaction.TransactionTask;

import billing.OrderKey;
import billing.Store;

import java.util.List;

import functions.Mapper;

import support.types.BaseTask;

import base.LifecycleState;
import util.pair.Pair;

public final class RemoteRequestHandler extends BaseTask implements Mapper {
    public final int kind;
    /**
     * Cast to RemoteRequestRouter in kinds 0 and 1 and to TransactionHandler otherwise, so the
     * kind must match the dispatcher's type or apply throws ClassCastException.
     */
    public final AbstractDispatcher dispatcher;
    public final JobRequest request;
    public final PersistableState state;
    public final TextTransformer transformer;

    public RemoteRequestHandler(AbstractDispatcher abstractDispatcher, JobRequest jobRequest, PersistableState persistableState, TextTransformer textTransformer, int i) {
        this.kind = i;
        this.dispatcher = abstractDispatcher;
        this.request = jobRequest;
        this.state = persistableState;
        this.transformer = textTransformer;
    }

    @Override
    public final Object apply(final Object obj, final Object obj2) {
        int i = this.kind;
        if (i == 0) {
            LogConfig requestSpec = (LogConfig) obj;
            List list = (List) obj2;
            AbstractDispatcher router = (RemoteRequestRouter) this.dispatcher;
            JobRequest jobRequest = this.request;
            PersistableState persistableState = this.state;
            TextTransformer textTransformer = this.transformer;
            AbstractRequest2 current = jobRequest.currentRequest;
            if (current == null) {
                current = null;
            }
            // Start a new sync task when there is none or the previous one has finished
            if (current == null || current.isFinished()) {
                RemoteSyncTask previous = (RemoteSyncTask) current;
                // A list that also implements PriorityKey is used as is, a ReadOnlyList is
                // converted with toPriorityKey, and any other list, or null, leaves the key null.
                PriorityKey priorityKey = (Object) list instanceof PriorityKey ? (PriorityKey) (Object) list
                        : list instanceof ReadOnlyList ? ((ReadOnlyList) list).toPriorityKey() : null;
                Class<Store> storeClass = Store.class;
                ValueAdapter callback = new ValueAdapter(textTransformer, requestSpec);
                // Storing the task on the request before scheduling lets a later reply for the
                // same request find it and join it while it is unfinished, instead of starting
                // another.
                current = jobRequest.currentRequest = new RemoteSyncTask(storeClass, 220, false, 90000L, jobRequest, priorityKey, new adapters.FunctionAdapter(callback), 4);
            }
            RemoteSyncTask task = (RemoteSyncTask) current;
            // Scheduled whether the task was just created or reused, so every reply adds its own
            // runnable.
            router.schedule(jobRequest, task, new TaskRunnable(5, jobRequest, task, persistableState, list));
            return LifecycleState.INSTANCE;
        }
        if (i == 1) {
            LogConfig requestSpec = (LogConfig) obj;
            Pair pair = (Pair) obj2;
            PromptStep status = (PromptStep) pair.first;
            EncryptedPayload encryptedPayload = (EncryptedPayload) pair.second;
            RemoteRequestRouter router = (RemoteRequestRouter) this.dispatcher;
            JobRequest jobRequest = this.request;
            PersistableState persistableState = this.state;
            TextTransformer textTransformer = this.transformer;
            AbstractRequest2 current = jobRequest.currentRequest;
            if (current == null) {
                current = null;
            }
            if (current == null || current.isFinished()) {
                AbstractRequest2 previous = (ReauthTask) current;
                // Here previous is either null or already finished; an INVALID_CREDENTIALS status
                // invalidates that old task before the new one replaces it.
                if (status == PromptStep.INVALID_CREDENTIALS && previous != null) {
                    previous.invalidate();
                }
                Class<AuthResponse> responseClass = AuthResponse.class;
                ResultAdapter callback = new ResultAdapter(textTransformer, router, encryptedPayload, requestSpec);
                current = new ReauthTask(responseClass, 210, true, 60000L, jobRequest, callback);
                jobRequest.currentRequest = current;
            }
            // As in kind 0, the DispatchTask is scheduled on the new or reused task alike.
            router.schedule(jobRequest, current, new DispatchTask(jobRequest, status, encryptedPayload, current, persistableState));
            return LifecycleState.INSTANCE;
        }
        LogConfig requestSpec = (LogConfig) obj;
        OrderKey orderKey = (OrderKey) obj2;
        // Other kinds serve order replies: the second argument is an OrderKey and the dispatcher
        // must be a TransactionHandler.
        AbstractDispatcher handler = (TransactionHandler) this.dispatcher;
        JobRequest jobRequest = this.request;
        PersistableState persistableState = this.state;
        TextTransformer textTransformer = this.transformer;
        AbstractRequest2 current = jobRequest.currentRequest;
        if (current == null) {
            current = null;
        }
        if (current == null || current.isFinished()) {
            Class<SettingsHolder> settingsClass = SettingsHolder.class;
            ValueAdapter callback = new ValueAdapter(textTransformer, requestSpec);
            current = jobRequest.currentRequest = new TransactionTask(settingsClass, 200, false, 15000L, jobRequest, callback);
        }
        handler.schedule(jobRequest, current, new TaskRunnable(6, jobRequest, orderKey, current, persistableState));
        return LifecycleState.INSTANCE;
    }
}
