package app.transaction;

import app.dispatch.AbstractRequest2;
import app.dispatch.JobRequest;

/**
 * Task that the transaction handler's replies run through; all of its behaviour comes from
 * AbstractRequest2.
 */
public final class TransactionTask extends AbstractRequest2 {
    public TransactionTask(Class cls, int i, boolean z, long j, JobRequest jobRequest, jb.s_2 listener) {
        super(cls, i, z, j, jobRequest, listener);
    }
}
