package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.requests.ResultState;

import org.simpleframework.xml.Attribute;

/**
 * The attributes every terminal response carries: the type of the request it answers and the
 * overall result.
 */
public abstract class Response {

    @Attribute(name = "RequestType", required = false)
    protected RequestType requestType;

    @Attribute(name = "OverallResult", required = false)
    protected ResultState overallResult;

    public RequestType requestType() {
        return requestType;
    }

    /** The overall result, UNKNOWN when the response had none. */
    public ResultState overallResult() {
        return overallResult != null ? overallResult : ResultState.UNKNOWN;
    }
}
