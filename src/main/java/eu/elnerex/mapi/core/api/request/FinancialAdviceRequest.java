/*
 * Carries the data for one FinancialAdvice operation. It has four final fields (request id, total
 * amount, environment and pre-authorisation reference) plus four optional ones: Eichrecht data,
 * eReceipt texts, a cancellation reason code and a merchant reference. A request can be made with
 * the full constructor, with the four-argument constructor that leaves the optional fields null,
 * or with FinancialAdviceRequestBuilder, whose build calls the full constructor. After
 * construction, the optional fields can still be changed through chained methods on the request
 * itself, which assign the field and return the same instance. The final fields have only
 * accessors.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.util.List;

/**
 * Contains the message information to request a FinancialAdvice operation.
 */
public class FinancialAdviceRequest {

    /**
     * The four final fields from here down are assigned only by a constructor and never replaced.
     */
    private final String requestId;

    private final Money totalAmount;

    private final Environment environment;

    private final PreAuthReferenceRequest preAuthReferenceRequest;

    /**
     * The fields from here down are not final; the request's own methods of the same name reassign
     * them in place.
     */
    private GermanEichrecht germanEichrecht;

    private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;

    private FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode;

    private String merchantReference;

    /**
     * Assigns all eight arguments unchecked; the list is stored by reference, not copied.
     */
    public FinancialAdviceRequest(String requestId, Money totalAmount, Environment environment,
            PreAuthReferenceRequest preAuthReferenceRequest, GermanEichrecht germanEichrecht,
            List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList,
            FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode, String merchantReference) {
        this.requestId = requestId;
        this.totalAmount = totalAmount;
        this.environment = environment;
        this.preAuthReferenceRequest = preAuthReferenceRequest;
        this.germanEichrecht = germanEichrecht;
        this.eReceiptAdditionalTextRequestList = eReceiptAdditionalTextRequestList;
        this.financialAdviceCancellationReasonCode = financialAdviceCancellationReasonCode;
        this.merchantReference = merchantReference;
    }

    /**
     * Returns a new empty builder on each call. build does not require any field, so a required
     * value that was never set arrives as null.
     */
    public static FinancialAdviceRequestBuilder builder() {
        return new FinancialAdviceRequestBuilder();
    }

    /**
     * Unlike the builder method of the same name, this changes the existing request and returns
     * that same object, so every holder of this request sees the new list.
     */
    public FinancialAdviceRequest eReceiptAdditionalTextRequestList(
            List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList) {
        this.eReceiptAdditionalTextRequestList = eReceiptAdditionalTextRequestList;
        return this;
    }

    public Environment environment() {
        return environment;
    }

    /**
     * Uses the same in-place pattern; passing null clears a reason code set earlier.
     */
    public FinancialAdviceRequest financialAdviceCancellationReasonCode(
            FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode) {
        this.financialAdviceCancellationReasonCode = financialAdviceCancellationReasonCode;
        return this;
    }

    public FinancialAdviceRequest germanEichrecht(GermanEichrecht germanEichrecht) {
        this.germanEichrecht = germanEichrecht;
        return this;
    }

    public FinancialAdviceRequest merchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
        return this;
    }

    public PreAuthReferenceRequest preAuthReferenceRequest() {
        return preAuthReferenceRequest;
    }

    public String requestId() {
        return requestId;
    }

    public Money totalAmount() {
        return totalAmount;
    }

    /**
     * Creates a request with only the required fields; the optional ones stay unset.
     */
    public FinancialAdviceRequest(String requestId, Money totalAmount, Environment environment,
            PreAuthReferenceRequest preAuthReferenceRequest) {
        // The four optional fields are not assigned here, so they keep Java's default of null
        // until one of the chained setters fills them.
        this.requestId = requestId;
        this.totalAmount = totalAmount;
        this.environment = environment;
        this.preAuthReferenceRequest = preAuthReferenceRequest;
    }

    /**
     * Returns the stored list itself, or null if none was set; changes made through it alter this
     * request.
     */
    public List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList() {
        return eReceiptAdditionalTextRequestList;
    }

    /**
     * Returns null when no reason was ever set, which is distinct from the NO_ERROR constant and
     * its code 00.
     */
    public FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode() {
        return financialAdviceCancellationReasonCode;
    }

    public GermanEichrecht germanEichrecht() {
        return germanEichrecht;
    }

    public String merchantReference() {
        return merchantReference;
    }

    /**
     * Gathers all eight values in any order; each setter overwrites the previous value and returns
     * the builder. These setters change only the builder, never a request already built from it.
     */
    public static class FinancialAdviceRequestBuilder {
        private String requestId;
        private Money totalAmount;
        private Environment environment;
        private PreAuthReferenceRequest preAuthReferenceRequest;
        private GermanEichrecht germanEichrecht;
        private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;
        private FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode;
        private String merchantReference;

        public FinancialAdviceRequestBuilder() {
        }

        /**
         * Each call creates a separate request from the current values. Requests built from the
         * same builder share the same list and value objects.
         */
        public FinancialAdviceRequest build() {
            return new FinancialAdviceRequest(this.requestId, this.totalAmount, this.environment,
                    this.preAuthReferenceRequest, this.germanEichrecht, this.eReceiptAdditionalTextRequestList,
                    this.financialAdviceCancellationReasonCode, this.merchantReference);
        }

        public FinancialAdviceRequestBuilder eReceiptAdditionalTextRequestList(
                List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList) {
            this.eReceiptAdditionalTextRequestList = eReceiptAdditionalTextRequestList;
            return this;
        }

        public FinancialAdviceRequestBuilder environment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public FinancialAdviceRequestBuilder financialAdviceCancellationReasonCode(
                FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode) {
            this.financialAdviceCancellationReasonCode = financialAdviceCancellationReasonCode;
            return this;
        }

        public FinancialAdviceRequestBuilder germanEichrecht(GermanEichrecht germanEichrecht) {
            this.germanEichrecht = germanEichrecht;
            return this;
        }

        public FinancialAdviceRequestBuilder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        public FinancialAdviceRequestBuilder preAuthReferenceRequest(PreAuthReferenceRequest preAuthReferenceRequest) {
            this.preAuthReferenceRequest = preAuthReferenceRequest;
            return this;
        }

        public FinancialAdviceRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Prints all eight collected values in field order for logging; unset ones print as null.
         */
        @Override
        public String toString() {
            return "FinancialAdviceRequest.FinancialAdviceRequestBuilder(requestId=" + this.requestId + ", totalAmount=" + this.totalAmount + ", environment=" + this.environment + ", preAuthReferenceRequest=" + this.preAuthReferenceRequest + ", germanEichrecht=" + this.germanEichrecht + ", eReceiptAdditionalTextRequestList=" + this.eReceiptAdditionalTextRequestList + ", financialAdviceCancellationReasonCode=" + this.financialAdviceCancellationReasonCode + ", merchantReference=" + this.merchantReference + ")";
        }

        public FinancialAdviceRequestBuilder totalAmount(Money totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }
    }
}
