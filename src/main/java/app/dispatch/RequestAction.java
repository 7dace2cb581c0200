/*
 * Applies one of five follow-up steps to a JobRequest, chosen by mode. Mode 1 tries an abort: a
 * request that is not done, has a result, is still in the cache and is not terminal there gets
 * marked ABORTED. It is then logged, and a mode-2 follow-up with the result is posted. Any other
 * outcome posts a mode-2 follow-up without a result. The other modes call
 * AbstractDispatcher.handleRequestResult with their own flags and codes, and any mode outside 0 to
 * 3 behaves as mode 4.
 */
package app.dispatch;

import base.LifecycleState;
import functions.Callable;
import java.util.Map;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ProcessingStatus;
import support.types.BaseTask;

public final class RequestAction extends BaseTask implements Callable {

    /**
     * Picks the step in call(); any value other than 0 to 3 runs handleMode4.
     */
    public final int mode;
    public final ActionResult result;
    public final JobRequest request;
    public final AbstractDispatcher dispatcher;

    public RequestAction(AbstractDispatcher dispatcher, JobRequest request, ActionResult result, int mode) {
        this.mode = mode;
        this.dispatcher = dispatcher;
        this.request = request;
        this.result = result;
    }

    /** A task without a result. */
    public RequestAction(AbstractDispatcher dispatcher, JobRequest request, int mode) {
        this(dispatcher, request, (ActionResult) null, mode);
    }

    /**
     * Same as the first constructor with request and dispatcher swapped in the argument list.
     */
    public RequestAction(JobRequest request, AbstractDispatcher dispatcher, ActionResult result, int mode) {
        this.mode = mode;
        this.request = request;
        this.dispatcher = dispatcher;
        this.result = result;
    }

    /**
     * Mode 1 returns TRUE when the abort went through, otherwise FALSE. Either way it posts a
     * mode-2 follow-up with code 320.
     */
    private Object handleMode1() {
        JobRequest request = this.request;
        boolean done = true;
        ProcessingStatus status;
        // done is true when the state is terminal or is COMPLETED; any other state leaves done
        // false, so an abort may be tried.
        if ((request == null || (status = request.state) == null || !status.isTerminal())
                && (request != null ? request.state : null) != ProcessingStatus.COMPLETED) {
            done = false;
        }
        String str = request.requestId;
        AbstractDispatcher dispatcher = this.dispatcher;
        // Both maps are keyed by requestId: entries holds a status per request, data marks
        // requests the cache still holds.
        GlyphMatrix cache = dispatcher.cache.matrix;
        Map data = (Map) cache.data;
        Map entries = (Map) cache.entries;
        ActionResult res = this.result;
        if (res != null && !done) {
            JobRequest2 entry = (JobRequest2) entries.get(str);
            ProcessingStatus entryStatus;
            // The abort proceeds only when the cached entry is missing or not terminal and the
            // data map still has the key.
            if ((entry == null || (entryStatus = entry.status) == null || !entryStatus.isTerminal())
                    && data.containsKey(str)) {
                // The cache is marked ABORTED before the log and the follow-up, so the posted task
                // sees the new status.
                dispatcher.putRequestInCache(request, ProcessingStatus.ABORTED, null, null);

                DelegatingLogger logger = dispatcher.logger;
                if (logger != null) {
                    Logger2 log = logger.delegate;
                    if (log.isEnabled(4)) {
                        Object object = res.getSubCode();
                        Object object2 = res.message;
                        Object object3 = request;
                        Object[] arr = new Object[]{object3, object, object2};

                        LogRecord2 span = log.createRecord("Abort successful: %s -> (%d, %s)", arr);
                        if (span != null) {
                            String tag = log.getTag();
                            logger.endSpan(tag, 4, span);
                        } else {
                            if (span != null) {
                                String tag = log.getTag();
                                logger.logObject(4, span, tag);
                            }
                        }
                    }
                }
                // Posts mode 2 carrying this result, so handleRequest in that step works with the
                // abort's result.
                dispatcher.postToHandler(request, 320, false, new RequestAction(request, dispatcher, res, 2));
                return Boolean.TRUE;
            }
        }
        // Logs the failed abort at level 5 only when there is a result to describe.
        if (res != null) {
            DelegatingLogger logger2 = dispatcher.logger;
            Object[] arr2 = new Object[]{request, res.getSubCode(), res.message};
            logger2.delegate.log(5, "Abort unsuccessful: %s -> (%d, %s)", arr2);
        }
        // The unsuccessful path posts a follow-up in mode 2, without a result.
        dispatcher.postToHandler(request, 320, false, new RequestAction(dispatcher, request, 2));
        return Boolean.FALSE;
    }

    private void handleMode0() {
        AbstractDispatcher dispatcher = this.dispatcher;
        JobRequest request = this.request;
        // Mode 0 passes whether the request's state is terminal, with code 50, so state must be
        // non-null.
        AbstractDispatcher.handleRequestResult(dispatcher, request, null, result, false, null,
                request.state.isTerminal(), 50);
    }

    /**
     * Mode 2 computes `canReport(true)` once and hands the same value to both calls.
     * `handleRequestResult` runs only when `handleRequest` returns true.
     */
    private void handleMode2() {
        JobRequest request = this.request;
        boolean canRetryFlag = request.canReport(true);
        AbstractDispatcher dispatcher = this.dispatcher;
        ActionResult result = this.result;
        boolean rejected = dispatcher.handleRequest(result, request, canRetryFlag);
        if (!rejected) {
            return;
        }
        AbstractDispatcher.handleRequestResult(dispatcher, request, null, result, canRetryFlag, null, false, 0x72);
    }

    /**
     * Mode 3 passes the inverse of `canReport(false)` and uses code 0x70.
     */
    private void handleMode3() {
        AbstractDispatcher dispatcher = this.dispatcher;
        JobRequest request = this.request;
        AbstractDispatcher.handleRequestResult(dispatcher, request, null, result, !request.canReport(false), null,
                false, 0x70);
    }

    @Override
    public final Object call() {
        int mode = this.mode;
        // Only mode 1 returns a Boolean; every other mode returns LifecycleState.DONE.
        switch (mode) {
            case 0:
                handleMode0();
                return LifecycleState.DONE;
            case 1:
                return handleMode1();
            case 2:
                handleMode2();
                return LifecycleState.DONE;
            case 3:
                handleMode3();
                return LifecycleState.DONE;
            default:
                handleMode4();
                return LifecycleState.DONE;
        }
    }

    private void handleMode4() {
        AbstractDispatcher dispatcher = this.dispatcher;
        JobRequest request = this.request;
        // Mode 4 always passes true with code 0x72, the same code as mode 2 but without calling
        // handleRequest.
        AbstractDispatcher.handleRequestResult(dispatcher, request, null, result, true, null, false, 0x72);
    }
}
