/*
 * Describes the host app and this SDK build as a local FailureReport, filling the report's
 * accessors from fixed fields and from lazily computed values. The constructor reads the
 * Application's info, the package name and the device's API level once. Labels such as the id,
 * version and display name come from AppLabelSupplier objects built with indexes 0 to 3, and the
 * getters read them through LazyValue casts. getAppVersion queries PackageManager for the version,
 * and rethrow lets it pass on any failure without wrapping.
 */
package app.dispatch;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import app.data.Version;
import app.payment.Location;
import app.receipt.layout.ReceiptLayout;
import app.ui.helpers.AppUtils;
import eu.elnerex.mapi.opi.ch.a_2;
import base.LazyMode;
import base.LazyValue;
import base.SynchronizedLazy;
import text.TextUtils2;

public final class AppSwitchInfo extends FailureReport {
    public final long buildTimestamp;
    public final String sdkName = "Softpay AppSwitch SDK";

    public final String overrideId;
    public final boolean isPreviewSdk;
    public final boolean usesLegacyPermissions;

    /**
     * Each supplier gets this instance and a distinct index, and each getter below chooses a label
     * by which lazy field it reads.
     */
    public final Object lazyMeta = AppUtils.createLazyByMode(LazyMode.NONE, new AppLabelSupplier(this, 0));
    public final Object lazyId = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new AppLabelSupplier(this, 1));
    public final Object lazyVersion = AppUtils.createLazyByMode(LazyMode.PUBLICATION, new AppLabelSupplier(this, 2));

    public final Object lazyDisplayName = AppUtils.createLazyByMode(LazyMode.NONE, new AppLabelSupplier(this, 3));
    public final Object lazyOrder = AppUtils.createLazyByMode(LazyMode.PUBLICATION, ReceiptLayout.lengthRule);
    public final SynchronizedLazy lazyConfig = new SynchronizedLazy(new InstallerLookup(this), null);
    /** When the SDK was built, as a Date; made on first read. */
    public final Object lazyBuildTime = AppUtils.createLazyByMode(LazyMode.NONE, () -> new java.util.Date(getTimestamp()));

    public final ApplicationInfo applicationInfo;
    public final String packageName;
    public final String logTag;

    public final Application application;
    public final int sdkVersion;
    public final int targetSdkVersion;

    public AppSwitchInfo(Application application, String id, String overrideId) {
        super(Location.LOCAL, id);
        this.application = application;

        this.applicationInfo = application.getApplicationInfo();

        this.buildTimestamp = 1742213565703L;
        // Both a null and a blank overrideId become null, so getTitle yields either null or a
        // non-blank string.
        this.overrideId = overrideId == null || TextUtils2.isBlank(overrideId) ? null : overrideId;

        this.sdkVersion = Build.VERSION.SDK_INT;
        this.isPreviewSdk = Build.VERSION.PREVIEW_SDK_INT == 0;
        this.targetSdkVersion = this.applicationInfo.targetSdkVersion;
        // True if any one check holds; for example, API 30 with target 33 and minSdk 21 gives true
        // because minSdk is below 23.
        this.usesLegacyPermissions = sdkVersion < 26 || targetSdkVersion < 23 || applicationInfo.minSdkVersion < 23;
        this.packageName = application.getPackageName();

        // This runs last, after the field initializers, so lazyDisplayName already exists here.
        // Calling getResource at this point forces the display name during construction.
        this.logTag = a_2.g("Softpay AppSwitch SDK: ", getResource());
    }

    // Version name of the host app, or its version code when the name is blank.
    public static final String getAppVersion(AppSwitchInfo info) {
        try {
            final String packageName = info.packageName;
            final Context context = info.application;
            final int sdkInt = Build.VERSION.SDK_INT;
            PackageInfo packageInfo;
            // API 33 added the PackageInfoFlags overload, and older devices get the int overload
            // with the same flag value.
            if (sdkInt >= 33) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(256L));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 256);
            }
            String possibleVersionName = packageInfo.versionName;
            if (possibleVersionName != null && !TextUtils2.isBlank(possibleVersionName)) {
                return possibleVersionName;
            }

            // getLongVersionCode exists only from API 28. The Number cast keeps both branches
            // boxed, so toString prints the code as it is; for example, a blank name and code 42
            // give "42".
            return (sdkInt >= 28 ? (Number) Long.valueOf(packageInfo.getLongVersionCode())
                    : Integer.valueOf(packageInfo.versionCode)).toString();
        } catch (Throwable thrown) {
            // Any failure, such as a NameNotFoundException for the package, leaves here unwrapped
            // through rethrow.
            throw rethrow(thrown);
        }
    }

    @Override
    public final String getTitle() {
        return this.overrideId;
    }

    @Override
    public final String getCategory() {
        // Reads the label from the index-1 supplier through lazyId.
        return (String)((LazyValue)this.lazyId).getValue();
    }

    @Override
    public final String getDetail() {
        return packageName;
    }

    @Override
    public final String getCause() {
        // Reads the label from the index-2 supplier through lazyVersion.
        return (String)((LazyValue)this.lazyVersion).getValue();
    }

    /**
     * Boxes the fixed build timestamp, and lazyBuildTime turns the same value into a Date.
     */
    @Override
    public final Long getTimestamp() {
        return buildTimestamp;
    }

    @Override
    public final String getDeviceId() {
        return this.logTag;
    }

    @Override
    public final String getSubtitle() {
        return this.sdkName;
    }

    @Override
    public final String getResource() {
        return (String)((LazyValue)this.lazyDisplayName).getValue();
    }

    /**
     * Casts the value that ReceiptLayout.lengthRule yields through lazyOrder, so any other type
     * throws ClassCastException here.
     */
    public final Version getOrderConfig() {
        return (Version)((LazyValue)this.lazyOrder).getValue();
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables compile
        // without a throws clause. The RuntimeException return type lets callers write throw
        // rethrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }
}
