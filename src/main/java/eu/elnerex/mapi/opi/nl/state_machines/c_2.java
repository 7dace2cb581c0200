package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.StringJoiner;
import java.util.function.Function;

import payment.driver.PaymentProvider;

/**
 * Small functions picked by kind: 27 gives a payment provider's display name, 28 the text that a
 * StringJoiner has joined. Kind 26 marks the joining step of a join collector, which
 * BiActionConsumer carries out; it maps a value to itself.
 */
public final class c_2 implements Function {

    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        switch (this.kind) {
            case 27:
                return ((PaymentProvider) value).getDisplayName();
            case 28:
                return ((StringJoiner) value).toString();
            default:
                return value;
        }
    }
}
