/*
 * Holds the optional Authorisation and TotalAmount child elements of a tender, mapped by Simple
 * XML and exposed through read-only accessors.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Element;

public class Tender {
    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;
    @Element(name = "TotalAmount", required = false)
    private TotalAmount totalAmount;

    public Authorisation authorisation() {
        return authorisation;
    }

    public TotalAmount totalAmount() {
        return totalAmount;
    }
}
