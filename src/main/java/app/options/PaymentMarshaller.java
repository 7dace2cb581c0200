package app.options;

import android.os.PersistableBundle;

import app.ProtocolVersion;
import app.VersionNumber;
import app.connection.PingSession;
import app.dispatch.ActionResult;
import app.dispatch.PaymentClient;
import app.dispatch.RequestValidator;
import app.payment.ErrorHandler;
import logger.Logger2;

/**
 * Stand-in for the marshaller of the payment app's transaction protocol (purchase, payment,
 * refund, recovery, list, detail, query, cancellation and batch). The bundle format of those
 * requests and replies is not part of this build, so every request or reply it is asked to
 * convert fails with a "!marshall" / "!unmarshall" record (code 310, sub-code 100), the same way
 * BundleMarshaller refuses a request it does not know. Logger and client are the real ones.
 */
public final class PaymentMarshaller implements PingSession {
    public final PaymentClient client;
    public final Logger2 logger;

    public PaymentMarshaller(PaymentClient client, Logger2 logger) {
        this.client = client;
        this.logger = logger;
    }

    @Override
    public Object createRequest(ProtocolVersion version, ErrorHandler handler, PersistableBundle bundle, ActionResult result, PersistableBundle extras, VersionNumber versionNumber) {
        new ActionResult(null, null, 310, Integer.valueOf(100), 0, null, "!unmarshall: " + version + " (PaymentMarshaller)", null, 3535).throwJob();
        throw null;
    }

    @Override
    public PersistableBundle buildExtras(ProtocolVersion version, RequestValidator validator, Object value, VersionNumber versionNumber) {
        new ActionResult(null, null, 310, Integer.valueOf(100), 0, null, "!marshall: " + version + " (PaymentMarshaller)", null, 3535).throwJob();
        throw null;
    }

    @Override
    public final Logger2 getLogger() {
        return this.logger;
    }

    @Override
    public final PaymentClient getTracker() {
        return this.client;
    }
}
