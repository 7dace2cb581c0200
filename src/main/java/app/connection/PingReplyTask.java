/*
 * Processes the outcome of one ping request. payload is compared with pingId, callback holds an
 * error or null, and ping is the ping the request belonged to. When the connection is busy, the
 * reply is ignored and the Pinger restarts. For a still-valid ping with a matching id, an error
 * under a strict owner raises a notification, and any other outcome schedules the next ping. mode
 * picks a switch branch; both branches run the same steps.
 */
package app.connection;

import app.MessengerConnection;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ResultException;
import base.LifecycleState;
import support.functions.Action;
import support.types.BaseTask;
import support.types.ObjectUtils;

public final class PingReplyTask extends BaseTask implements Action {
    public final ResultException callback;
    public final int mode;
    public final Object payload;
    public final Pinger connection;
    public final Ping ping;
    public final String pingId;

    public PingReplyTask(Pinger connection, Ping ping, String pingId, Object payload, ResultException callback, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.ping = ping;
        this.pingId = pingId;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final Object run() {
        switch (mode) {
            default:
                Pinger pinger = this.connection;
                MessengerConnection host = pinger.host;
                ClientConnection conn = pinger.connection;

                // Busyness is checked before validity, so a reply that arrives while other
                // requests are pending restarts the Pinger even for a stale ping.
                boolean busy = conn.hasPendingRequests();
                ResultException error = this.callback;
                Object id = this.payload;
                Ping current = this.ping;

                if (busy) {
                    Logger2 logger = host.logger;
                    if (logger != null && logger.isLoggable(3)) {
                        String message = "Ignoring ping reply, connection is busy: %s -> %s";
                        Object subject = id;
                        // With no payload, the error becomes the log subject instead.
                        if (subject == null) {
                            subject = error;
                        }
                        LogRecord2 lr = logger.createRecord(message, subject, current);
                        if (lr != null) {
                            logger.endSpan(logger.getTag(), 3, lr);
                        } else if (lr != null) {
                            logger.logObject(3, lr, logger.getTag());
                        }
                    }

                    // The restart happens whether or not the busy message was logged.
                    pinger.restart();
                } else {
                    if (Ping.isValid(current)) {
                        String expected = this.pingId;

                        // A mismatched reply is logged at level 5 and dropped without restarting
                        // or rescheduling, so the Pinger stays as it was.
                        if (!ObjectUtils.areEqual(expected, id)) {
                            host.logger.logFormatted(5, "Ignoring ping response with different id: %s != %s -> %s", expected, id, current);
                        } else {
                            // An error leads to a notification only for a strict owner; for any
                            // other owner an error reply is handled like a success and pinging
                            // continues.
                            if (error != null && conn.owner.isStrict()) {
                                int priority = 80;
                                boolean show = false;

                                conn.sendNotification("connection invalid: " + expected + " - " + error, 490, priority, show);
                            } else {
                                // The next ping's sequence is one higher. For example, a reply to
                                // sequence 3 passes 4 to schedule, together with 20000L.
                                int i = current.sequence + 1;

                                pinger.schedule(i, 20000L);
                            }
                        }
                    }
                }
                break;
            // Same steps as the default branch; keep both branches in step when editing.
            case 0:
                pinger = this.connection;
                host = pinger.host;
                conn = pinger.connection;

                busy = conn.hasPendingRequests();
                error = this.callback;
                id = this.payload;
                current = this.ping;

                if (busy) {
                    Logger2 logger = host.logger;
                    if (logger != null && logger.isLoggable(3)) {
                        String message = "Ignoring ping reply, connection is busy: %s -> %s";
                        Object subject = id;
                        if (subject == null) {
                            subject = error;
                        }
                        LogRecord2 lr = logger.createRecord(message, subject, current);
                        if (lr != null) {
                            logger.endSpan(logger.getTag(), 3, lr);
                        } else if (lr != null) {
                            logger.logObject(3, lr, logger.getTag());
                        }
                    }

                    pinger.restart();
                } else {
                    if (Ping.isValid(current)) {
                        String expected = this.pingId;

                        if (!ObjectUtils.areEqual(expected, id)) {
                            host.logger.logFormatted(5, "Ignoring ping response with different id: %s != %s -> %s", expected, id, current);
                        } else {
                            if (error != null && conn.owner.isStrict()) {
                                int priority = 80;
                                boolean show = false;

                                conn.sendNotification("connection invalid: " + expected + " - " + error, 490, priority, show);
                            } else {
                                int i = current.sequence + 1;

                                pinger.schedule(i, 20000L);
                            }
                        }
                    }
                }
        }

        // DONE is returned on every path, including ignored replies.
        return LifecycleState.DONE;
    }
}
