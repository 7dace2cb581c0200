/*
 * Holds the data for one PreAuthorisation operation: request id, minimum and total amounts,
 * environment, reference number, token purpose and merchant reference. All values enter through
 * the single constructor, usually reached via PreAuthorisationRequestBuilder, and are read back
 * through accessors named after the fields. No method changes a field after construction, even
 * though merchantReference is not declared final. The class neither compares minimumAmount with
 * totalAmount nor rejects nulls.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;

/**
 * Contains the message information to request a PreAuthorisation operation.
 */
public class PreAuthorisationRequest {

    /**
     * A string to identify this request.
     */
    private final String requestId;
    /**
     * The minimum amount of the operation.
     */
    private final Money minimumAmount;
    /**
     * The total amount that the customer shall pay.
     */
    private final Money totalAmount;
    /**
     * Operation environment.
     */
    private final Environment environment;
    /**
     * Operation reference number.
     */
    private final Integer referenceNumber;
    /**
     * Defines the purpose of the token.
     */
    private final TokenPurpose tokenPurpose;
    /**
     * Reference handled by the merchant.
     */
    private String merchantReference;

    /**
     * Assigns all seven values as given. The two Money parameters have the same type, so swapping
     * them still compiles; callers must pass the minimum before the total.
     */
    public PreAuthorisationRequest(String requestId, Money minimumAmount, Money totalAmount, Environment environment,
            Integer referenceNumber, TokenPurpose tokenPurpose, String merchantReference) {
        this.requestId = requestId;
        this.minimumAmount = minimumAmount;
        this.totalAmount = totalAmount;
        this.environment = environment;
        this.referenceNumber = referenceNumber;
        this.tokenPurpose = tokenPurpose;
        this.merchantReference = merchantReference;
    }

    /**
     * Each call returns a new builder with every field null.
     */
    public static PreAuthorisationRequestBuilder builder() {
        return new PreAuthorisationRequestBuilder();
    }

    public Environment environment() {
        return environment;
    }

    public String merchantReference() {
        return merchantReference;
    }

    public Money minimumAmount() {
        return minimumAmount;
    }

    /**
     * Boxed Integer, so this is null when no reference number was given; unboxing it would throw
     * NullPointerException.
     */
    public Integer referenceNumber() {
        return referenceNumber;
    }

    public String requestId() {
        return requestId;
    }

    public TokenPurpose tokenPurpose() {
        return tokenPurpose;
    }

    public Money totalAmount() {
        return totalAmount;
    }

    /**
     * Setters may be called in any order and overwrite earlier values; any field never set reaches
     * the request as null.
     */
    public static class PreAuthorisationRequestBuilder {
        private String requestId;
        private Money minimumAmount;
        private Money totalAmount;
        private Environment environment;
        private Integer referenceNumber;
        private TokenPurpose tokenPurpose;
        private String merchantReference;

        public PreAuthorisationRequestBuilder() {
        }

        /**
         * Each call makes a new request from the current state. One builder can therefore produce
         * several requests that differ only in the fields changed between calls.
         */
        public PreAuthorisationRequest build() {
            return new PreAuthorisationRequest(this.requestId, this.minimumAmount, this.totalAmount, this.environment,
                    this.referenceNumber, this.tokenPurpose, this.merchantReference);
        }

        public PreAuthorisationRequestBuilder environment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public PreAuthorisationRequestBuilder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        /**
         * Setting the two amounts by name avoids the argument mix-up the positional constructor
         * allows.
         */
        public PreAuthorisationRequestBuilder minimumAmount(Money minimumAmount) {
            this.minimumAmount = minimumAmount;
            return this;
        }

        public PreAuthorisationRequestBuilder referenceNumber(Integer referenceNumber) {
            this.referenceNumber = referenceNumber;
            return this;
        }

        public PreAuthorisationRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Shows the collected values in constructor-argument order for logging; unset ones print
         * as null.
         */
        @Override
        public String toString() {
            return "PreAuthorisationRequest.PreAuthorisationRequestBuilder(requestId=" + this.requestId + ", minimumAmount=" + this.minimumAmount + ", totalAmount=" + this.totalAmount + ", environment=" + this.environment + ", referenceNumber=" + this.referenceNumber + ", tokenPurpose=" + this.tokenPurpose + ", merchantReference=" + this.merchantReference + ")";
        }

        public PreAuthorisationRequestBuilder tokenPurpose(TokenPurpose tokenPurpose) {
            this.tokenPurpose = tokenPurpose;
            return this;
        }

        public PreAuthorisationRequestBuilder totalAmount(Money totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }
    }
}
