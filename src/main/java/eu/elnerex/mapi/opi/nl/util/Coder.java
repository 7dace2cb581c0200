package eu.elnerex.mapi.opi.nl.util;

import java.io.InputStream;

/**
 * Frames OPI messages for the socket: encodeMessage adds the framing, decodeMessage removes it or
 * reads one framed message from a stream.
 */
public interface Coder {
    byte[] encodeMessage(byte[] message);

    byte[] decodeMessage(byte[] frame);

    byte[] decodeMessage(InputStream stream);
}
