package payment.driver;

import app.dispatch.JobRequest;
import app.log.AppLogger;
import app.payment.SuccessHandler;

/**
 * Told when a Softpay cancel, refund or recovery request has been obtained. Only a payment keeps a
 * recovery record (RecoveryInfoSaver); for these requests the id is only logged.
 */
public final class CompletionCallback implements SuccessHandler {

    @Override
    public void handleSuccess(JobRequest jobRequest) {
        AppLogger.warn("SoftpayPaymentActivity: request obtained with requestID: " + jobRequest.requestId);
    }
}
