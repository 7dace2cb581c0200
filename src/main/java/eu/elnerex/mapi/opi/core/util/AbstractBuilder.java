package eu.elnerex.mapi.opi.core.util;

/**
 * An abstract base class of all the builders. Contains utility methods
 * shared by all the builders.
 */
public abstract class AbstractBuilder<T> {
    protected T construction;

    public AbstractBuilder() {
        // Runs before subclass fields are initialised, so createConstruction must not depend on
        // them.
        construction = createConstruction();
    }

    public abstract T createConstruction();

    /**
     * Hands over the current object and starts a fresh one, so later setter calls don't change
     * what was returned.
     */
    public T build() {
        T returnValue = construction;
        construction = createConstruction();
        return returnValue;
    }

    public T construction() {
        return construction;
    }
}
