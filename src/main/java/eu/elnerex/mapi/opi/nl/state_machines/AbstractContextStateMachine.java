/*
 * Adds one context object, fixed at construction, to the base state machine so that subclasses can
 * read it through context().
 */
package eu.elnerex.mapi.opi.nl.state_machines;

public abstract class AbstractContextStateMachine<E extends Enum<E>, S extends AbstractContextStateMachine<E, S, C>, C>
        extends AbstractStateMachine<E, S> {
    private C context;

    public AbstractContextStateMachine(final C context) {
        super();
        this.context = context;
    }

    public C context() {
        return context;
    }
}
