/*
 * Models a dispatch request whose key comes from its owner's service descriptor, optionally
 * decorated, and whose timing is kept in createdAt, sentAt, retryAt and timeoutMs. Expiry is
 * measured from sentAt once it is set, otherwise from createdAt. attachResponse stores a keyed
 * response only when its key passes the comparison with this request's key, and restarts the clock
 * on the first response or for ranged keys. When caching is on, the owner's manager is held as
 * cache, and detachCache releases it together with any result through the onDiscard hook.
 */
package app.dispatch;

public abstract class AbstractRequest2 extends BaseRequest {

    public final int code;
    public final boolean useCache;
    public final long timeoutMs;
    public final kb.d_2 task;

    public JobRequest owner;
    public Object result;
    public AbstractDispatcher cache; // nullable
    public final keys.Key key;
    public final long createdAt;
    public Long sentAt;
    public Long retryAt;
    public responses.KeyedResponse response; // nullable
    public boolean canceled;

    public AbstractRequest2(Class clazz, int updateMask, boolean useCache, long timeoutMs,
                            JobRequest owner, jb.s_2 task) {
        // defaults of 32 sets only bit 0x20, so decorations becomes null and the key is the
        // owner's plain key, while useCache keeps the value passed in because bit 4 is clear.
        this(clazz, updateMask, useCache, timeoutMs, owner, null, new adapters.FunctionAdapter(task), 32);
    }

    // bits set in defaults mark arguments left at their default values
    public AbstractRequest2(Class clazz, int updateMask, boolean useCache, long timeoutMs,
                            JobRequest owner, PriorityKey decorations, jb.t_2 task,
                            int defaults) {
        // Bit 4 overrides the argument, so the cache field below stays null and detachCache
        // returns at once.
        if ((defaults & 4) != 0) {
            useCache = false;
        }
        if ((defaults & 0x20) != 0) {
            decorations = null;
        }

        code = updateMask;
        this.useCache = useCache;
        this.timeoutMs = timeoutMs;
        this.task = (kb.d_2) task;
        {
            this.owner = owner;
            // owner must be non-null, because the owner's key is read even when caching is off.
            cache = useCache
                ? owner.getManager() : null;
            // createdAt is the expiry baseline until a response sets sentAt.
            createdAt = System.currentTimeMillis();

            // the owner's key is the key name of its service descriptor
            keys.Key ownerKey = new keys.Key(owner.requestInfo.key, null, null);
            key = (decorations != null)
                ? ownerKey.decorate(decorations) : ownerKey;
        }
    }

    /**
     * Example: createdAt 1000, timeoutMs 500, sentAt null. At now 1500 the test is 0 and the
     * request is not expired, and at 1600 it is 100 and expired. The comparison is strict, so the
     * deadline instant itself still counts as live.
     */
    public static boolean isExpired(AbstractRequest2 $) {
        long now = System.currentTimeMillis();
        long offset = $.timeoutMs;
        Long msg = $.sentAt;
        long test = now - ((msg != null)
            ? msg : $.createdAt) - offset;
        return test > 0d;
    }

    @Override
    public final boolean isExpired() {
        // Locking on this lets canceled and the timing fields be read as one consistent snapshot,
        // and a canceled request is expired whatever its timing.
        synchronized (this) {
            return canceled
                || isExpired(this);
        }
    }

    @Override
    public final String toString() {
        Integer f1 = (Integer) code;
        Long f2 = (Long) timeoutMs;
        Long f3 = sentAt;
        // f4 is the absolute deadline: the same base as isExpired plus timeoutMs.
        Long f4 = ((f3 != null)
            ? f3 : createdAt)
            + timeoutMs;
        Long f5 = retryAt;
        return strings.ToStrings.formatSigned((this),
            new Object[]{null, key, f1, f2, f4, f5}, false);
    }

    @Override
    public final keys.KeyRange getRange() {
        return getRequestInfo().range;
    }

    /**
     * Hook that does nothing by default; detachCache calls it only when both a cache and a result
     * were held.
     */
    public void onDiscard(AbstractDispatcher cacheManager, Object result) { }

    @Override
    public final keys.Key getRequestInfo() {
        return key;
    }

    @Override
    public final Long getTimeout() {
        // Always null here; timeoutMs is applied through isExpired instead.
        return null;
    }

    public final void notifyResponse(JobRequest request, Throwable result) {
        if (!(request instanceof JobRequest)) request = null;
        if (request == null) return;

        // An expired request gets a null flag; otherwise the flag comes from the session tracker
        // value checked by kb.c_2.a against TRUE.
        Boolean canAccess = (request.isExpired())
            ? null
            : Boolean.valueOf(kb.c_2.a(request.getManager().client.getSession().tracker.getValue(), Boolean.TRUE));
        Long f1 = sentAt;
        // The event is stamped with the same base time that expiry uses.
        long f2 = (f1 != null) ? f1 : createdAt;
        request.respQueue.record(new ScheduledEvent(code, f2,
            "resp", canAccess, false, false, result));
    }

    public final void attachResponse(app.PersistableState response) {
        responses.KeyedResponse keyed = (responses.KeyedResponse) response;
        keys.Key e = keyed.getKey();
        if (kb.c_2.a(e, key)) {
            // A ranged key restarts the expiry clock on every response, an unranged one only on
            // the first; either way a pending retryAt is cleared.
            if ((sentAt == null)
                || key.range != null)
            {
                sentAt = System.currentTimeMillis();
                retryAt = null;
            }
            this.response = keyed;
            return;
        }

        // On a key mismatch the response is not stored; the error is recorded through ErrorUtils
        // and then thrown.
        String msg = keyed.getKey() + " != " + key;
        IllegalArgumentException error = new IllegalArgumentException(msg.toString(), null);
        ErrorUtils.recordFault(error, AppFaults.reporter);
        throw error;
    }

    public final void detachCache() {
        if (!useCache) return;

        AbstractDispatcher cache = this.cache;
        Object result = this.result;
        // Both fields are cleared before the hook runs, so a repeated call finds nothing and does
        // not discard the same result twice.
        this.cache = null;
        this.result = null;
        if ((cache != null)
            && (result != null))
        {
            onDiscard(cache, result);
        }
    }

}
