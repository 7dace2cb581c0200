/*
 * Holds the current state and an optional stop listener for a state machine. nextState records the
 * state and then calls the subclass's handleState, so every transition runs synchronously. The
 * listener setter returns this cast to S, which lets calls chain on the concrete type.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.core.util.UsefulMethods;

public abstract class AbstractStateMachine<E extends Enum<E>, S extends AbstractStateMachine<E, S>> implements StateMachine<S> {
    private E currentState;
    private OnStateMachineStoppedListener onStateMachineStoppedListener;

    public E currentState() {
        return currentState;
    }

    public void nextState(final E state) {
        currentState = state;
        handleState(currentState);
    }

    public abstract void handleState(final E state);

    public void notifyStopped() {
        // With no listener set, stopping happens silently.
        if (UsefulMethods.notNull(onStateMachineStoppedListener))
            onStateMachineStoppedListener.onStateMachineStopped();
    }

    @Override
    public S onStateMachineStoppedListener(OnStateMachineStoppedListener onStateMachineStoppedListener) {
        this.onStateMachineStoppedListener = onStateMachineStoppedListener;
        return (S) this;
    }

    public OnStateMachineStoppedListener onStateMachineStoppedListener() {
        return onStateMachineStoppedListener;
    }
}
