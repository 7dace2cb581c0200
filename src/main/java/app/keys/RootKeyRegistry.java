package app.keys;

import android.os.PersistableBundle;

import app.network.CommonUtils;

/**
 * Keys of the top level of a message bundle exchanged with the payment service. A field that
 * appears under two names is one key.
 */
public final class RootKeyRegistry {

    public static final HashedKey SESSION = CommonUtils.createUniqueKey("session", null, PersistableBundle.class);
    public static final HashedKey REMOTE = CommonUtils.createUniqueKey("remote", null, PersistableBundle.class);
    public static final HashedKey APP = CommonUtils.createUniqueKey("app", null, PersistableBundle.class);
    public static final HashedKey TIME = CommonUtils.createUniqueKey("time", null, PersistableBundle.class);
    public static final HashedKey HOST = CommonUtils.createUniqueKey("host", null, PersistableBundle.class);
    public static final HashedKey REQUEST = CommonUtils.createUniqueKey("request", null, PersistableBundle.class);

    /** The remote's identity (account) bundle. */
    public static final HashedKey BundleKeyC = REMOTE;
    /** The session's capabilities bundle. */
    public static final HashedKey BundleKeyD = SESSION;
    /** The time bundle. */
    public static final HashedKey BundleKeyF = TIME;
    /** The request parameters bundle. */
    public static final HashedKey BundleKeyH = REQUEST;

    private RootKeyRegistry() {
    }
}
