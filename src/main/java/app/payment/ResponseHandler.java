/*
 * Callback given a job request together with its RequestOptions.
 */
package app.payment;

import app.dispatch.JobRequest;
import app.dispatch.RequestOptions;

public interface ResponseHandler extends ClientCallback {
    void handleResponse(JobRequest jobRequest, RequestOptions requestOptions);
}
