package app;

import java.util.ArrayList;

/**
 * A result that delivers one segment of a longer list: its items and the range they cover.
 */
public final class RangedItems {
    public final ArrayList items;
    public final Interval range;

    public RangedItems(ArrayList items, Interval range) {
        this.items = items;
        this.range = range;
    }
}
