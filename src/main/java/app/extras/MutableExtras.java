/*
 * Extras that start as a copy of another instance's map entries. The capacity constructor ignores
 * its argument and copies the empty instance instead.
 */
package app.extras;

import androidx.fragment.app.m_2;

public final class MutableExtras extends m_2 {

    public MutableExtras(int initialCapacity) {
        this(EmptyExtras.EMPTY);
    }

    public MutableExtras(m_2 initialExtras) {
        ((java.util.Map) this.b).putAll((java.util.Map) initialExtras.b);
    }
}
