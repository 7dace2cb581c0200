package app;

import java.util.AbstractList;
import java.util.List;

/**
 * One page of a list the remote service hands out in pages: the items of the page and the window
 * (page, offset, total) it covers. The items are read-only through this list.
 */
public final class PagedList extends AbstractList {
    public final List items;
    public final Interval window;

    public PagedList(List items, Interval window) {
        this.items = items;
        this.window = window;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return items + "@" + window;
    }
}
