/*
 * Holds one payment card's circuit, PAN, PAN hash and expiry date as strings, created either by
 * the four-argument constructor or by the fluent Builder. There are no setters, so after
 * construction the values do not change. Each value can be read through a get-prefixed accessor or
 * a plain-named one, and both return the same field.
 */
package eu.elnerex.mapi.core.payment;

public class PaymentCard {

    private String card;
    private String pan;
    private String panHash;
    private String expiryDate;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the four values; any value that is never set reaches the card as null, and each
     * build() call makes a new card from the current values.
     */
    public static class Builder {
        private String card;
        private String pan;
        private String panHash;
        private String expiryDate;

        public Builder() {
        }

        public PaymentCard build() {
            return new PaymentCard(this.card, this.pan, this.panHash, this.expiryDate);
        }

        public Builder card(String card) {
            this.card = card;
            return this;
        }

        public Builder expiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder pan(String pan) {
            this.pan = pan;
            return this;
        }

        public Builder panHash(String panHash) {
            this.panHash = panHash;
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PaymentCard.Builder(");
            sb.append("card=");
            sb.append(card);
            sb.append(", pan=");
            sb.append(pan);
            sb.append(", panHash=");
            sb.append(panHash);
            sb.append(", expiryDate=");
            sb.append(expiryDate);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Leaves all four fields null, and with no setters such an instance stays empty.
     */
    public PaymentCard() {
    }

    public String card() {
        return this.card;
    }

    /**
     * Returns the same field as card() and getCard(); toString also prints it under the label
     * cardCircuit.
     */
    public String cardCircuit() {
        return this.card;
    }

    public String expiryDate() {
        return this.expiryDate;
    }

    public String getCard() {
        return this.card;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    public String getPan() {
        return this.pan;
    }

    public String getPanHash() {
        return this.panHash;
    }

    public String pan() {
        return this.pan;
    }

    public String panHash() {
        return this.panHash;
    }

    @Override
    public String toString() {
        return "PaymentCard{" +
                "cardCircuit=" + card +
                ", pan='" + pan + '\'' +
                ", panHash='" + panHash + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                '}';
    }

    /**
     * All four parameters are Strings, so the order card, pan, panHash, expiryDate must match what
     * Builder.build() passes, or the values would silently trade places.
     */
    public PaymentCard(String card, String pan, String panHash, String expiryDate) {
        this.card = card;
        this.pan = pan;
        this.panHash = panHash;
        this.expiryDate = expiryDate;
    }
}
