package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.Optional;

/**
 * The work done in one state of a machine; it may name the state to go to next.
 */
public interface State<E extends Enum<E>, C> {
    Optional<E> execute(C context);
}
