/*
 * Holds the TerminalID and STAN attributes of a TerminalResponse element. Both are optional
 * strings that stay null when absent from the XML.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;

/*
  <TerminalResponse TerminalID="1235" STAN="123">

 */
public class TerminalResponse {

    @Attribute(name = "TerminalID", required = false)
    private String terminalId;
    @Attribute(name = "STAN", required = false)
    private String stan;

    private TerminalResponse() {

    }

    private TerminalResponse(String value) {
    }

    /**
     * Builds an outgoing response and stores both identifiers as given, with no checks.
     */
    public TerminalResponse(String terminalId, String stan) {
        this.terminalId = terminalId;
        this.stan = stan;
    }

    public String stan() {
        return this.stan;
    }

    public String terminalId() {
        return this.terminalId;
    }


}
