/*
 * Base of the OPI NL XML messages, carrying the IXRetail namespace and the common header
 * attributes RequestID, WorkstationID, ReferenceNumber, RequestType, E-Journal and ApplicationID.
 * Fluent Lombok getters expose them, and subclasses extend the builder through SuperBuilder.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.RequestType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;

import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Parent class of all messages, request and responses
 */
@NamespaceList(@Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace"))
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class AbstractMessage {

	private final String xmlns = "http://www.nrf-arts.org/IXRetail/namespace";
    @Attribute(name = "RequestID")
    @Builder.Default
	private String requestId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
	@Attribute(name = "WorkstationID", required = false)
    private String workstationId;
    @Attribute(name = "ReferenceNumber", required = false)
    private Integer referenceNumber;
    @Attribute(name = "RequestType", required = false)
    protected String requestType;
    @Attribute(name = "E-Journal", required = false)
    private String eJournal;
    @Attribute(name = "ApplicationID", required = false)
    private String applicationID;

    /**
     * Lombok skips its own requestType() because this one exists, so callers get the RequestType
     * looked up from the raw string rather than the string itself.
     */
    public RequestType requestType() {
		return RequestType.findByValue(requestType).get();
	}
}
