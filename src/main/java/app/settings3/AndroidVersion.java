/*
 * Enumerates platform releases, each with a comparable integer and a display name, and compares
 * them through isAtLeast. VERSION_HIGHEST starts with placeholder values that its getters
 * overwrite on first call, so read its fields through the getters.
 */
package app.settings3;

public enum AndroidVersion {

    VERSION_HIGHEST( -1, null),
    VERSION_4_4( 40400000, "4.4" ),
    VERSION_4_3( 40300000, "4.3" ),
    VERSION_4_2( 40200000, "4.2" ),
    VERSION_4_1( 40100000, "4.1" ),
    VERSION_4_0( 400000, "4.0" ),
    VERSION_3_7( 307000, "3.7" ),
    VERSION_3_6( 306000, "3.6" ),
    VERSION_3_5( 305000, "3.5" ),
    VERSION_3_4( 304000, "3.4" ),
    VERSION_3_3( 303000, "3.3" ),
    VERSION_BASE( 100000, "1.0" );

    public int sdkInt;
    public String versionName;

    AndroidVersion(int sdkInt, String versionName) {
        this.sdkInt = sdkInt;
        this.versionName = versionName;
    }

    public int getSdkInt() {
        // The constant is shared, so this one-time write is seen by every later caller.
        if (this == VERSION_HIGHEST && sdkInt == -1) {
            sdkInt = 40402000;
        }
        return sdkInt;
    }

    public String getVersionName() {
        if (this == VERSION_HIGHEST && versionName == null) {
            versionName = "4.4.20";
        }
        return versionName;
    }

    /**
     * Compares through the getters so VERSION_HIGHEST is resolved first; e.g. VERSION_4_3 against
     * VERSION_3_7 compares 40300000 with 307000 and returns true.
     */
    public boolean isAtLeast(AndroidVersion reqVersion) {
        return getSdkInt() >= reqVersion.getSdkInt();
    }
}
