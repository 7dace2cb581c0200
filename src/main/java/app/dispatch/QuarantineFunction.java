/*
 * Given a numeric value, the current chain head and an attempt count, computes a wait of half the
 * attempts clamped to 1..30 minutes. When the value is below that wait, returns a new ChainNode
 * linked in front of the old head. The new node carries an ActionResult that describes the
 * quarantine and the last failure, plus capabilities taken from the chain or from the primary
 * client.
 */
package app.dispatch;

import app.connection.ClientConnector;
import app.payment.ResultException;
import app.payment.Location;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;
import java.util.concurrent.TimeUnit;

/**
 * Builds the next quarantine chain entry while the first value is below the quarantine period in minutes;
 * otherwise returns null.
 */
public final class QuarantineFunction extends kb.d_2 implements jb.q_2 {
    public final int kind;

    /**
     * The state argument is not stored; kind is kept and later used as the code for the expected
     * error key.
     */
    public QuarantineFunction(int kind, QuarantineState state) {
        this.kind = kind;
    }

    @Override
    public final Object b(Object expiry, Object result, Object attempts) {
        long expiresAt = ((Number) expiry).longValue();
        ChainNode chainNode = (ChainNode) result;
        int attempt = ((Number) attempts).intValue();
        QuarantineState state = QuarantineState.INSTANCE;
        TimeUnit unit = TimeUnit.MINUTES;
        int periods = attempt / 2;
        if (periods < 1) {
            periods = 1;
        }
        // Converting minutes to minutes leaves the count unchanged, so attempt 9 gives 4 and
        // attempt 100 gives 30, and the comparison below uses this plain minute count.
        long waitMinutes = unit.convert(periods > 30 ? 30 : periods, unit);
        Capabilities policy = null;
        if (expiresAt < waitMinutes) {
            ActionResult last = chainNode != null ? chainNode.result : null;
            Object cause = AppStartup.findOriginalCause(last);
            ActionResult originalCause = cause instanceof ActionResult ? (ActionResult) cause : null;
            // Attempt 9 yields "quarantined for 4m (9)", followed by " - last failure: " and the
            // original cause's message when one exists.
            String quarantineMsg = "quarantined for " + waitMinutes + "m (" + attempt + ")";
            if (originalCause != null) {
                String detail = originalCause.message;
                if (detail != null) {
                    quarantineMsg += " - last failure: " + detail;
                }
            }
            RequestKey easyBase = ErrorUtils.fromCode(250);
            int code = this.kind;
            Integer num0 = code;
            Location mode = Location.LOCAL;
            // The expected key is tried first from kind with LOCAL, then from the negated original
            // cause, then from kind again.
            RequestKey expected = ErrorUtils.create(num0, mode);
            if (expected == null) {
                expected = originalCause != null
                        ? AppUtils.toNegatedTypeRef(originalCause)
                        : null;
                if (expected == null) {
                    expected = ErrorUtils.create(code, mode);
                }
            }
            Location srcOrigin;
            // The origin defaults to LOCAL when there is no last result or the last result has no
            // origin.
            if (last == null || (srcOrigin = last.origin) == null) {
                srcOrigin = mode;
            }
            // The request id falls back to 200 and is raised to at least 200.
            int requestId = last != null
                    ? last.requestId
                    : 200;
            if (requestId < 200) {
                requestId = 200;
            }
            ResultException details = originalCause != null ? originalCause.createJob(null) : null;
            ActionResult displayErr = new ActionResult(null, null, easyBase, expected, requestId, srcOrigin, null, quarantineMsg, details, null, 6415);
            Capabilities node;
            // Capabilities come from the chain when it holds a value; otherwise from the primary
            // client only when that client has a session; otherwise they stay null.
            if (chainNode != null && (node = chainNode.findValue()) != null) {
                policy = node;
            } else {
                PaymentClient context = ByteList.primary;
                if (context != null && context.getSession() != null) {
                    Object companion = ClientConnector.lock;
                    policy = ByteList.currentCapabilities();
                }
            }
            return new ChainNode(displayErr, policy, chainNode);
        }
        return null;
    }
}
