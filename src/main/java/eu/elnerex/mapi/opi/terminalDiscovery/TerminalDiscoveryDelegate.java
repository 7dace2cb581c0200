package eu.elnerex.mapi.opi.terminalDiscovery;

/**
 * A discovery delegate that is also told, without details, that the discovery failed. It gets
 * this call before the general onError.
 */
public interface TerminalDiscoveryDelegate extends eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate {

    void onError();
}
