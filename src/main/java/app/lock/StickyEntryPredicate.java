/*
 * Tests a StickyEntry for the same requester string, entity type and entity ID. requestLock2 uses
 * it to skip duplicates, and removeFromStickyList uses it to pick the entries to drop.
 */
package app.lock;

import java.util.function.Predicate;

import app.settings3.EntityType;

// for matching for requester, entity type, and entity ID
public final  class StickyEntryPredicate
        implements Predicate<StickyEntry> {
    public final EntityType entityType;
    public final long entityId;
    public final String requester;
    public final int matchMode;

    public StickyEntryPredicate(String requester, EntityType entityType, long entityId, int matchMode) {
        this.matchMode = matchMode;
        this.requester = requester;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    @Override
    public boolean test(StickyEntry entry) {
        // Both branches apply the same test, so mode 0 from removal and mode 1 from adding select
        // the same entries; the entry's description never takes part.
        switch (matchMode) {
            case 0:
                return entry.requester.equals(requester)
                        && entry.entityType == entityType
                        && entry.entityId == entityId;
            default:
                return entry.requester.equals(requester)
                        && entry.entityType == entityType
                        && entry.entityId == entityId;
        }
    }
}
