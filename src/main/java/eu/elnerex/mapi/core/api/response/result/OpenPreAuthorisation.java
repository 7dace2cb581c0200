/*
 * Holds a tracking token together with a pre-authorisation reference. Both fields are
 * package-private and have no setters, so only the constructor or code in this package can set
 * them.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class OpenPreAuthorisation {

    TrackingToken trackingToken;
    PreAuthReferenceRequest preAuthReference;

    public OpenPreAuthorisation(TrackingToken trackingToken, PreAuthReferenceRequest preAuthReference) {
        this.trackingToken = trackingToken;
        this.preAuthReference = preAuthReference;
    }

}
