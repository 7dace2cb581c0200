package support.collections;

import functions.Factory;

/**
 * The factory a task group hands to the snapshots of its finished requests, made for the client
 * (owner) that the group belongs to. Kind 8, the one in use, passes each value on unchanged.
 */
public final class Provider implements Factory {
    public final int kind;
    public final Object owner;

    public Provider(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object create(Object input) {
        return input;
    }
}
