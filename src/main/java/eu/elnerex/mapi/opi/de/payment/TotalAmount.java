/*
 * Maps a total amount to one XML element: the amount is the element's text and the currency, card
 * circuit, payment type and number of payments are attributes. Lombok adds a builder and fluent
 * getters and setters that return this, so calls can be chained.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.payment.CardCircuit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Builder
@Getter
@Setter
@ToString
@Accessors(fluent = true, chain = true)
public class TotalAmount {
    @Text(required = false)
    private BigDecimal amount;

    @Attribute(name = "Currency", required = false)
    private String currency;

    @Attribute(name = "CardCircuit", required = false)
    private CardCircuit cardCircuit;

    @Attribute(name = "PaymentType", required = false)
    private String paymentType;

    @Attribute(name = "NumberPayments", required = false)
    private Integer numberPayments;

    public TotalAmount () {}
}
