/*
 * A payment request type that adds no fields to the core Payment and reuses its builder through a
 * self-typed generic hierarchy. builder() is the only entry point, returning the
 * private-constructed PaymentBuilderImpl. Its build() passes the builder to the constructor, which
 * hands it to the core Payment constructor.
 */
package eu.elnerex.mapi.opi.api.payment.request;

/**
 * Those fields that needed (mandatory) for payment
 */

@Deprecated
public class Payment extends eu.elnerex.mapi.core.payment.Payment {
    public Payment(PaymentBuilder<?, ?> b) {
        super(b);
    }

    /**
     * Callers get wildcard types. Setter chaining still works because self() returns the concrete
     * builder.
     */
    public static PaymentBuilder<?, ?> builder() {
        return new PaymentBuilderImpl();
    }

    @Deprecated
    public static PaymentBuilder newBuilder() {
        return builder();
    }

    /**
     * C is the built type and B is the builder's own type. Setters inherited from the core builder
     * can then return B instead of the base class.
     */
    public static abstract class PaymentBuilder<C extends eu.elnerex.mapi.opi.api.payment.request.Payment, B extends PaymentBuilder<C, B>> extends eu.elnerex.mapi.core.payment.Payment.PaymentBuilder<C, B> {
        public String toString() {
            return "Payment.PaymentBuilder(super=" + super.toString() + ")";
        }

        public abstract C build();

        public abstract B self();
    }

    public static final class PaymentBuilderImpl extends PaymentBuilder<eu.elnerex.mapi.opi.api.payment.request.Payment, PaymentBuilderImpl> {
        @Override
        public PaymentBuilderImpl self() {
            return this;
        }

        /**
         * Being private, the constructor forces every builder to come from builder() or
         * newBuilder().
         */
        private PaymentBuilderImpl() {
        }

        @Override
        public eu.elnerex.mapi.opi.api.payment.request.Payment build() {
            return new eu.elnerex.mapi.opi.api.payment.request.Payment(this);
        }
    }
}
