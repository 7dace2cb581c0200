/*
 * Runs the cashbox start-up sequence in doInBackground and reports progress as ProgressUpdate
 * values from 0 to 100. It opens the database with retries, logs a start entry, registers trusted
 * certificates, checks the licence and software updates, and builds product indexes. It then loads
 * cashboxes, payment methods and text overrides, starts the TSE for country DE, checks active
 * printers and starts plugins. Index creation and TSE start-up log their own failures so start-up
 * continues. While it runs, DBManager.sequenceCounter holds a ProgressTracker bound to this task.
 */
package app.startup;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MyApplication;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.async.SystemClock2;

import app.log.AppLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import app.database.DBManager;

import app.progress.ProgressTracker;

import app.db.CashboxDbHelper;

import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;

import app.cashbox.data.Cashbox;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;

import app.network.NetworkManager;

import app.softwareupdate.SoftwareUpdateDefaults;

import app.startup2.AppStartup;

import app.product.Product;

import app.helper.DbUtility;

import app.files2.Utility;

import app.log.LocalizedResources;
import app.async.ItemStatus;
import app.log.Notification2;
import app.log.NotificationCenter;

import cmd.dispatch.ResetTask;

import app.plugins.AppController;

import text.StringHelper;

import time.Clock;
import time.DateTime;
import time.DateTimeValue;

public final class StartupTask extends BaseAsyncTask {

    /**
     * Holds the application context weakly, not the activity. If the context is gone,
     * doInBackground returns at once.
     */
    public final WeakReference contextRef;

    public StartupTask(ApplicationStartActivity applicationStartActivity) {
        this.contextRef = new WeakReference(applicationStartActivity.getApplicationContext());
    }

    /**
     * Inserts one Protocol row recording the upgrade, stamped with the current UTC time. Any
     * database error is logged and swallowed, so start-up continues.
     */
    public static void writeApplicationUpgradeProtocol() {
        try {
            DateTimeValue now = SystemClock2.now();
            ContentValues contentValues = new ContentValues();
            contentValues.put("ChangedDateTimeUTC", now.format(Utility.isoDateTimeMicrosUtc));
            contentValues.put("IsChangedLocally", -1);
            contentValues.put("EntityTypeID", Integer.valueOf(0));
            contentValues.put("ProtocolText", "Upgrade to software version 4.4.20 (40402000)");
            contentValues.put("VersionCode", 40402000);
            CashboxDbHelper.getCheckedDatabase(false).insert("Protocol", null, contentValues);
        } catch (Exception e) {
            AppLogger.wtfException("AppInit.BackgroundTask.writeApplicationUpgradeProtocol: error.", e);
        }
    }

