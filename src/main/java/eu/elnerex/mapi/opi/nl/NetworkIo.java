/*
 * Reads a fixed number of bytes from a stream and rethrows I/O failures as unchecked exceptions,
 * apart from one recognised short-read message.
 */
package eu.elnerex.mapi.opi.nl;

import java.io.IOException;
import java.io.InputStream;

import app.buffers.Bytes;
import text.util.StringUtils;

public class NetworkIo {
    public static byte[] fullRead(final InputStream is, final int size) {
        try {
            return Bytes.readFully(is, size);
        } catch (final IOException e) {
            // a short read yields an empty 4-byte buffer instead of failing
            if(StringUtils.isNotEmpty(e.getMessage()) && (e.getMessage().contains("Unexpected read size"))) {
                return new byte[4];
            }
            // Any other I/O failure, including one with a null or empty message, is wrapped with
            // the original as its cause.
            throw new RuntimeException(e);
        }
    }
}
