package eu.elnerex.mapi.opi.nl.payment;

/**
 * The connection of the flow that is running, kept so that an abort can use it.
 */
public class OngoingConnectionInformation {
    private final OpiConnectionManager opiConnectionManager;

    public OngoingConnectionInformation(OpiConnectionManager opiConnectionManager) {
        this.opiConnectionManager = opiConnectionManager;
    }

    public OpiConnectionManager getOpiConnectionManager() {
        return opiConnectionManager;
    }
}
