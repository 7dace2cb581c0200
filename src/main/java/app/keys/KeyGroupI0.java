/*
 * Creates five keys against ProfileRegistry.KeySet and stores none of them. DEFAULT_INDEX is a
 * compile-time constant, so reading it neither initializes the class nor runs the static block.
 */
package app.keys;

import app.network.CommonUtils;

import java.util.HashSet;

public abstract class KeyGroupI0 {
    public static final int DEFAULT_INDEX = 0;

    static {
        HashSet hashSet = ProfileRegistry.KeySet;
        CommonUtils.createUniqueKey(String.valueOf(1996623817), hashSet, Boolean.TYPE);
        CommonUtils.createUniqueKey(String.valueOf(-312512712), hashSet, char[].class);
        CommonUtils.createUniqueKey(String.valueOf(1170186493), hashSet, int[].class);
        CommonUtils.createUniqueKey(String.valueOf(512616946), hashSet, char[].class);
        CommonUtils.createUniqueKey(String.valueOf(795720563), hashSet, char[].class);
    }
}
