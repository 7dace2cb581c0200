/*
 * Runs as a deferred action that stores one Boolean into a RequestOptions field chosen by kind.
 */
package app.dispatch;

/**
 * Sets either the {@code enabled} or the {@code skipMemory} flag of a request options instance.
 */
public final class FlagSetter extends kb.d_2 implements jb.a_2 {
    public final int kind;
    public final RequestOptions target;
    public final Boolean value;

    public FlagSetter(RequestOptions request, Boolean flag, int kind) {
        this.kind = kind;
        this.target = request;
        this.value = flag;
    }

    @Override
    public final Object c() {
        // Kind 0 writes enabled; every other kind, not only 1, writes skipMemory.
        switch (this.kind) {
            case 0:
                RequestOptions opts = this.target;
                opts.enabled = value;
                return kotlin.Unit.INSTANCE;
            default:
                RequestOptions opts2 = this.target;
                opts2.skipMemory = value;
                return kotlin.Unit.INSTANCE;
        }
    }
}
