package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;

import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * The RequestTypes element of the private data: the request types the terminal supports.
 */
public class RequestTypes {

    @ElementList(entry = "RequestType", inline = true, required = false)
    public List<RequestType> requestTypes;
}
