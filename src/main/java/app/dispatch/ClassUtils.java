/*
 * Recursively collects interface types from a class hierarchy into an insertion-ordered set. It
 * also holds three shared constants: two Patterns built from character-class regexes and a Pair
 * with both sides null.
 */
package app.dispatch;

import java.util.LinkedHashSet;

import support.collections.Collections2;
import util.pair.Pair;
import text.search.Patterns;

public abstract class ClassUtils {
    public static final Patterns NON_ALPHANUMERIC = new Patterns("[^a-zA-Z0-9]");
    public static final Patterns NON_URL_SAFE = new Patterns("[^a-zA-Z0-9*+./=\\-_\\\\]");
    public static final Pair EMPTY_RESULT = new Pair(null, null);

    // Walks the hierarchy of type and adds every type assignable to the interface interfaceType
    public static final void collectInterfaces(Class<?> interfaceType, Class<?> type, LinkedHashSet<Class<?>> interfaces) {
        // A type is added only when interfaceType is itself an interface and type is assignable to
        // it. The starting type itself counts.
        if (interfaceType.isAssignableFrom(type) && interfaceType.isInterface()) {
            interfaces.add(type);
        }
        Class<?>[] interfaceArray = type.getInterfaces();
        int n = interfaceArray.length;
        int n2 = 0;
        while (n2 < n) {
            Class<?> iface = interfaceArray[n2];
            // Interfaces already in the set are not walked again.
            if (!Collections2.contains(interfaces, iface)) {
                ClassUtils.collectInterfaces(interfaceType, iface, interfaces);
            }
            ++n2;
        }
        // Recursion stops where getSuperclass returns null, or at a superclass already in the set.
        if ((type = type.getSuperclass()) == null || Collections2.contains(interfaces, type)) {
            return;
        }
        ClassUtils.collectInterfaces(interfaceType, type, interfaces);
    }
}
