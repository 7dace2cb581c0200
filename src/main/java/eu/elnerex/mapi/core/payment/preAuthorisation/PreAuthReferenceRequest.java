package eu.elnerex.mapi.core.payment.preAuthorisation;

/**
 * The reference of an earlier pre-authorisation that a later request (financial advice) refers to.
 */
public class PreAuthReferenceRequest {
    private final String version;
    private final String authReference;

    public PreAuthReferenceRequest(String version, String authReference) {
        this.version = version;
        this.authReference = authReference;
    }

    public String version() {
        return version;
    }

    public String authReference() {
        return authReference;
    }

    @Override
    public String toString() {
        return "PreAuthReferenceRequest(version=" + version + ", authReference=" + authReference + ")";
    }
}
