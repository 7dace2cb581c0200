package eu.elnerex.mapi.core.payment;

/**
 * Whether the card circuits of a collection are accepted.
 */
public enum CardCircuitStateType {
    ACCEPTED
}