    @Override
    public final Object doInBackground() {
        Context applicationContext = (Context) this.contextRef.get();
        if (applicationContext == null) {
            return null;
        }
        // Lets database code report progress through this task until it is cleared near the end.
        DBManager.sequenceCounter = new ProgressTracker(this);
        publishProgress(new ProgressUpdate(0, applicationContext.getString(R.string.txt_dbOpen)));
        // Counts failed opens and is never reset. Failures 1 to 11 each wait 2 s and retry, about
        // 22 s in total. The 12th failure logs the error, shows the internal-error text and waits
        // 600000 ms, which is 10 minutes.
        int attempts = 0;
        while (true) {
            // open the database, retrying on failure
            try {
                CashboxDbHelper.getCheckedDatabase(true);
                MyApplication myApplication = (MyApplication) applicationContext.getApplicationContext();
                // The upgrade protocol is written only after the database opens. Clearing the flag
                // keeps it from being written again.
                if (myApplication.upgradePending) {
                    writeApplicationUpgradeProtocol();
                    myApplication.upgradePending = false;
                }
            } catch (Exception e) {
                if (attempts > 10) {
                    AppLogger.wtfException("AppInit.BackgroundTask: Error creating/updating DB.", e);
                    publishProgress(new ProgressUpdate(0, applicationContext.getString(R.string.txt_internalError)));
                    Utility.sleepMillis(600000L);
                    // After the long wait the failure is rethrown, ending the task, unless
                    // cancellation was detected. In that case the loop tries again and goes
                    // straight back to this branch on the next failure.
                    if (!task.isCancelled()) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                attempts++;
                Utility.sleepMillis(2000L);
                continue;
            }
            StringBuilder sb = new StringBuilder();
            // Builds the start log entry from a resource text, the cashbox name and ID, and the
            // version.
            StringHelper.appendResource(applicationContext, R.string.lbl_appStartInfo, sb, " ('");
            StringHelper.appendSetting(SettingKey.CASHBOX_NAME, sb, "', ID ");
            StringHelper.appendSetting(SettingKey.CASHBOX_ID, sb, ", Version 4.4.20)");
            Notification2 notification = LicenseManager.inactiveNotice;
            ProtocolEntry.log(-1, "", sb.toString(), EntityType.NONE);
            NetworkManager instance = NetworkManager.getInstance();
            SettingKey settingKey = SettingKey.TRUSTED_SERVER_CERTIFICATES;
            // Certificate fingerprints are registered before the licence and update checks that
            // follow.
            instance.addFingerprints(settingKey.getString());
            // The online licence check runs only when a licence key is stored.
            if (LicenseManager.hasLicenseKey()) {
                publishProgress(new ProgressUpdate(90, applicationContext.getString(R.string.txt_licenseCheckWait)));
                LicenseManager.checkLicenseOnline(LicenseManager.getLicenseKey(), 4, "", true, true);
            }
            String str = Build.MODEL;
            // On the three listed model names, and on "P" models from the one manufacturer
            // checked, the default software update configuration is disabled.
            if ("A920".equals(str) || "A960".equals(str) || "A77".equals(str) || ("SUNMI".equals(Build.MANUFACTURER) && str.startsWith("P"))) {
                SoftwareUpdateDefaults.DEFAULT_CONFIG.enabled = false;
            }
            // The update check runs only when BrandConfig enables cloud sync. It passes the same
            // trusted-certificate setting used above.
            if (BrandConfig.ENABLE_CLOUD_SYNC) {
                publishProgress(new ProgressUpdate(92, applicationContext.getString(R.string.lbl_update) + "..."));
                SoftwareUpdateDefaults.DEFAULT_CONFIG.checkForNewVersions(applicationContext, SettingKey.INSTALL_SERVER_BASEURL.getString(), settingKey.getString(), "com.pepperm.cashbox.demo", "release", SettingKey.APP_UUID.getString(), AppStartup.buildLicenseInfoJson(), true);
            }
            try {
                publishProgress(new ProgressUpdate(96, applicationContext.getString(R.string.txt_createIndexes)));
                // A failure while creating product indexes is logged, and start-up goes on.
                Product.ensureLoaded();
            } catch (Exception e2) {
                AppLogger.wtfException("AppInit.BackgroundTask: product index creation failed.", e2);
            }
            Cashbox.loadCashboxes(true);
            PaymentMethod.getFiltered(true, true, true);
            SettingKey settingKey2 = SettingKey.TEXT_STRINGS;
            DbUtility.loadStringOverrides(settingKey2.getString());
            // The ResetTask is registered as a change listener, so later edits to TEXT_STRINGS
            // reach it.
            ResetTask resetTask = new ResetTask(3);
            settingKey2.addChangeListener(resetTask);
            String textStrings = settingKey2.getString();
            // Each line of TEXT_STRINGS is split only at its first ';', so values may contain ';'.
            // Example: "a;b;c" gives key "a" and value "b;c". A line without ';' or with an empty
            // key is skipped, and a later duplicate key overwrites the earlier one.
            if (textStrings != null && textStrings.length() > 0) {
                // each line holds "key;value"
                HashMap hashMap2 = new HashMap();
                String[] split = textStrings.split("\n");
                for (String line : split) {
                    String[] parts = line.split(";", 2);
                    if (parts.length == 2) {
                        String key = parts[0];
                        if (key != null && key.length() > 0) {
                            String value = parts[1];
                            if (value != null) {
                                hashMap2.put(parts[0], value);
                            }
                        }
                    }
                }
                // The overrides are replaced only when at least one pair was parsed. A setting
                // with no valid line keeps the previous map.
                if (hashMap2.size() > 0) {
                    LocalizedResources.overrides = hashMap2;
                }
            }
            try {
                // The TSE starts only for country DE, a non-zero cashbox ID and a licence version
                // of at least VERSION_3_7.
                if (SettingKey.COUNTRY.getString().equals("DE")) {
                    SettingKey settingKey3 = SettingKey.CASHBOX_ID;
                    if (settingKey3.getLong() != 0 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                        TseDriverApi driver = com.brideto.cashbox.model.devices.tse.TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString());
                        publishProgress(new ProgressUpdate(98, applicationContext.getString(R.string.txt_tseStartup)));
                        driver.startup(Long.toString(settingKey3.getLong()), SettingKey.SMARTCARD_PUK.getString(), SettingKey.SMARTCARD_PIN.getString());
                        TseInfo tseInfo = driver.getInfo();
                        // A missing info object or an empty serial number is logged as a missing
                        // TSE rather than treated as an error.
                        if (tseInfo == null || tseInfo.serialNumber == null || tseInfo.serialNumber.isEmpty()) {
                            ProtocolEntry.log(-1, "", applicationContext.getString(R.string.lbl_tseMissingShort), EntityType.NONE);
                            AppLogger.warn("AppInit.BackgroundTask: no TSE info!");
                        } else {
                            DateTimeValue dateTimeValue = tseInfo.certificateExpiration;
                            DateTime limit = new DateTime().plus(2);
                            ProtocolEntry.log(-1, "", "TSE: " + tseInfo.description + ", Serial: " + tseInfo.getHexIdUpper(), EntityType.NONE);
                            AppLogger.warn("AppInit.BackgroundTask: TSE: " + tseInfo.description + ", Serial: " + tseInfo.getHexIdUpper());
                            // A certificate expiring before the limit computed above raises a
                            // notification, with the expiry date (formatted in the default zone)
                            // replacing "$1".
                            if (dateTimeValue != null && dateTimeValue.compareTo(limit) < 0) {
                                String replace = applicationContext.getString(R.string.txt_tseCertificateExpirationWarning).replace("$1", dateTimeValue.format(Utility.dotDate.withZone(Clock.getDefault())));
                                NotificationCenter.instance.show(20, R.drawable.qrcode, applicationContext.getString(R.string.lbl_tseCertificateExpirationWarning), replace);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // Any Throwable during TSE start-up, errors included, is logged and start-up goes
                // on.
                AppLogger.errorException("AppInit.BackgroundTask: TSE startup failed.", th);
            }
            // Of the printers listActivePrinters returns, only those whose status is ACTIVE get a
            // device status check.
            for (Printer2 next : (List<Printer2>) Printer2.listActivePrinters()) {
                if (next.status == ItemStatus.ACTIVE) {
                    next.getPrinterDriver().checkDeviceStatus(next);
                }
            }
            publishProgress(new ProgressUpdate(99, applicationContext.getString(R.string.lbl_startPlugins)));
            AppController appController = AppController.instance;
            // Creates the controller singleton if none exists yet. An existing instance is reused.
            if (appController == null) {
                AppController.instance = new AppController(18);
            }
            AppController.instance.startPlugins();
            // Detaches the tracker so this finished task stops receiving database progress.
            DBManager.sequenceCounter = null;
            publishProgress(new ProgressUpdate(100, applicationContext.getString(R.string.lbl_started)));
            Utility.sleepMillis(200L);
            return null;
        }
    }
}
