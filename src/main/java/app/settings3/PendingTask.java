/*
 * Gives changeable items a thread-safe state, a revision number and a stamp, plus one process-wide
 * queue of items waiting to be processed. Each state update replaces the whole Snapshot and adds
 * the item to PENDING_TASKS once; runAllPending later drains the queue and calls each task's
 * execute. All queue access goes through PENDING_LOCK because the list itself is not synchronized.
 */
package app.settings3;

import app.async.SystemClock2;
import app.files2.Utility;
import app.lock.Lock;
import app.lock.LockManager;
import app.receipt.Receipt;
import com.pepperm.cashbox.demo.R;
import app.helper.DbUtility;

import java.util.Optional;

public abstract class PendingTask extends SelectableItem implements ProgressListener {

    /**
     * The add paths here check contains first, so a task appears at most once through them; 50 is
     * only the initial capacity.
     */
    public static final java.util.ArrayList<PendingTask> PENDING_TASKS = new java.util.ArrayList<>(50);
    public static final Object PENDING_LOCK = new Object();

    public final java.util.concurrent.atomic.AtomicReference<Snapshot> state;

    public PendingTask() {
        // A fresh task starts with revision 0 and a stamp built from time 0.
        this.state = new java.util.concurrent.atomic.AtomicReference<>(new Snapshot(0, new time.DateTime(0L /* old date */)));
    }

    public PendingTask(Snapshot initialState) {
        this.state = new java.util.concurrent.atomic.AtomicReference<>(initialState);
    }

    public static void runAllPending() {
        java.util.ArrayList<PendingTask> tasksToRun;
        synchronized (PENDING_LOCK) {
            if (PENDING_TASKS.isEmpty()) return;

            // Copies and clears under the lock, then executes outside it, so execute can
            // re-enqueue or cancel without blocking and tasks added meanwhile wait for the next
            // run.
            tasksToRun = new java.util.ArrayList<>(PENDING_TASKS);
            PENDING_TASKS.clear();
        }
        for (PendingTask task : tasksToRun) {
            task.execute();
        }
    }

    /** Runs the queued tasks now, e.g. after a print form changed printed quantities. */
    public static void flushPending() {
        runAllPending();
    }

    public abstract void execute();

    @Override
    public void onProgress(int snapshot) {
        // Replaces only the revision, keeps the stamp, and queues the task.
        updateState(snapshot, getStamp());
    }

    @Override
    public void cancel() {
        synchronized (PENDING_LOCK) {
            PENDING_TASKS.remove(this);
        }
    }

    public final int getRevision() {
        return state.get().revision;
    }

    public final time.DateTime getStamp() {
        return state.get().stamp;
    }

    /** The time of the last change (the stamp), as the protocol list shows it. */
    public final time.DateTime getChangedAt() {
        return getStamp();
    }

    public final String describeState() {

        Snapshot snap = state.get();

        // Two lines: the last-changed label with the stamp, plus a trailing asterisk when revision
        // is non-zero, then the id label with getId().
        return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_lastChanged)+" "+
                snap.stamp.C(time.Clock.f()).j(Utility.dotDateTimeSeconds)+
                (snap.revision == 0 ? "" : " *") +
                "\n" +
                DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_id)+" "+getId();
    }

    // the entity screens show the state under these names
    public final String getInfoText() {
        return describeState();
    }

    public final String getEntityInfo() {
        return describeState();
    }

    public final String getEntityInfoText() {
        return describeState();
    }

    public String getReceiptNote() {
        // Only valid on Receipt subclasses, since any other type fails the cast; returns the lock
        // description when the receipt's lock has type 2, else an empty string.
        Optional<Lock> lock = LockManager.findLock(EntityType.RECEIPT, ((Receipt) this).receiptId);
        if (lock.isPresent() && lock.get().lockType == 2) {
            return lock.get().description;
        }
        return "";
    }

    // The revision is the row's IsChangedLocally flag and the stamp its ChangedDateTimeUTC.
    public final boolean isChanged() {
        return state.get().revision != 0;
    }

    public final void setChangedFlag(int flag) {
        updateState(flag, getStamp());
    }

    public final void saveChanged(int flag, time.DateTime changedDateTime) {
        updateState(flag, changedDateTime);
    }

    public final boolean isFailed() {
        int displayRevision = state.get().revision;
        return displayRevision == -1 || displayRevision == -3;
    }

    public final boolean isQueued() {
        synchronized ( PendingTask.PENDING_LOCK ){
            return PendingTask.PENDING_TASKS.contains(this);
        }
    }

    // --- State management ---

    public void sendRequest() {
        EntityType kind = this.getKind();
        LockManager.revokeLock( this.getId(), "req_ui", this.getLabel(), kind );
    }

    /**
     * The state is set before the task is queued, so another thread may see the new snapshot while
     * the task is not yet in PENDING_TASKS.
     */
    public final void updateState(int revision, time.DateTime progressStamp) {
        Snapshot updated = new Snapshot( revision, progressStamp );
        this.state.set( updated );

        synchronized (PENDING_LOCK) {
            if (!PENDING_TASKS.contains(this)) {
                PENDING_TASKS.add(this);
            }
        }
    }

    /**
     * Retries until compareAndSet succeeds, which checks identity rather than Snapshot.equals.
     * Revision -2 stays -2 and any other becomes -1 (e.g. 0 becomes -1), with the stamp set to the
     * current time; the task is queued only after the swap succeeds.
     */
    public void toggleState() {
        while (true) {
            Snapshot existing = state.get();
            int nowDoing = existing.revision != -2 ? -1 : -2;
            Snapshot proposal = new Snapshot(nowDoing, SystemClock2.getCurrentTime());
            // changes "state" if "existing" wasn't changed
            if (!state.compareAndSet(existing, proposal)) {
                continue;
            }
            enqueue();
            break;
        }
    }

    public final void enqueue() {
        synchronized (PENDING_LOCK) {
            if (!PENDING_TASKS.contains(this)) {
                PENDING_TASKS.add(this);
            }
        }
    }
}
