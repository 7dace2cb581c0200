package common;

import java.util.Collections;
import java.util.List;

/**
 * Shared defaults of the TLS handshake code: EMPTY is the empty, unmodifiable list a handshake
 * starts from.
 */
public final class TlsDefaults {
    public static final List EMPTY = Collections.emptyList();

    private TlsDefaults() {
    }
}
