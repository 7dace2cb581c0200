/*
 * Binds an XML Tender element: a LanguageCode attribute, an optional TotalAmount read and written
 * by TotalAmountConverter, and an optional Authorisation child. After parsing,
 * authorisationResponse() turns the Authorisation into the core AuthorisationResponse by passing
 * its fourteen values through in order. TenderBuilder creates instances for outgoing messages
 * through the private all-field constructor.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.opi.core.Authorisation;
import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

public class Tender {

    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;
    /**
     * TotalAmount carries no Simple XML annotations of its own, so its mapping rests on
     * TotalAmountConverter. The sample comment below shows the element as amount text with a
     * Currency attribute.
     */
    @Element(name = "TotalAmount", required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;
    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;

    private Tender(String languageCode, TotalAmount totalAmount, Authorisation authorisation) {
        this.languageCode = languageCode;
        this.totalAmount = totalAmount;
        this.authorisation = authorisation;
    }

    public static TenderBuilder builder() {
        return new TenderBuilder();
    }

    /**
     * Returns null, not an empty response, when no Authorisation element was present, so callers
     * must check. The argument order must match the AuthorisationResponse constructor parameter
     * for parameter.
     */
    public AuthorisationResponse authorisationResponse() {
        if (this.authorisation != null) {

            return new AuthorisationResponse(
                    authorisation.timestamp(),
                    authorisation.approvalCode(),
                    authorisation.maskedCardNumber(),
                    authorisation.acquirerBatch(),
                    authorisation.cardCircuit(),
                    authorisation.receiptCopies(),
                    authorisation.requestCustomerSignature(),
                    authorisation.requestMerchantSignature(),
                    authorisation.requestCustomerIdentification(),
                    authorisation.suppressPrintVat(),
                    authorisation.suppressPrintAmount(),
                    authorisation.trxReferenceNumber(),
                    authorisation.token(),
                    authorisation.cardToken());
        }

        return null;
    }

    public String languageCode() {
        return this.languageCode;
    }

    public TotalAmount totalAmount() {
        return this.totalAmount;
    }

    /**
     * Simple XML uses this no-arg constructor to create the object before it fills the fields
     * during parsing.
     */
    private Tender() {

    }
    //  <Tender LanguageCode="en">
//    <TotalAmount Currency="EUR">50,00</TotalAmount>
//</Tender>

    public static class TenderBuilder {

        private String languageCode;
        private TotalAmount totalAmount;
        private Authorisation authorisation;

        /**
         * Package-private, so code outside this package starts through Tender.builder().
         */
        TenderBuilder() {
        }

        public TenderBuilder authorisation(final Authorisation authorisation) {
            this.authorisation = authorisation;
            return this;
        }

        /**
         * Passes the fields as set; any setter not called leaves its field null.
         */
        public Tender build() {
            return new Tender(this.languageCode, this.totalAmount, this.authorisation);
        }

        public Tender.TenderBuilder languageCode(final String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public String toString() {
            return "Tender.TenderBuilder(languageCode=" + this.languageCode + ", totalAmount=" + this.totalAmount + ", authorisation=" + this.authorisation + ")";
        }

        public Tender.TenderBuilder totalAmount(final TotalAmount totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }
    }
}
