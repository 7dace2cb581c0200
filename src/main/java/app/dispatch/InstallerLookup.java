/*
 * Looks up which package installed the app named in AppSwitchInfo and returns "N/A" when the
 * package manager reports none.
 */
package app.dispatch;

import android.os.Build;

public final class InstallerLookup
        extends kb.d_2
        implements jb.a_2 {
    public final AppSwitchInfo info;

    public InstallerLookup(AppSwitchInfo info) {
        this.info = info;
    }

    @Override
    public final Object c() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            AppSwitchInfo info = this.info;
            String installingPackageName;
            // API level 30 and above use getInstallSourceInfo, and older levels use
            // getInstallerPackageName.
            if (sdk >= 30) {
                installingPackageName = info.application.getPackageManager().getInstallSourceInfo(info.packageName).getInstallingPackageName();
            } else {
                installingPackageName = info.application.getPackageManager().getInstallerPackageName(info.packageName);
            }
            return installingPackageName == null ? "N/A" : installingPackageName;
        } catch (Throwable thrown) {
            // Lookup failures such as a missing package reach the caller as the original
            // throwable, not wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original throwable is thrown; the
        // return type only lets the caller write throw.
        throw (T) thrown;
    }
}
