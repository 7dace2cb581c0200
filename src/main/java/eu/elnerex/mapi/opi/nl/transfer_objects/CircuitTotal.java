/*
 * Binds one per-circuit total from XML. The acquirer, card circuit and payment count are optional
 * attributes, and a TotalAmount child element is decoded by TotalAmountConverter.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

public class CircuitTotal {

    @Attribute(name = "Acquirer",required = false)
    private String acquirer;

    @Attribute(name = "CardCircuit",required = false)
    private String cardCircuit;

    /**
     * The payment count stays a String, so callers must parse it themselves and handle null when
     * the attribute is absent.
     */
    @Attribute(name = "NumberOfPayments",required = false)
    private String numberOfPayments;

    @Element(name = "TotalAmount",required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;

    public String acquirer() {
        return acquirer;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    public String numberOfPayments() {
        return numberOfPayments;
    }

    public TotalAmount totalAmount() {
        return totalAmount;
    }
}
