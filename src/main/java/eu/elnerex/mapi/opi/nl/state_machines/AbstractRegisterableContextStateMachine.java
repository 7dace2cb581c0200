/*
 * Runs a context-based state machine from registered State handlers and fallback StateResolvers.
 * start fills both from the abstract register methods and then enters the initial state. Each
 * handleState call runs that state's handler, then moves to the state the handler returned or, if
 * it returned none, asks the resolvers in order. Reaching the last state runs its handler and
 * notifies the stop listener instead of moving on. Transitions recurse through nextState, so a
 * whole chain of states runs on one call stack.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractRegisterableContextStateMachine<E extends Enum<E>, S extends AbstractRegisterableContextStateMachine<E, S, C>, C>
        extends AbstractContextStateMachine<E, S, C> {
    private Map<E, State<E, C>> states = new HashMap<>();
    private List<StateResolver<E, C>> stateResolvers = new ArrayList<>();

    public AbstractRegisterableContextStateMachine(C context) {
        super(context);
    }

    public abstract void registerStates(Map<E, State<E, C>> states);

    public abstract void registerStateResolvers(List<StateResolver<E, C>> stateResolvers);

    private void resolveNextState(E state) {
        for (var stateResolver : stateResolvers) {
            // Resolvers receive currentState() rather than the parameter; the two are equal
            // because nextState sets currentState before calling handleState. If no resolver
            // answers, the machine stops advancing without notifying the stop listener.
            final Optional<E> optNextState = stateResolver.determineNextState(currentState(), context());
            if (optNextState.isPresent()) {
                nextState(optNextState.get());
                break;
            }
        }
    }

    @Override
    public void handleState(E state) {
        // A state without a registered handler makes states.get return null, and this call then
        // throws NullPointerException.
        final Optional<E> optNextState = states.get(state).execute(context());
        // For the last state, whatever the handler returned is ignored.
        if (state != getLastState()) {
            if (optNextState.isPresent()) {
                nextState(optNextState.get());
            } else {
                resolveNextState(state);
            }
        } else {
            notifyStopped();
        }
    }

    public abstract E getInitialState();

    public abstract E getLastState();

    public void registerState(final E state, final State<E, C> logicalState) {
        states.put(state, logicalState);
    }

    public void registerStateResolver(StateResolver<E, C> stateResolver) {
        stateResolvers.add(stateResolver);
    }

    @Override
    public void start() {
        final var statesMap = new HashMap<E, State<E, C>>();
        registerStates(statesMap);
        states.putAll(statesMap);
        final var stateResolvers = new ArrayList<StateResolver<E, C>>();
        registerStateResolvers(stateResolvers);
        this.stateResolvers.addAll(stateResolvers);
        nextState(getInitialState());
    }
}
