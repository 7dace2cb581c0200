/*
 * A Consumer that writes one String into a PaymentCard builder, with the target property fixed at
 * construction by an integer selector; accept casts its argument to String, so a value of another
 * type fails with ClassCastException.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.nl.domain.PaymentCard;

import java.util.function.Consumer;

public final class PaymentCardSetter implements Consumer {
    public final int _switchField;
    public final PaymentCard.PaymentCardBuilder builder;

    public PaymentCardSetter(PaymentCard.PaymentCardBuilder paymentCardBuilder, int i) {
        this._switchField = i;
        this.builder = paymentCardBuilder;
    }

    @Override // java.util.function.Consumer
    public void accept(Object newValue) {
        // Selector 0 sets the card circuit, any other value sets the PAN
        switch (this._switchField) {
            case 0:  this.builder.cardCircuit((java.lang.String) newValue); return;
            default: this.builder.pan((java.lang.String) newValue); return;
        }
    }
}
