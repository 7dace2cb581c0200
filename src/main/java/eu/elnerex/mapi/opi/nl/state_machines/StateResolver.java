package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.Optional;

/**
 * Picks the state that follows startState for the given context, if any.
 */
public interface StateResolver<E extends Enum<E>, C> {
    Optional<E> determineNextState(E startState, C context);
}
