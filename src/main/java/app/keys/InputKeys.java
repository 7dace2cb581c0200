package app.keys;

import app.network.CommonUtils;

/**
 * Keys of the bundle that carries a counted range: its value, count and limit, whether the limit
 * is reached, enforced and enabled, and its mode. The upper-case names are the same keys.
 */
public final class InputKeys {

    public static final HashedKey IntKeyA = CommonUtils.createUniqueKey("value", null, Integer.TYPE);
    public static final HashedKey IntKeyB = CommonUtils.createUniqueKey("count", null, Integer.TYPE);
    public static final HashedKey IntKeyC = CommonUtils.createUniqueKey("limit", null, Integer.TYPE);
    public static final HashedKey BoolKeyD = CommonUtils.createUniqueKey("limitReached", null, Boolean.TYPE);
    public static final HashedKey BoolKeyE = CommonUtils.createUniqueKey("enforced", null, Boolean.TYPE);
    public static final HashedKey BoolKeyF = CommonUtils.createUniqueKey("enabled", null, Boolean.TYPE);
    public static final HashedKey IntKeyG = CommonUtils.createUniqueKey("mode", null, Integer.TYPE);

    public static final HashedKey VALUE = IntKeyA;
    public static final HashedKey COUNT = IntKeyB;
    public static final HashedKey LIMIT = IntKeyC;
    public static final HashedKey LIMIT_REACHED = BoolKeyD;
    public static final HashedKey ENFORCED = BoolKeyE;
    public static final HashedKey ENABLED = BoolKeyF;
    public static final HashedKey MODE = IntKeyG;

    private InputKeys() {
    }
}
