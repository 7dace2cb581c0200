/*
 * Read-only view of one pre-authorisation record. It has optional PrivateData, Tender and Terminal
 * children and no setters, so only the XML mapper fills these private fields.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@Root(name = "PreAuthorisationRecord")
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PreAuthorisationRecord {

    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;
    @Element(name = "Tender", required = false)
    private Tender tender;
    /**
     * The XML child is named Terminal, but it is mapped to the TerminalResponse type.
     */
    @Element(name = "Terminal", required = false)
    private TerminalResponse terminal;

    public PrivateData privateData() { return privateData; }

    public Tender tender() { return tender; }

    public TerminalResponse terminal() { return terminal; }
}
