/*
 * Routes request callbacks through up to three given handlers. Success and result callbacks go to
 * the own handler when one was given and otherwise to the handler that CashboxUtils.findResolver
 * finds in the client config; when neither exists the callback is dropped. Responses always go
 * straight to responseHandler.
 */
package app.payment;

import app.dispatch.JobRequest;
import app.dispatch.RequestOptions;
import app.dispatch.ActionResult;
import text.util.StringUtils;
import app.helper.CashboxUtils;
import base.LifecycleState;

public final class ChainedRequestHandler implements RequestHandler {
    public final SuccessHandler successHandler;
    public final RequestHandler nextHandler;
    public final ResponseHandler responseHandler;

    public ChainedRequestHandler(SuccessHandler successHandler, RequestHandler requestHandler, ResponseHandler responseHandler) {
        this.successHandler = successHandler;
        this.nextHandler = requestHandler;
        this.responseHandler = responseHandler;
    }

    @Override // app.payment.SuccessHandler
    public void handleSuccess(JobRequest jobRequest) {
        // Set to LifecycleState.INSTANCE once the own handler has run; null means the fallback
        // lookup must run.
        LifecycleState c;
        SuccessHandler successHandler = this.successHandler;
        if (successHandler != null) {
            successHandler.handleSuccess(jobRequest);
            c = LifecycleState.INSTANCE;
        } else {
            c = null;
        }
        // without an own handler the call goes on to the configured one
        if (c == null) {
            // The resolver is looked up per call from the request's manager config, and a null
            // result means nobody is told.
            RequestHandler requestHandler = (RequestHandler) CashboxUtils.findResolver(jobRequest.getManager().client.config, this, true);
            if (requestHandler != null) {
                requestHandler.handleSuccess(jobRequest);
            }
        }
    }

    @Override // app.payment.RequestHandler
    public void handleResult(ActionResult requestRecord, JobRequest jobRequest, boolean z) {
        LifecycleState c;
        RequestHandler requestHandler = this.nextHandler;
        if (requestHandler != null) {
            requestHandler.handleResult(requestRecord, jobRequest, z);
            c = LifecycleState.INSTANCE;
        } else {
            c = null;
        }
        if (c == null) {
            RequestHandler requestHandler2 = (RequestHandler) CashboxUtils.findResolver(jobRequest.getManager().client.config, this, true);
            if (requestHandler2 != null) {
                requestHandler2.handleResult(requestRecord, jobRequest, z);
            }
        }
    }

    @Override // app.payment.ResponseHandler
    public void handleResponse(JobRequest jobRequest, RequestOptions requestOptions) {
        // No fallback here, so responseHandler must be non-null when this is called.
        this.responseHandler.handleResponse(jobRequest, requestOptions);
    }

    public String toString() {
        // Prints the identity hash inside RequestHandler[...], so equal-looking chains still print
        // differently.
        return StringUtils.wrap(System.identityHashCode(this), "RequestHandler[", "]");
    }
}
