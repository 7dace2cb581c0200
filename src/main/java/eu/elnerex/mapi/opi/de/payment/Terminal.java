/*
 * Carries the optional TerminalID and STAN attributes of a Terminal element.
 * ServiceResponse.terminalId reads the ID, and the two-argument constructor builds an instance
 * directly.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;

public class Terminal {
    @Attribute(name = "TerminalID", required = false)
    private String terminalID;
    @Attribute(name = "STAN", required = false)
    private String stan;

    public Terminal(String terminalID, String stan) {
        this.terminalID = terminalID;
        this.stan = stan;
    }

    public Terminal() {
    }

    public String stan() {
        return stan;
    }

    public String terminalID() {
        return terminalID;
    }
}
