package app.handlers;

import java.util.List;

import app.bundle.RemoteSyncTask;
import app.dispatch.JobRequest;

/**
 * The action of a remote sync request: it runs with the request, the synced entries and the task
 * that synced them.
 */
public interface ActionDescriptor {

    void execute(JobRequest request, List entries, RemoteSyncTask task);
}
