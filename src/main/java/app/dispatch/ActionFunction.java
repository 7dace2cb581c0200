/*
 * Eleven constants share this class, one instance per kind, and e() switches on kind, so a caller
 * selects behaviour by choosing a constant. Kind 0 (CONVERT_PASS) and kind 10 have no case of
 * their own: like any unknown kind, they fall through to the map-entry formatting in default. f()
 * does not read kind and depends only on the count and the accumulated value.
 */
package app.dispatch;

import app.common.Supplier;
import app.options.RequestOptions;
import app.payment.Location;
import app.retry.RetryContext;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shared function bodies selected by {@code kind}: detaching a request, wrapping arrays, changing the
 * execution location, reading suppliers and formatting map entries, plus a quarantine expiry computation.
 */
public final class ActionFunction extends kb.d_2 implements jb.r_2, jb.l {
    public static final ActionFunction CONVERT_PASS = new ActionFunction(0);
    public static final ActionFunction CONVERT_BYTES = new ActionFunction(1);
    public static final ActionFunction CONVERT_INTS = new ActionFunction(2);
    public static final ActionFunction CONVERT_CHARS = new ActionFunction(3);
    public static final ActionFunction CONVERT_DEFAULT = new ActionFunction(4);
    public static final ActionFunction MARK_LOCAL = new ActionFunction(5);
    public static final ActionFunction MARK_REMOTE = new ActionFunction(6);
    public static final ActionFunction MARK_CLEAR = new ActionFunction(7);
    public static final ActionFunction FORMAT_ENTRY = new ActionFunction(8);
    public static final ActionFunction CLASSIFY = new ActionFunction(9);
    public static final ActionFunction ENTRY_FORMAT = new ActionFunction(10);
    /**
     * Selects the branch taken in e(); f() ignores it.
     */
    public final int kind;

    public ActionFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object e(Object input) {
        int i = this.kind;
        switch (i) {
            case 1: {
                JobRequest request = (JobRequest) input;
                request.detach(request);
                return kotlin.Unit.INSTANCE;
            }
            case 2:
                // Input that is not a byte array yields null instead of a ClassCastException;
                // cases 3 and 4 behave the same way for their array types.
                byte[] bytes = (input instanceof byte[]) ? (byte[]) input : null;
                // Byte arrays are wrapped with first argument 0; int arrays below are wrapped in
                // the same type with 2.
                return bytes != null ? new cb.j_2(0, bytes) : null;
            case 3:
                int[] ints = (input instanceof int[]) ? (int[]) input : null;
                return ints != null ? new cb.j_2(2, ints) : null;
            case 4:
                char[] chars = (input instanceof char[]) ? (char[]) input : null;
                return chars != null ? cb.i_2.f0(chars) : null;
            case 5: {
                RequestOptions base = (RequestOptions) input;
                Location requested = base.executionMode;
                Location local = Location.LOCAL;
                // Cases 5 and 7 both target LOCAL and case 6 targets REMOTE. Each passes the
                // current mode and a SwitchTask of kind 11 built for the target location to
                // checkLocked.
                base.checkLocked(0, local, requested, new SwitchTask(base, local, 11));
                return kotlin.Unit.INSTANCE;
            }
            case 6: {
                RequestOptions base = (RequestOptions) input;
                Location requested = base.executionMode;
                Location remote = Location.REMOTE;
                base.checkLocked(0, remote, requested, new SwitchTask(base, remote, 11));
                return kotlin.Unit.INSTANCE;
            }
            case 7: {
                RequestOptions base = (RequestOptions) input;
                Location requested = base.executionMode;
                Location local = Location.LOCAL;
                base.checkLocked(0, local, requested, new SwitchTask(base, local, 11));
                return kotlin.Unit.INSTANCE;
            }
            case 8: {
                Supplier supplier = (Supplier) input;
                return supplier.get();
            }
            case 9: {
                return ((Supplier) input).get();
            }
            default: {
                // Expects a Map.Entry whose value is a Pair of a Number and an optional note. For
                // example, key "a" with Pair(3, "x") gives "a:3=x", and with Pair(3, null) gives
                // "a:3".
                Map.Entry entry = (Map.Entry) input;
                util.pair.Pair pair = (util.pair.Pair) entry.getValue();
                long total = ((Number) pair.first).longValue();
                Object note = pair.second;
                // The prefix is always built but is appended only for a non-null note.
                String prefix = "=" + note;
                String suffix = note != null ? prefix : "";
                return entry.getKey() + ":" + total + suffix;
            }
        }
    }

    @Override
    public Object f(RetryContext item, Long accum, Long other, Object node, Integer count) {
        // Only accum and count affect the result; node is still cast, so it must be a ChainNode or
        // null.
        long expiry = accum.longValue();
        ChainNode cn = (ChainNode) node;
        int idx = count.intValue();
        QuarantineState state = QuarantineState.INSTANCE;
        TimeUnit tu = TimeUnit.MILLISECONDS;
        // Half the count, clamped to 1..30 minutes, is converted to milliseconds and added to
        // accum. Count 7 gives 3 minutes, so accum 1000 becomes 181000. Counts below 4, including
        // negative ones, give 1 minute; counts of 60 or more give 30.
        int attempts = idx / 2;
        if (attempts < 1) attempts = 1;
        if (attempts > 30) attempts = 30;
        return tu.convert(attempts, TimeUnit.MINUTES) + expiry;
    }
}
