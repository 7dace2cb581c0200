/*
 * A Result subtype for token operations. It adds a pre-authorisation reference, restriction codes,
 * two print-suppression flags and a total amount, and exposes some state from its superclass.
 * Lombok supplies a superclass-aware builder, a no-args constructor, get-prefixed getters for the
 * declared fields and a toString that includes the parent's fields.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString(callSuper = true)
@NoArgsConstructor
@Getter
public class TokenResult extends Result {
    PreAuthReferenceRequest preAuthReference;
    List<String> restrictionCodes;
    boolean suppressPrintVat;
    boolean suppressPrintAmount;
    Money totalAmount;

    /**
     * These four getters return fields held by the Result superclass, since this class declares
     * none of them.
     */
    public AuthorisationResponse getAuthorisationResponse() {
        return authorisationResponse;
    }

    public String getCardLanguageCode() {
        return cardLanguageCode;
    }

    public String getRequestID() {
        return requestID;
    }

    public TrackingToken getTrackingToken() {
        return trackingToken;
    }

    /**
     * Fluent readers return the same references as the Lombok getters; restrictionCodes is the
     * stored list itself.
     */
    public PreAuthReferenceRequest preAuthReference() {
        return preAuthReference;
    }

    public List<String> restrictionCodes() {
        return restrictionCodes;
    }

    public boolean suppressPrintAmount() {
        return suppressPrintAmount;
    }

    public boolean suppressPrintVat() {
        return suppressPrintVat;
    }

    public Money totalAmount() {
        return totalAmount;
    }
}
