/*
 * Creates twelve stored keys against the shared ProfileRegistry.KeySet when the class initializes:
 * ten string keys, one typed boolean and one typed int. Boolean.TYPE and Integer.TYPE are the
 * primitive classes rather than their wrappers, and HashedKey equality depends on that type.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupK0 {
    public static final HashedKey KEY_1403336225;
    public static final HashedKey KEY_1539698569;
    public static final HashedKey KEY_1690843912;
    public static final HashedKey KEY_1690853524;
    public static final HashedKey KEY_1717111112;
    public static final HashedKey KEY_1857814739;
    public static final HashedKey KEY_77136157;
    public static final HashedKey KEY_876166744;
    public static final HashedKey KEY_876486520;
    public static final HashedKey KEY_987173487;
    public static final HashedKey KEY_M1219157370;
    public static final HashedKey KEY_M565824537;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        KEY_1717111112 = CommonUtils.stringKey(1717111112, hashSet);
        KEY_1857814739 = CommonUtils.stringKey(1857814739, hashSet);
        KEY_876486520 = CommonUtils.stringKey(876486520, hashSet);
        KEY_M565824537 = CommonUtils.stringKey(-565824537, hashSet);
        KEY_1690853524 = CommonUtils.stringKey(1690853524, hashSet);
        KEY_876166744 = CommonUtils.stringKey(876166744, hashSet);
        KEY_1539698569 = CommonUtils.stringKey(1539698569, hashSet);
        KEY_1403336225 = CommonUtils.stringKey(1403336225, hashSet);
        KEY_987173487 = CommonUtils.stringKey(987173487, hashSet);
        KEY_77136157 = CommonUtils.createUniqueKey(String.valueOf(77136157), hashSet, Boolean.TYPE);
        KEY_1690843912 = CommonUtils.createUniqueKey(String.valueOf(1690843912), hashSet, Integer.TYPE);
        KEY_M1219157370 = CommonUtils.stringKey(-1219157370, hashSet);
        // Two more keys, a string key and a boolean key, are built here without being kept, so no
        // field refers to them.
        CommonUtils.stringKey(1404637563, hashSet);
        CommonUtils.createUniqueKey(String.valueOf(440124358), hashSet, Boolean.TYPE);
    }
}
