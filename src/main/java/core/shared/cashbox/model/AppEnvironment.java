package core.shared.cashbox.model;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

/**
 * The licence the app runs with, as the closing screens ask for it; the answers come from
 * LicenseManager.
 */
public final class AppEnvironment {

    /** The product whose licence is asked for. */
    public enum Edition {
        CASHBOX
    }

    /** The licence versions the closing screens compare with. */
    public static final class Version {
        public static final AndroidVersion VERSION_3_4 = AndroidVersion.VERSION_3_4;
        public static final AndroidVersion VERSION_3_6 = AndroidVersion.VERSION_3_6;

        private Version() {
        }
    }

    private AppEnvironment() {
    }

    /** The licensed edition level (0 free, 2 full). */
    public static int getEdition(Edition edition) {
        return LicenseManager.getLicensedCount();
    }

    public static int getEditionLevel(Edition edition) {
        return getEdition(edition);
    }

    public static AndroidVersion getVersion() {
        return LicenseManager.getLicenseVersion();
    }

    /** True while the app runs as a demo. */
    public static boolean isDemo() {
        return LicenseManager.isDemoActive();
    }

    public static boolean isLicensed(Edition edition) {
        return LicenseManager.isLicensed();
    }
}
