/*
 * Runs as a deferred action that stores one Long into a RequestOptions field chosen by kind.
 */
package app.dispatch;

/**
 * Writes a delay or timeout value onto a {@link RequestOptions} instance.
 */
public final class ValueSetter extends kb.d_2 implements jb.a_2 {
    public final int kind;
    public final RequestOptions target;
    public final Long value;

    public ValueSetter(RequestOptions request, Long value, int kind) {
        this.kind = kind;
        this.target = request;
        this.value = value;
    }

    @Override
    public final Object c() {
        // Kind 0 writes delay; every other kind, not only 1, writes timeout.
        switch (this.kind) {
            case 0:
                RequestOptions opts = this.target;
                opts.delay = value;
                return kotlin.Unit.INSTANCE;
            default:
                RequestOptions opts2 = this.target;
                opts2.timeout = value;
                return kotlin.Unit.INSTANCE;
        }
    }
}
