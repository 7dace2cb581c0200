/*
 * Request task that RemoteRequestHandler kind 0 creates and stores on the job request; beyond
 * handing its arguments to the base class it only adds sync.
 */
package app.bundle;

import app.dispatch.AbstractRequest2;
import app.dispatch.JobRequest;
import app.dispatch.PriorityKey;


public final class RemoteSyncTask extends AbstractRequest2 {
    public RemoteSyncTask(Class cls, int i, boolean z, long j, JobRequest jobRequest, PriorityKey priorityKey, jb.t_2 listener, int i2) {
        super(cls, i, z, j, jobRequest, priorityKey, listener, i2);
    }

    /** Takes a store reply into the task (see attachResponse). */
    public final void sync(app.PersistableState reply) {
        attachResponse(reply);
    }
}
