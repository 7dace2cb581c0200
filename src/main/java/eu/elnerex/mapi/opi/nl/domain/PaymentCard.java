/*
 * Holds the card details of a payment: scheme, PAN, expiry and UID. It is built with the Lombok
 * builder or the all-args constructor and read through the plain accessor methods.
 */
package eu.elnerex.mapi.opi.nl.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class PaymentCard {
    private String cardCircuit;
    private String pan;
    private String expiryDate;
    private String cardUID;

    public String cardCircuit() {
        return cardCircuit;
    }

    public String cardUID() {
        return cardUID;
    }

    public String expiryDate() {
        return expiryDate;
    }

    public String pan() {
        return pan;
    }
}
