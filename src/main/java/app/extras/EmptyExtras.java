/*
 * A single shared extras instance that adds no members of its own; MutableExtras uses it as its
 * default source.
 */
package app.extras;

import androidx.fragment.app.m_2;

public final class EmptyExtras extends m_2 {
    public static final EmptyExtras EMPTY = new EmptyExtras();
}
