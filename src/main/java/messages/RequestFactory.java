package messages;

import android.os.PersistableBundle;

import app.DeliveryOptions;
import app.ProtocolVersion;
import app.VersionNumber;
import app.keys.BundleKeys;
import app.keys.HashedKey;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the parts of a Request that depend on the connection: its status bits, its delivery
 * options and, for new requests, the next sequence number.
 * Status bits: 4 marks a message without its info bundle, 8 a version the connection does not
 * speak; the caller's bits (1 no reply messenger, 2 bundles not read, 16 a bundle failed to read)
 * are kept.
 */
public final class RequestFactory {
    public final Set supportedVersions;
    public final AtomicInteger sequence = new AtomicInteger();

    public RequestFactory(Set supportedVersions) {
        this.supportedVersions = supportedVersions;
    }

    public final int computeFlags(VersionNumber version, Map<HashedKey, PersistableBundle> bundles, int flags) {
        int status = flags;
        if (bundles == null || bundles.get(BundleKeys.REQUIRED_KEY) == null) {
            status |= 4;
        }
        if (version == null || supportedVersions != null && !supportedVersions.contains(version)) {
            status |= 8;
        }
        return status;
    }

    /** Messages of one type are grouped under the type's name. */
    public final DeliveryOptions deliveryFor(ProtocolVersion protocol) {
        return new DeliveryOptions(protocol == null ? null : protocol.toString(), 0, false);
    }
}
