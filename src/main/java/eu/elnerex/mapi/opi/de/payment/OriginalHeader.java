/*
 * Maps the OriginalHeader XML element with Simple XML, exposing its OverallResult, RequestID,
 * RequestType and WorkstationID attributes as read-only values filled in by deserialization.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "OriginalHeader")
public class OriginalHeader {

    @Attribute(name = "OverallResult")
    private String overallResult;
    @Attribute(name = "RequestID")
    private String requestID;
    /**
     * All four attributes are required by default, so an element missing any of them fails to
     * deserialize.
     */
    @Attribute(name = "RequestType")
    private RequestType requestType;
    @Attribute(name = "WorkstationID")
    private String workstationID;

    public String overallResult() {
        return overallResult;
    }

    public String requestID() {
        return requestID;
    }

    public RequestType requestType() {
        return requestType;
    }

    public String workstationID() {
        return workstationID;
    }

}
