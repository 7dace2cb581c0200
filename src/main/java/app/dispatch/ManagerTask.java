/*
 * Task that either finishes or caches a job for a dispatcher, chosen by the constructor used.
 * Phase 0 passes the job and its error to AbstractDispatcher.finishRequest. Phase 1 caches a
 * non-terminal job under a final state, or completes everything with the error for a terminal job
 * when retry is set.
 */
package app.dispatch;

import app.payment.ProcessingStatus;
import base.LifecycleState;
import functions.Callable;
import support.types.BaseTask;

public final class ManagerTask extends BaseTask implements Callable {
    public final int phase;
    public final ActionResult error;
    public final JobRequest request;
    public final boolean retry;
    public final AbstractDispatcher manager;

    public ManagerTask(AbstractDispatcher dispatcher, JobRequest job, ActionResult error, boolean retry) {
        this.phase = 0;
        this.manager = dispatcher;
        this.request = job;
        this.error = error;
        this.retry = retry;
    }

    public ManagerTask(JobRequest job, AbstractDispatcher dispatcher, boolean retry, ActionResult error) {
        this.phase = 1;
        this.request = job;
        this.manager = dispatcher;
        this.retry = retry;
        this.error = error;
    }

    @Override
    public Object call() {
        switch (this.phase) {
            case 0:
                // retry is passed both as is and negated, together with the constant 50.
                AbstractDispatcher.finishRequest(this.manager, this.request, null, this.error, !this.retry, null, this.retry, 50);
                return LifecycleState.DONE;
            default:
                ProcessingStatus state = this.request.state;
                boolean terminal = state.isTerminal();
                CacheEntry entry = null;
                if (!terminal) {
                    // A job still in CREATED is cached as NOT_PROCESSED, and any other
                    // non-terminal job as FAILED.
                    entry = this.manager.putRequestInCache(this.request, state == ProcessingStatus.CREATED ? ProcessingStatus.NOT_PROCESSED : ProcessingStatus.FAILED, null, null);
                } else if (this.retry) {
                    this.manager.completeAll(this.request, this.error);
                }
                // The cache entry is null when the job was already terminal.
                return entry;
        }
    }
}
