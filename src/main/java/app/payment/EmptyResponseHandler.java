/*
 * A ResponseHandler whose handleResponse does nothing, so every response given to it is ignored.
 */
package app.payment;

import app.dispatch.JobRequest;
import app.dispatch.RequestOptions;

public final class EmptyResponseHandler implements ResponseHandler {
    @Override // app.payment.ResponseHandler
    public void handleResponse(JobRequest jobRequest, RequestOptions requestOptions) {
    }
}
