/*
 * Continues two callback chains, selected by kind. Kind 0 gets the outcome of opening a
 * ClientConnection; when the negotiated protocol is at least level3, it sends a ping carrying the
 * strings in extra and lets a CompositeTask report to the next OffloadResultHandler. Older
 * protocols and failures go to that handler directly. Any other kind builds a FixedTimedValue that
 * pairs the ReplyCallback in next with a tag, timed by the second value.
 */
package app.connection;

import app.ProtocolVersion;
import app.VersionNumber;
import app.data.FixedTimedValue;
import app.data.TimedValue;
import app.dispatch.CompositeTask;
import app.dispatch.ActionResult;
import app.helper.CashboxUtils;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.keys.ShortLimits;
import app.log2.OffloadResultHandler;
import app.payment.Location;
import functions.Mapper;
import base.LifecycleState;
import base.Result2;
import support.types.BaseTask;

import java.util.List;

public final class ResultCallback extends BaseTask implements Mapper {

    public final int kind;
    public final BaseTask next;
    /**
     * For kind 0, a List of strings to ping; for other kinds, a fixed tag String or null.
     */
    public final Object extra;

    public ResultCallback(BaseTask next, Object extra, int kind) {
        this.kind = kind;
        this.next = next;
        this.extra = extra;
    }

    @Override
    public Object apply(Object first, Object second) {
        switch (kind) {
            case 0: {
                ClientConnection conn = (ClientConnection) first;
                Exception error = (Exception) second;
                OffloadResultHandler next = (OffloadResultHandler) this.next;
                // An error short-circuits: the handler gets false with that error.
                if (error != null) {
                    next.apply(false, error);
                } else {
                    VersionNumber level = CashboxUtils.level3;

                    // A null connection fails this test and lands in the else branch, where it
                    // becomes a "no connection" error.
                    if (conn != null && conn.capabilities.negotiatedVersion.compareVersion(level) >= 0) {
                        if (conn != null) {
                            ProtocolVersion request = ShortLimits.PING;
                            PingRequestBuilder session = conn.createSession(request);
                            List<String> extra = (List<String>) this.extra;
                            // The list is copied into a new array, which becomes the session
                            // payload.
                            String[] pings = extra.toArray(new String[0]);
                            Object[] fields = pings;
                            session.payload = fields;
                            HashedKey key = ProfileRegistry.ObjectKeyB;
                            // next is reached only through the CompositeTask held by the
                            // ActionRunnable, so this path does not call the handler itself.
                            CompositeTask task = new CompositeTask(3, next);
                            conn.sendMessage(session, null, new ActionRunnable(key, task, false, session));
                        }
                    } else {
                        if (conn != null) {
                            // The connection uses a protocol older than level3, so no ping is sent
                            // and the handler gets null for both arguments.
                            next.apply(null, null);
                        } else {
                            ActionResult record = new ActionResult(null, null, 480, Integer.valueOf(97), 0, Location.LOCAL, "no connection", null, 3407);
                            Throwable error2 = record.createJob(null);
                            next.apply(false, error2);
                        }
                    }
                }
            }
            return LifecycleState.INSTANCE;
            default: {
                TimedValue first2 = (TimedValue) first;
                TimedValue second2 = (TimedValue) second;

                String tag = (String) extra;
                // Without a fixed tag, the tag is the third element of first's Result2 value, or
                // null when that value is null.
                if (tag == null) {
                    Result2 value = (Result2) first2.getValue();
                    tag = value != null ? (String) value.third : null;
                }

                BaseTask task2 = next;
                // next must be a ReplyCallback for this kind, or the cast fails.
                ReplyCallback callback3 = (ReplyCallback) task2;
                Result2 newResult = new Result2(callback3, null, tag);
                // The returned value takes its time from second, not from first.
                long time = second2.getTime();
                FixedTimedValue resultWithTime = new FixedTimedValue(time, newResult);
                return resultWithTime;
            }
        }
    }
}
