package eu.elnerex.mapi.opi.nl.state_machines;

/**
 * Told when a state machine has stopped.
 */
public interface OnStateMachineStoppedListener {
    void onStateMachineStopped();
}
