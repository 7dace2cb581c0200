/*
 * Builds a fresh value from one request's TypeDescriptor on every call to c(). Kind 0 gives a
 * Date; any other kind gives eight labelled pairs handed to X. Nothing is cached, so each call
 * reads the request's current fields.
 */
package app.dispatch;

import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.payment.ProcessingStatus;
import java.util.Date;

/**
 * Supplies either the request's timestamp or its diagnostic attribute map, depending on {@code kind}.
 */
public final class RequestAttributesSupplier extends kb.d_2 implements jb.a_2 {
    public final int kind;

    public final TypeDescriptor request;

    public RequestAttributesSupplier(TypeDescriptor request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final Object c() {
        switch (this.kind) {
            case 0:
                // request.serial is read as milliseconds since the epoch, which is what
                // Date(long) expects.
                return new Date(this.request.serial);

            default:
                TypeDescriptor r = this.request;
                ServiceDescriptor service = r.descriptor;
                util.pair.Pair serviceEntry = new util.pair.Pair("request-id", service);

                String idTransaction = r.key;
                util.pair.Pair transactionEntry = new util.pair.Pair("request-id-transaction", idTransaction);

                Integer retries = r.position;
                util.pair.Pair retriesEntry = new util.pair.Pair("request-retries", retries);

                ProtocolVersion type = service.version;
                util.pair.Pair typeEntry = new util.pair.Pair("request-type", type);

                ProcessingStatus state = r.status;
                util.pair.Pair stateEntry = new util.pair.Pair("request-state", state);

                // record may be null, and then the request-failure entry carries null instead of a
                // priorityInfo.
                ActionResult meta = r.record;
                ResultPair priorityInfo = null;
                if (meta != null) {
                    priorityInfo = meta.priorityInfo;
                }

                util.pair.Pair failureEntry = new util.pair.Pair("request-failure", priorityInfo);
                // request-duration takes createdAt as it stands, with no arithmetic.
                Long seq = r.createdAt;
                util.pair.Pair durationEntry = new util.pair.Pair("request-duration", seq);

                // request-total stays null unless the service has an expiry. Otherwise it is
                // serial minus expiry in long arithmetic: serial 5000 and expiry 2000 give 3000,
                // and an expiry greater than serial gives a negative total.
                Long total = null;
                Number timeout = service.expiry;
                if (timeout != null) {
                    long tValue = timeout.longValue();
                    long elapsed = r.serial - tValue;
                    total = elapsed;
                }
                util.pair.Pair totalEntry = new util.pair.Pair("request-total", total);

                // The array order fixes the order of the entries passed to X: service,
                // transaction, retries, type, state, failure, duration, total.
                util.pair.Pair[] attrEntries = new util.pair.Pair[]{serviceEntry, transactionEntry, retriesEntry, typeEntry, stateEntry, failureEntry, durationEntry, totalEntry};
                return cb.v.X(attrEntries);

        }
    }
}
