/*
 * Forwards a job result to TextTransformer.g, together with the job's resolved state as a bundle
 * and the held LogConfig. Before forwarding, it logs a level-5 warning through the router's logger
 * when the value is an AuthResponse and the held EncryptedPayload has a tag.
 */
package app.bundle;

import android.os.PersistableBundle;

import app.PersistableState;
import app.dispatch.EncryptedPayload;
import app.dispatch.JobRequest;
import app.dispatch.LogConfig;
import app.dispatch.TextTransformer;
import app.receipt.layout.AuthResponse;
import functions.Invoker;
import support.types.BaseTask;
import support.types.ObjectUtils;

public final class ResultAdapter extends BaseTask implements Invoker, jb.s_2 {
    public final TextTransformer handler;
    public final EncryptedPayload keyInfo;
    public final LogConfig keyName;
    public final RemoteRequestRouter sink;

    public ResultAdapter(TextTransformer handler, RemoteRequestRouter sink, EncryptedPayload keyInfo, LogConfig keyName) {
        this.handler = handler;
        this.sink = sink;
        this.keyInfo = keyInfo;
        this.keyName = keyName;
    }

    @Override
    public final Integer invoke(Object request, Object target, PersistableState state, Object value, Object extra, Boolean flag) {
        JobRequest job = (JobRequest) target;
        // The cast runs before the instanceof check, so a value of any other type fails here; the
        // check below only filters out null.
        AuthResponse item = (AuthResponse) value;
        if (item instanceof AuthResponse) {
            EncryptedPayload keyInfo = this.keyInfo;
            // Any non-null tag triggers the warning. keyInfo must be non-null whenever the value
            // is an AuthResponse.
            if (!ObjectUtils.isEqual(null, keyInfo.tag)) {
                this.sink.logger.logAt(5, "Different key name: %s != %s", item, keyInfo.tag);
            }
        }
        // The job's resolved state is converted to a bundle on every call and passed on with the
        // value.
        PersistableBundle bundle = job.getResolved().toBundle();
        return this.handler.g(job, state, item, this.keyName, bundle, extra, flag);
    }
}
