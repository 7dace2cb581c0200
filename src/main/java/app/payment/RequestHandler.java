/*
 * Joins success, response and result callbacks into one handler. Its default methods pass dispatch
 * and notifyListeners on to the handler that CashboxUtils.findResolver finds in the client config
 * for this one, and do nothing when it finds none.
 */
package app.payment;

import app.dispatch.AbstractDispatcher;
import app.dispatch.JobRequest;
import app.dispatch.ActionResult;
import app.helper.CashboxUtils;

public interface RequestHandler extends SuccessHandler, ResponseHandler, ClientCallback {
    @Override // app.payment.SuccessHandler
    void handleSuccess(JobRequest jobRequest);

    void handleResult(ActionResult requestRecord, JobRequest jobRequest, boolean z);

    default void handleDefault(AbstractDispatcher abstractDispatcher, Long l, JobRequest jobRequest, Object obj) {
        // The config is reached through the dispatcher's client here, not through the job request
        // as in notifyListeners.
        RequestHandler requestHandler = (RequestHandler) CashboxUtils.findResolver(abstractDispatcher.client.config, this, true);
        if (requestHandler != null) {
            requestHandler.dispatch(abstractDispatcher, l, jobRequest, obj);
        }
    }

    default void notifyListeners(JobRequest jobRequest, String str) {
        RequestHandler requestHandler = (RequestHandler) CashboxUtils.findResolver(jobRequest.getManager().client.config, this, true);
        if (requestHandler != null) {
            requestHandler.notifyListeners(jobRequest, str);
        }
    }

    /**
     * By default dispatch goes through handleDefault to the resolver's dispatch.
     */
    default void dispatch(AbstractDispatcher abstractDispatcher, Long l, JobRequest jobRequest, Object obj) {
        handleDefault(abstractDispatcher, l, jobRequest, obj);
    }
}
