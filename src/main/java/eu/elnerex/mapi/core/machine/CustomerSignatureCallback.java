package eu.elnerex.mapi.core.machine;

/**
 * Receives the customer's signature (image bytes) that the terminal asked for.
 */
public interface CustomerSignatureCallback {
    void signature(byte[] signature);
}
