package app.keys;

import java.util.HashSet;
import java.util.Set;

import app.network.CommonUtils;
import app.payment.Verbosity;

/**
 * The shared set in which the key groups register their key names, so a name is used only once,
 * and the general keys of the message bundles.
 */
public abstract class ProfileRegistry {
    public static final HashSet KeySet = new HashSet();

    /**
     * The general value of a reply: a status code, a hash or the reply data itself.
     */
    public static final HashedKey ObjectKeyB = CommonUtils.createUniqueKey("value", KeySet, Object.class);
    public static final HashedKey verbosityKey = CommonUtils.createUniqueKey("verbosity", KeySet, Verbosity.class);
    /**
     * The payload of a message that is not a bundle itself.
     */
    public static final HashedKey DATA = CommonUtils.createUniqueKey("data", KeySet, Object.class);
}
