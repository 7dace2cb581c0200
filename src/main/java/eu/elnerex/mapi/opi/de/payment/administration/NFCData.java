/*
 * Holds the ReadUID flag and the UID, each as an optional XML element. Fluent setters and
 * accessors share the field names.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import org.simpleframework.xml.Element;

public class NFCData {

    @Element(name = "ReadUID", required = false)
    public Boolean readUID;

    @Element(name = "UID", required = false)
    public String UID;
    
    public NFCData(Boolean readUID, String UID) {
		this.readUID = readUID;
		this.UID = UID;
	}

    // Fluent setters
    public NFCData UID (String UID) { this.UID = UID; return this; }

    public NFCData readUID (Boolean readUID) { this.readUID = readUID; return this; }

    /**
     * The single-argument constructors leave the other field null.
     */
    public NFCData (Boolean readUID) {
        this.readUID = readUID;
    }

    public Boolean readUID() { return readUID; }

    public NFCData (String UID) {
        this.UID = UID;
    }

    public String UID() { return UID; }
}
