/*
 * Snapshot of the constructing thread's id and name, plus a flag telling whether that id equals
 * the main-thread id MainDispatcher holds lazily. Equality uses id, name and debug, while the hash
 * uses only the id, which stays consistent with equals. toString gives "id=name" and, for debug or
 * main-thread keys, passes it through appendMarker with "!".
 */
package app.dispatch;

import text.util.StringUtils;
import base.LazyValue;
import support.types.ObjectUtils;

public final class ThreadKey {

    public final boolean debug;
    public final long threadId;
    public final String threadName;
    public final boolean isMainThread;

    public ThreadKey(boolean debug) {
        super();
        this.debug = debug;
        // Captured at construction, so the key describes the thread that built it, not whichever
        // thread uses it later.
        Thread thread = Thread.currentThread();
        this.threadId = thread.getId();
        this.threadName = thread.getName();
        MainDispatcher dispatcher = MainDispatcher.INSTANCE;
        // The lazy value is read as a Number and compared as a long with the current thread id.
        long fromTag = ((Number) ((LazyValue) MainDispatcher.lazyTag).getValue()).longValue();
        this.isMainThread = this.threadId == fromTag;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ThreadKey)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        ThreadKey that = (ThreadKey) other;
        return this.threadId == that.threadId && ObjectUtils.equal(this.threadName, that.threadName) && this.debug == that.debug;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.threadId);
    }

    @Override
    public final String toString() {
        StringBuilder msg = new StringBuilder();
        String text = msg.append(this.threadId).append("=").append(this.threadName).toString();

        // Only a non-debug key for a thread other than the main one is returned without the
        // marker.
        if (!this.debug && !this.isMainThread) {
            return text;
        }
        return StringUtils.appendMarker(text, "!");
    }
}
