/*
 * Holds the optional AID and STAN attributes of an original transaction for Simple XML, with
 * chained setters that return the same object and plain getters.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;

public class OriginalTransaction {

    public OriginalTransaction() {
    }

    public OriginalTransaction aid(String aid) {
        this.aid = aid;
        return this;
    }

    public OriginalTransaction stan(String stan) {
        this.stan = stan;
        return this;
    }

    /**
     * Both attributes are optional, so a null value is simply left out of the XML.
     */
    @Attribute(name = "AID", required = false)
    private String aid;
    @Attribute(name = "STAN", required = false)
    private String stan;

    public String aid() {
        return aid;
    }

    public String stan() {
        return stan;
    }
}
