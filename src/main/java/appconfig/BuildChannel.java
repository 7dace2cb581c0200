package appconfig;

import app.settings3.BrandConfig;

/**
 * The build the app comes from: the application id its updates are published under, and the
 * notice that receipts of the free edition carry.
 */
public final class BuildChannel {
    /** The id the install server knows this app by, as AppStartup sends it with an update check. */
    public static final String APPLICATION_ID = "com.example.cashbox.demo";

    private BuildChannel() {
    }

    public static String getCurrent() {
        return APPLICATION_ID;
    }

    /** The notice printed on receipts of the free edition. */
    public static int getNoticeTextResId() {
        return BrandConfig.ADVERTISING_RES;
    }

    public static int getLabelResId() {
        return BrandConfig.ADVERTISING_RES;
    }
}
