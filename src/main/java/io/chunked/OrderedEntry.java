/*
 * Holds a range together with a sequence number and an owner, and orders entries only by the start
 * of their range. Entries with the same start compare as equal, whatever their sequence.
 */
package io.chunked;

import util.ChunkOwner;
import util.LongRange;

public final class OrderedEntry implements Comparable
{
    /**
     * The constructor always clears the flag, so the static block sets it afterwards. The sentinel
     * has no owner, and its range runs from 0 to 0xffff.
     */
    public static final OrderedEntry SENTINEL = new OrderedEntry(0L, null, new LongRange(0L, 0xffff));

    static {
        SENTINEL.sentinel = true;
    }

    public final long sequence;
    public final ChunkOwner owner;
    public final LongRange range;
    public boolean sentinel;

    public OrderedEntry(long sequence, ChunkOwner owner, LongRange range) {
        this.sentinel = false;
        this.sequence = sequence;
        this.owner = owner;
        this.range = range;
    }

    @Override
    public int compareTo(Object paramE) {
        // The cast throws ClassCastException for any argument that is not an OrderedEntry. For
        // example, a start of 10 against a start of 20 gives -1.
        OrderedEntry orderedEntry = (OrderedEntry)paramE;

        // a missing entry sorts after this one
        if((orderedEntry == null) || (range.start < orderedEntry.range.start))
            return -1;
        else if(range.start > orderedEntry.range.start)
            return 1;
        else
            return 0;
    }
}
