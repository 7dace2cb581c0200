/*
 * Binds decline diagnostics from XML: host and terminal decline reasons and a module, all optional
 * string attributes that are null when absent.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;

public class Diagnosis {
    @Attribute(name = "HostDeclineReason", required = false)
    private String hostDeclineReason;
    @Attribute(name = "Module", required = false)
    private String module;
    @Attribute(name = "TerminalDeclineReason", required = false)
    private String terminalDeclineReason;

    public String hostDeclineReason() {
        return hostDeclineReason;
    }

    public String module() {
        return module;
    }

    public String terminalDeclineReason() {
        return terminalDeclineReason;
    }
}
