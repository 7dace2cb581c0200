package arraymaps;

import androidx.collection.SimpleArrayMap;

/**
 * A small map kept in arrays (e.g. the cache of wrapped menus).
 */
public final class SimpleMap extends SimpleArrayMap {
}
