package app.lock;

import app.settings3.EntityType;

// record of a client's 'sticky' lock request, kept until the lock is granted to that requester
public final class StickyEntry
{

    public final EntityType entityType;
    public final long entityId;
    public final String requester;
    public final String description;   // free text to identify the entry's scope; not used for matching.

    /**
     * The id comes before the requester here. The description is not compared, so two entries that
     * differ only in description count as duplicates.
     */
    public StickyEntry(
            final long entityId   ,
            final String requester   ,
            final String description   ,
            final EntityType entityType
    ) {
        this.requester = requester;
        this.entityType = entityType;
        this.entityId = entityId;

        this.description = description;
    }

}
