/*
 * Point-of-sale data for an OPI request, mapped by Simple XML to optional elements plus an
 * optional LanguageCode attribute. The timestamp defaults to the current local time formatted as
 * yyyy-MM-dd'T'HH:mm:ss, both in the no-argument constructor and in the builder when timestamp was
 * never called. The nested builder collects values and build passes them to the full constructor;
 * getters and setters give plain access afterwards.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class POSData {
    @Element(required = false, name = "POSTimeStamp")
    private String timestamp;
    /**
     * A primitive boolean defaults to false and, having no null value, is always present when
     * serialized.
     */
    @Element(required = false, name = "UsePreselectedCard")
    private boolean usePreSelectedCard;
    @Element(required = false, name = "TipAmount")
    private BigDecimal tipAmount;
    @Element(required = false, name = "CashBackAmount")
    private BigDecimal cashBackAmount;
    @Element(required = false, name = "MerchantReference")
    private String merchantReference;

    @Attribute(required = false, name = "LanguageCode")
    private String languageCode;

    public POSData() {
        // A parsed object starts from this constructor, so it keeps the current time when the XML
        // has no POSTimeStamp element.
        this.timestamp = defaultTimestamp();
    }

    public POSData(String timestamp,
                   boolean usePreSelectedCard,
                   BigDecimal tipAmount,
                   BigDecimal cashBackAmount,
                   String merchantReference,
                   String languageCode) {
        this.timestamp = timestamp;
        this.usePreSelectedCard = usePreSelectedCard;
        this.tipAmount = tipAmount;
        this.cashBackAmount = cashBackAmount;
        this.merchantReference = merchantReference;
        this.languageCode = languageCode;
    }

    private static String defaultTimestamp() {
        // Uses the default time zone with no offset in the text; a time of 14:05:09 comes out as
        // the date, then "T14:05:09".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    public static POSDataBuilder builder() {
        return new POSDataBuilder();
    }

    public static class POSDataBuilder {
        private String timestamp$value;
        /**
         * Tracks whether timestamp was called, so an explicit null timestamp is kept rather than
         * replaced by the default.
         */
        private boolean timestamp$set;
        private boolean usePreSelectedCard;
        private BigDecimal tipAmount;
        private BigDecimal cashBackAmount;
        private String merchantReference;
        private String languageCode;

        /**
         * Package-private, so code outside this package gets a builder only through
         * POSData.builder().
         */
        POSDataBuilder() {
        }

        public POSData build() {
            String timestamp$value = this.timestamp$value;
            // The default time is taken when build runs, not when the builder was created.
            if (!this.timestamp$set) {
                timestamp$value = POSData.defaultTimestamp();
            }
            // Amounts, merchant reference and language code stay null unless set, and null
            // optional values are left out of the XML.
            return new POSData(timestamp$value, this.usePreSelectedCard, this.tipAmount, this.cashBackAmount, this.merchantReference, this.languageCode);
        }

        public POSDataBuilder cashBackAmount(BigDecimal cashBackAmount) {
            this.cashBackAmount = cashBackAmount;
            return this;
        }

        public POSDataBuilder languageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public POSDataBuilder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        public POSDataBuilder timestamp(String timestamp) {
            this.timestamp$value = timestamp;
            this.timestamp$set = true;
            return this;
        }

        public POSDataBuilder tipAmount(BigDecimal tipAmount) {
            this.tipAmount = tipAmount;
            return this;
        }

        public String toString() {
            return "POSData.POSDataBuilder(timestamp$value=" + this.timestamp$value + ", usePreSelectedCard=" + this.usePreSelectedCard + ", tipAmount=" + this.tipAmount + ", cashBackAmount=" + this.cashBackAmount + ", merchantReference=" + this.merchantReference + ", languageCode=" + this.languageCode + ")";
        }

        public POSDataBuilder usePreSelectedCard(boolean usePreSelectedCard) {
            this.usePreSelectedCard = usePreSelectedCard;
            return this;
        }
    }

    public BigDecimal getCashBackAmount() {
        return this.cashBackAmount;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public String getMerchantReference() {
        return this.merchantReference;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public BigDecimal getTipAmount() {
        return this.tipAmount;
    }

    public boolean isUsePreSelectedCard() {
        return this.usePreSelectedCard;
    }

    public void setCashBackAmount(BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTipAmount(BigDecimal tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setUsePreSelectedCard(boolean usePreSelectedCard) {
        this.usePreSelectedCard = usePreSelectedCard;
    }

    public String toString() {
        // Only the timestamp and the preselected-card flag are printed; amounts, reference and
        // language code are left out.
        return "POSData{" +
                "timestamp=" + timestamp +
                ", usePreselectedCard=" + usePreSelectedCard +
                '}';
    }
}
