/*
 * Forwards a job value to TextTransformer.g, adding the job's resolved state as a bundle and the
 * held LogConfig. invoke handles a money amount, while invokeWithRequest picks between a
 * ServiceDescriptor and a Store.
 */
package app.bundle;

import android.os.PersistableBundle;

import app.PersistableState;
import app.ServiceDescriptor;
import app.dispatch.JobRequest;
import app.dispatch.LogConfig;
import app.dispatch.TextTransformer;
import app.receipt.layout.Money2;
import billing.Store;
import functions.Invoker;
import functions.RequestInvoker;
import support.types.BaseTask;

public final class ValueAdapter extends BaseTask implements RequestInvoker, Invoker, jb.s_2 {
    public final TextTransformer handler;
    public final LogConfig keyName;

    public ValueAdapter(TextTransformer handler, LogConfig keyName) {
        this.handler = handler;
        this.keyName = keyName;
    }

    @Override
    public final Integer invoke(Object request, Object target, PersistableState state, Object value, Object extra, Boolean flag) {
        JobRequest job = (JobRequest) target;
        // The value must be a Money2 or null; any other type fails this cast before the handler is
        // called.
        Money2 amount = (Money2) value;
        PersistableBundle bundle = job.getResolved().toBundle();
        return this.handler.g(job, state, amount, this.keyName, bundle, extra, flag);
    }

    @Override
    public Integer invokeWithRequest(Object request, Object target, Object state, Object store, Object descriptor, Object extra, Boolean flag) {
        JobRequest job = (JobRequest) target;
        PersistableState requestState = (PersistableState) state;
        Store storeItem = (Store) store;
        ServiceDescriptor serviceDescriptor = (ServiceDescriptor) descriptor;
        // When both are given, the ServiceDescriptor wins over the Store. When both are null, null
        // is forwarded.
        Object value = serviceDescriptor != null ? serviceDescriptor : storeItem;
        PersistableBundle bundle = job.getResolved().toBundle();
        return this.handler.g(job, requestState, value, this.keyName, bundle, extra, flag);
    }
}
