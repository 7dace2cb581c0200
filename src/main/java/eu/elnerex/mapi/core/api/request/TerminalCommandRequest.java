/*
 * Holds a total amount, a reduced-tax amount, a serial number and a prepaid card string for a
 * terminal command, using a self-typed builder hierarchy. The abstract
 * TerminalCommandRequestBuilder stores the values, and its setters return self(), so a subclass
 * builder keeps its own type through chained calls. TerminalCommandRequestBuilderImpl supplies
 * self and build. build passes the builder to the request constructor, which reads each value
 * through the builder's static getters.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;

public class TerminalCommandRequest {

    private Money totalAmount;

    private Money reducedTaxAmount;

    private String serialNumber;

    private String prepaidCard;

    /**
     * Reads the four values out of the builder once, so setter calls made on the builder
     * afterwards do not affect this request; unset values arrive as null.
     */
    public TerminalCommandRequest(TerminalCommandRequestBuilder<?, ?> builder) {
        this.totalAmount = TerminalCommandRequest.TerminalCommandRequestBuilder.getTotalAmount(builder);
        this.reducedTaxAmount = TerminalCommandRequest.TerminalCommandRequestBuilder.getReducedTaxAmount(builder);
        this.serialNumber = TerminalCommandRequest.TerminalCommandRequestBuilder.getSerialNumber(builder);
        this.prepaidCard = TerminalCommandRequest.TerminalCommandRequestBuilder.getPrepaidCard(builder);
    }

    /**
     * Hands out the concrete Impl typed as the wildcard builder, so callers can chain setters and
     * call build without writing type arguments.
     */
    public static TerminalCommandRequest.TerminalCommandRequestBuilder<?, ?> builder() {
        return new TerminalCommandRequest.TerminalCommandRequestBuilderImpl();
    }

    public String prepaidCard() {
        return prepaidCard;
    }

    public Money reducedTaxAmount() {
        return reducedTaxAmount;
    }

    public String serialNumber() {
        return serialNumber;
    }

    public Money totalAmount() {
        return totalAmount;
    }

    /**
     * The concrete builder: it fixes C to TerminalCommandRequest and B to itself. Its private
     * constructor means that code outside this file obtains it only through builder().
     */
    public static final class TerminalCommandRequestBuilderImpl extends TerminalCommandRequest.TerminalCommandRequestBuilder<TerminalCommandRequest, TerminalCommandRequest.TerminalCommandRequestBuilderImpl> {
        private TerminalCommandRequestBuilderImpl() {
        }

        @Override
        public TerminalCommandRequest.TerminalCommandRequestBuilderImpl self() {
            return this;
        }

        @Override
        public TerminalCommandRequest build() {
            return new TerminalCommandRequest(this);
        }
    }

    /**
     * C is the request type that build returns, and B is the builder subclass itself. The
     * recursive bound lets setters return B, so a chain keeps access to the subclass's own
     * methods.
     */
    public abstract static class TerminalCommandRequestBuilder<C extends TerminalCommandRequest, B extends TerminalCommandRequest.TerminalCommandRequestBuilder<C, B>> {
        private Money totalAmount;

        private Money reducedTaxAmount;

        private String serialNumber;

        private String prepaidCard;

        public TerminalCommandRequestBuilder() {
        }

        /**
         * Static readers that take the builder as an argument; the request constructor uses them
         * to pull out the private fields.
         */
        public static String getPrepaidCard(TerminalCommandRequest.TerminalCommandRequestBuilder<?, ?> instance) {
            return instance.prepaidCard;
        }

        public static Money getReducedTaxAmount(TerminalCommandRequest.TerminalCommandRequestBuilder<?, ?> instance) {
            return instance.reducedTaxAmount;
        }

        public static String getSerialNumber(TerminalCommandRequest.TerminalCommandRequestBuilder<?, ?> instance) {
            return instance.serialNumber;
        }

        public static Money getTotalAmount(TerminalCommandRequest.TerminalCommandRequestBuilder<?, ?> instance) {
            return instance.totalAmount;
        }

        public abstract C build();

        public B prepaidCard(String prepaidCard) {
            this.prepaidCard = prepaidCard;
            return this.self();
        }

        public B reducedTaxAmount(Money reducedTaxAmount) {
            this.reducedTaxAmount = reducedTaxAmount;
            return this.self();
        }

        /**
         * Every concrete subclass must return this. If it returned another builder, the setters
         * would still write into this one while the chain continued on the other.
         */
        public abstract B self();

        public B serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this.self();
        }

        /**
         * Prints the four collected values for logging; unset ones appear as null.
         */
        @Override
        public String toString() {
            return "TerminalCommandRequest.TerminalCommandRequestBuilder(totalAmount=" + this.totalAmount + ", reducedTaxAmount=" + this.reducedTaxAmount + ", serialNumber=" + this.serialNumber + ", prepaidCard=" + this.prepaidCard + ")";
        }

        public B totalAmount(Money totalAmount) {
            this.totalAmount = totalAmount;
            return this.self();
        }
    }
}
