package app.dispatch;

import java.util.concurrent.TimeUnit;

import app.data.MutableTimedValue;

/**
 * The quarantine of the remote connection after refused logins. Each enforced failure is chained
 * into quarantineCell; the quarantine lasts count/2 minutes, clamped to 1..30, from the last one.
 */
public final class QuarantineState {
    public static final QuarantineState INSTANCE = new QuarantineState();
    public static final MutableTimedValue quarantineCell = new MutableTimedValue();

    private QuarantineState() {
    }

    /**
     * Records a failure that puts the connection into quarantine, chained onto the earlier ones.
     */
    public static void logEnforcement(ActionResult detail, Capabilities state) {
        ChainNode previous = (ChainNode) quarantineCell.getValue();
        MutableTimedValue.touch(quarantineCell, new ChainNode(detail, state, previous));
    }

    /**
     * The time in milliseconds at which the quarantine ends, or null when there is none.
     */
    public static Long getQuarantinedUntil() {
        long lastFailure;
        int count;
        synchronized (quarantineCell.lock) {
            if (quarantineCell.time == null) {
                return null;
            }
            lastFailure = quarantineCell.time;
            count = quarantineCell.count;
        }
        int minutes = Math.max(1, Math.min(30, count / 2));
        long until = lastFailure + TimeUnit.MINUTES.toMillis(minutes);
        return until > System.currentTimeMillis() ? until : null;
    }
}
