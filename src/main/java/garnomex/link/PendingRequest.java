package garnomex.link;

/**
 * A request to the GarnoMex service that waits until the service is bound; then it is sent over
 * the session's connection.
 */
public final class PendingRequest {
    public final GarnoMexSession session;

    public PendingRequest(GarnoMexSession session) {
        this.session = session;
    }
}
