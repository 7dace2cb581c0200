package eu.elnerex.mapi.core.payment.preAuthorisation;

/**
 * The environment a card detection or pre-authorisation runs in, sent in the OPI private data.
 */
public enum Environment {
    EVCHARGING("EVCharging");

    public final String value;

    Environment(String value) {
        this.value = value;
    }
}
