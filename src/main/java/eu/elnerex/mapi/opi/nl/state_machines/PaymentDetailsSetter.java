/*
 * A Consumer that routes one incoming value into the PaymentDetails builder property chosen by an
 * integer selector fixed at construction, so one class can stand in for twelve distinct setter
 * callbacks.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;

import java.math.BigDecimal;
import java.util.function.Consumer;

public final class PaymentDetailsSetter implements Consumer {
    public final int _switchField;
    public final PaymentDetails.PaymentDetailsBuilder builder;

    public PaymentDetailsSetter(PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder, int i) {
        this._switchField = i;
        this.builder = paymentDetailsBuilder;
    }

    @Override // java.util.function.Consumer
    public void accept(Object newValue) {
        // Passes the value to the builder property selected by _switchField
        switch (this._switchField) {
            // Selectors 0x00 to 0x0A each name one builder property, and the value is cast to that
            // property's type: only selector 0x02 expects a BigDecimal, every other case casts to
            // String, and a mismatch throws ClassCastException.
            case 0x00: this.builder.trxReferenceNumber((java.lang.String) newValue); return;
            case 0x01: this.builder.currency((java.lang.String) newValue); return;
            case 0x02: this.builder.amount((BigDecimal) newValue); return;
            case 0x03: this.builder.approvalCode((java.lang.String) newValue); return;
            case 0x04: this.builder.cardToken((java.lang.String) newValue); return;
            case 0x05: this.builder.requestId((java.lang.String) newValue); return;
            case 0x06: this.builder.terminalId((java.lang.String) newValue); return;
            case 0x07: this.builder.acquirerBatch((java.lang.String) newValue); return;
            case 0x08: this.builder.timestamp((java.lang.String) newValue); return;
            case 0x09: this.builder.stan((java.lang.String) newValue); return;
            case 0x0A: this.builder.workstationId((java.lang.String) newValue); return;
            // Every selector outside 0x00 to 0x0A, negative values included, lands here, so an
            // unlisted selector writes the token field.
            default: this.builder.token((java.lang.String) newValue); return;
        }
    }
}
