/*
 * Immutable holder of three nullable Boolean flags fixed in the constructor, read back through one
 * accessor each and printed together by toString.
 */
package eu.elnerex.mapi.core;

/**
 * Which proofs of the card holder the terminal asked for with a payment.
 */
public class PaymentAuthenticationDetails {
    /**
     * Boxed Booleans, so each flag can be null as well as true or false; the constructor stores
     * them as given without defaulting null to false.
     */
    private final Boolean requestCustomerIdentification;
    private final Boolean requestCustomerSignature;
    private final Boolean requestMerchantSignature;

    public PaymentAuthenticationDetails(Boolean requestCustomerIdentification, Boolean requestCustomerSignature,
            Boolean requestMerchantSignature) {
        this.requestCustomerIdentification = requestCustomerIdentification;
        this.requestCustomerSignature = requestCustomerSignature;
        this.requestMerchantSignature = requestMerchantSignature;
    }

    /**
     * Returns the flag unchanged, possibly null; using it directly in a condition unboxes it and
     * throws NullPointerException on null, so callers should compare with Boolean.TRUE.
     */
    public Boolean requestCustomerIdentification() {
        return requestCustomerIdentification;
    }

    public Boolean requestCustomerSignature() {
        return requestCustomerSignature;
    }

    public Boolean requestMerchantSignature() {
        return requestMerchantSignature;
    }

    @Override
    public String toString() {
        return "PaymentAuthenticationDetails(requestCustomerIdentification=" + requestCustomerIdentification
                + ", requestCustomerSignature=" + requestCustomerSignature
                + ", requestMerchantSignature=" + requestMerchantSignature + ")";
    }
}
