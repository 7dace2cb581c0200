/*
 * Pairs each additional-text kind with the exact string used for it, returned by description(),
 * such as "PublicKey".
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

public enum AdditionalTextType {

    PUBLIC_KEY("PublicKey"),
    SIGNED_METER_VALUE("SignedMeterValue");

    AdditionalTextType(final String description) {
        this.description = description;
    }

    private String description;

    public String description() {
        return this.description;
    }
}
