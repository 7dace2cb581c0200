package app.channel;

import actions.PromptStep;
import app.dispatch.AbstractRequest2;
import app.dispatch.EncryptedPayload;
import app.dispatch.JobRequest;
import app.payment.ErrorHandler;

/**
 * A request's handler that takes what the payment app sends back on the request's channel: the
 * step it prompts for, the encrypted payload that goes with it and the exchange to answer on.
 */
public interface ChannelHandler extends ErrorHandler {
    void handle(JobRequest request, PromptStep step, EncryptedPayload payload, AbstractRequest2 responder);
}
