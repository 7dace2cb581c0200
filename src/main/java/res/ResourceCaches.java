package res;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Shared caches of the colour state list lookup: the inflated lists per resources and theme,
 * the lock that guards them and one reusable TypedValue per thread.
 */
public final class ResourceCaches {
    public static final Object LOCK = new Object();
    public static final WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>> COLOR_STATE_CACHE = new WeakHashMap<>(0);
    public static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();

    private ResourceCaches() {
    }
}
