package certs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the certificate lists of a TLS handshake.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /** An unmodifiable list of the given elements, which are copied first. */
    public static List immutableListOf(Object... elements) {
        Object[] copy = elements.clone();
        return Collections.unmodifiableList(Arrays.asList(copy));
    }
}
