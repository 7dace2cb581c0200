/*
 * Two-argument function that ignores both of its arguments and returns the boolean fixed when it
 * was constructed.
 */
package app.dispatch;

public final class ConstantBoolFunction extends kb.d_2 implements jb.p_2 {

    public final boolean enabled;

    public ConstantBoolFunction(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final Object d(final Object o, final Object o2) {
        return enabled;
    }
}
