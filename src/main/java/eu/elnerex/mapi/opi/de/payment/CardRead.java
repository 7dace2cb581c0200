/*
 * Holds the card-read options mapped by Simple XML to optional child elements: the three Boolean
 * flags select the chip, magnetic stripe and contactless readers, alongside a hash algorithm name
 * and a customer salt index. The fields are public and may stay null, so a flag that is never set
 * is left unset rather than false. Instances are built through the constructor or the nested
 * builder.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Element;

public class CardRead {
    @Element(name = "Chip", required = false)
    public Boolean chip;

    @Element(name = "MagneticStripe", required = false)
    public Boolean magneticStripe;

    @Element(name = "Contactless", required = false)
    public Boolean contactless;

    @Element(name = "HashAlgorithm", required = false)
    public String hashAlgorithm;

    @Element(name = "CustomerSaltIndex", required = false)
    public String customerSaltIndex;

    /**
     * Takes the values as given, with no checks, so null is kept for any argument.
     */
    public CardRead(Boolean chip, Boolean magneticStripe, Boolean contactless, String hashAlgorithm, String customerSaltIndex) {
        this.chip = chip;
        this.magneticStripe = magneticStripe;
        this.contactless = contactless;
        this.hashAlgorithm = hashAlgorithm;
        this.customerSaltIndex = customerSaltIndex;
    }

    public static CardReadBuilder builder() {
        return new CardReadBuilder();
    }

    /**
     * Collects values through chained setters; each build() passes the current values to the
     * constructor and returns a new CardRead, so one builder can produce several objects.
     */
    public static class CardReadBuilder {

        private Boolean chip;
        private Boolean magneticStripe;
        private Boolean contactless;
        private String hashAlgorithm;
        private String customerSaltIndex;

        /**
         * Fields that were never set reach the constructor as null.
         */
        public CardRead build() {
            return new CardRead(chip, magneticStripe, contactless, hashAlgorithm, customerSaltIndex);
        }


        public CardReadBuilder chip(Boolean chip) {
            this.chip = chip;
            return this;
        }


        public CardReadBuilder contactless(Boolean contactless) {
            this.contactless = contactless;
            return this;
        }


        public CardReadBuilder customerSaltIndex(String customerSaltIndex) {
            this.customerSaltIndex = customerSaltIndex;
            return this;
        }


        public CardReadBuilder hashAlgorithm(String hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
            return this;
        }


        public CardReadBuilder magneticStripe(Boolean magneticStripe) {
            this.magneticStripe = magneticStripe;
            return this;
        }

        /**
         * Shows the builder's current values, including nulls, for logging.
         */
        public String toString() {
            return "CardRead.CardReadBuilder(chip=" + this.chip + ", magneticStripe=" + this.magneticStripe + ", contactless=" + this.contactless + ", hashAlgorithm=" + this.hashAlgorithm + ", customerSaltIndex=" + this.customerSaltIndex + ")";
        }
    }
}
