/*
 * Finds a state machine's next state from a table of guarded transitions. Subclasses add
 * Connection entries in registerConnections, which the constructor calls once before indexing the
 * entries by source state. determineNextState checks the connections leaving the given state in
 * registration order and returns the target of the first one whose condition accepts the context.
 * Because registerConnections runs inside the superclass constructor, subclass fields are not yet
 * initialised while it executes.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractConnectionStateResolver<E extends Enum<E>, C> implements StateResolver<E, C> {
    /**
     * Keyed by source state. Each list keeps insertion order, and that order sets the priority
     * among transitions that leave the same state.
     */
    private final Map<E, List<Connection<E, C>>> connections = new HashMap<>();

    public AbstractConnectionStateResolver() {
        final var connectionList = new ArrayList<Connection<E, C>>();
        registerConnections(connectionList);
        connectionList.forEach(this::registerConnection);
    }

    public abstract void registerConnections(List<Connection<E, C>> connectionList);

    public void registerConnection(final Connection<E, C> connection) {
        // The list is created the first time a source state is seen, so a state with no outgoing
        // connections has no key at all.
        if (!connections.containsKey(Connection.fromStateOf(connection)))
            connections.put(Connection.fromStateOf(connection), new ArrayList<>());
        connections.get(Connection.fromStateOf(connection)).add(connection);
    }

    @Override
    public Optional<E> determineNextState(final E startState, final C context) {
        Optional<E> nextState = Optional.empty();
        // A state with no connections, or one whose conditions all reject the context, yields an
        // empty result. For example, if A->B (condition false) is registered before A->C
        // (condition true), the result is C. If both conditions are true, the result is B.
        if (connections.containsKey(startState))
            nextState = connections.get(startState).stream()
                    .filter(it -> Connection.conditionOf(it).evaluate(context))
                    .findFirst()
                    .map(Connection::toStateOf);
        return nextState;
    }

    public static class Connection<E extends Enum<E>, C> {
        private E fromState;
        private E toState;
        private ConnectionCondition<C> condition;

        /**
         * Private, so instances are created only through create.
         */
        private Connection(final E fromState, final E toState, final ConnectionCondition<C> condition) {
            this.fromState = fromState;
            this.toState = toState;
            this.condition = condition;
        }

        public E fromState() {
            return this.fromState;
        }

        public E toState() {
            return this.toState;
        }

        public ConnectionCondition<C> condition() {
            return this.condition;
        }

        public static <E extends Enum<E>, C> Connection<E, C> create(final E fromState, final E toState, final ConnectionCondition<C> condition) {
            return new Connection<>(fromState, toState, condition);
        }

        public static <E extends Enum<E>, C> E fromStateOf(final Connection<E, C> connection) {
            return connection.fromState;
        }

        public static <E extends Enum<E>, C> E toStateOf(final Connection<E, C> connection) {
            return connection.toState;
        }

        public static <E extends Enum<E>, C> ConnectionCondition<C> conditionOf(final Connection<E, C> connection) {
            return connection.condition;
        }
    }

    /**
     * A guard tested against the machine's context; true allows the connection to be taken.
     */
    public interface ConnectionCondition<C> {
        public boolean evaluate(final C context);
    }
}
