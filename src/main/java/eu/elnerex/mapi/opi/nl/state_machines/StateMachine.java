package eu.elnerex.mapi.opi.nl.state_machines;

/**
 * A state machine that can be started and that tells a listener when it has stopped.
 */
public interface StateMachine<S> {
    void start();

    S onStateMachineStoppedListener(OnStateMachineStoppedListener onStateMachineStoppedListener);
}
