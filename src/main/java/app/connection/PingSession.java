/*
 * Extends bundle support and error conversion with two hooks: one builds a request object from
 * bundles and an action result, and the other builds the payload bundle that
 * PingRequestBuilder.build adds under PAYLOAD.
 */
package app.connection;

import android.os.PersistableBundle;

import app.ProtocolVersion;
import app.VersionNumber;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.payment.ErrorHandler;

public interface PingSession extends PingSupport, ErrorConverter {
    Object createRequest(ProtocolVersion msg, ErrorHandler conn, PersistableBundle bundle, ActionResult respond, PersistableBundle reply, VersionNumber gm);

    PersistableBundle buildExtras(ProtocolVersion msg, RequestValidator conn, Object session, VersionNumber gm);
}
