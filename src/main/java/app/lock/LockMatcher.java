/*
 * Matches a Lock on entity type and entity ID alone, ignoring owner, requester and lock type;
 * findLock uses it as a stream filter to take the first such lock.
 */
package app.lock;

import java.util.function.Predicate;

import app.settings3.EntityType;

public final class LockMatcher
            implements Predicate<Lock> {
        public final EntityType entityType;
        public final long entityId;

    public LockMatcher(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    @Override
    public boolean test(Lock lock) {
        return lock.entityType == entityType
                && lock.entityId == entityId;
    }
}
