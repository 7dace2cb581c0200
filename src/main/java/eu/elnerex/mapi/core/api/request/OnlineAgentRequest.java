/*
 * Bundles an application id with a DisplayRequest and a TunnelRequest; the three final fields are
 * set only by the constructor. OnlineAgentRequestBuilder collects the values in any order, and
 * build hands them to that constructor. Any part not given stays null, so a request can carry a
 * display part, a tunnel part, both or neither.
 */
package eu.elnerex.mapi.core.api.request;

/**
 * Contains an application id together with a display request and a tunnel request.
 */
public class OnlineAgentRequest {

    private final String applicationId;

    private final DisplayRequest displayRequest;

    private final TunnelRequest tunnelRequest;

    public OnlineAgentRequest(String applicationId, DisplayRequest displayRequest, TunnelRequest tunnelRequest) {
        this.applicationId = applicationId;
        this.displayRequest = displayRequest;
        this.tunnelRequest = tunnelRequest;
    }

    /**
     * Each call returns a new builder with every field null.
     */
    public static OnlineAgentRequestBuilder builder() {
        return new OnlineAgentRequestBuilder();
    }

    public String applicationId() {
        return applicationId;
    }

    public DisplayRequest displayRequest() {
        return displayRequest;
    }

    public TunnelRequest tunnelRequest() {
        return tunnelRequest;
    }

    public static class OnlineAgentRequestBuilder {
        private String applicationId;
        private DisplayRequest displayRequest;
        private TunnelRequest tunnelRequest;

        public OnlineAgentRequestBuilder() {
        }

        public OnlineAgentRequestBuilder applicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Each call creates a new request. The nested requests are passed by reference, so every
         * request built from this builder shares those objects.
         */
        public OnlineAgentRequest build() {
            return new OnlineAgentRequest(this.applicationId, this.displayRequest, this.tunnelRequest);
        }

        public OnlineAgentRequestBuilder displayRequest(DisplayRequest displayRequest) {
            this.displayRequest = displayRequest;
            return this;
        }

        /**
         * Lists the three collected values for logging; unset ones appear as null.
         */
        @Override
        public String toString() {
            return "OnlineAgentRequest.OnlineAgentRequestBuilder(applicationId=" + this.applicationId + ", displayRequest=" + this.displayRequest + ", tunnelRequest=" + this.tunnelRequest + ")";
        }

        public OnlineAgentRequestBuilder tunnelRequest(TunnelRequest tunnelRequest) {
            this.tunnelRequest = tunnelRequest;
            return this;
        }
    }
}
