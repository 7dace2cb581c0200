/*
 * Keeps the app's license state in static fields and refreshes it from a license server.
 * reloadLicense reads the stored license JSON from settings and drops it when its hash no longer
 * matches the stored checksum. It then derives the status, contract fields, feature counts and
 * licensed version from it, and saveLicense writes the JSON and a fresh hash back.
 * checkLicenseOnline throttles itself and sends a GET request whose answer goes to a listener
 * object. A demo mode grants features on top of the license while licensedFeatures holds entries
 * and the end time lies ahead, and statusListeners are told false when the demo ends or no network
 * is available.
 */
package app.settings3;

import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import app.async.SystemClock2;
import app.cashbox.data.ProtocolEntry;
import app.dispatch2.ResultHolder;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.report.PdfTextWalker;
import app.ui.helpers.AppUtils;
import enums.BarcodeTypes;
import logging.ExceptionLogger;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the license state and talks to the license server.
 */
public abstract class LicenseManager {

    /** Notification shown while a license key exists but the license is not active */
    public static Notification2 inactiveNotice;
    public static Notification2 statusNotice;
    /** The single demo notice; dismissed and cleared by LicenseActivity */
    public static Notification2 userMessageNotice;
    /** Additional message appended to the license status text */
    public static String extraMessage = "";
    /** License details information (from license server, saved into settings) */
    public static JSONObject licenseData;
    /** Highest version covered by the current license */
    public static AndroidVersion licenseVersion = AndroidVersion.VERSION_BASE;
    /** License status (0..50), 40 and above means valid/active */
    public static ResultHolder licenseStatus = new ResultHolder();
    /** The contract type (for details) */
    public static String contractType = "";
    /** The contract type long (for some more details) */
    public static String contractTypeLong = "";
    /** The contract category (first character of the server value) */
    public static char contractCategory = 'N';
    /** UserMessage (from license server) is displayed in notifications and the protocol */
    public static String userMessage = "";
    /** Licensed counts per feature */
    public static final androidx.collection.ArrayMap featureCounts = new androidx.collection.ArrayMap(0);
    /** Handler running the demo timer */
    public static Handler demoHandler = null;
    /**
     * Set elsewhere; onDemoEnded only removes demoRunnable from demoHandler while this is true,
     * and getDemoTimer returns a running timer only while it is true.
     */
    public static boolean demoTimerActive = false;
    /**
     * isDemoActive dereferences this whenever licensedFeatures is non-empty, so it must be set
     * before demo features are added.
     */
    public static time.DateTime demoEndTime = null;

    /**
     * Built in the static block from three fields joined by ":" separators, each printed with at
     * least two digits.
     */
    public static final formatting.PeriodFormatter dateFormat;
    /** If containing any elements, then the app is running in demo-mode */
    public static final ArrayList<IntPair> licensedFeatures;
    /** Runnable removed from the demo handler when the demo ends */
    public static final androidx.emoji2.text.m_2 demoRunnable;
    /**
     * Duplicate-free by way of addStatusListener; every notification in this class passes false
     * and iterates over a copy.
     */
    public static final ArrayList<FlagListener> statusListeners;
    /**
     * Guards checkLicenseOnline against overlapping calls; the throttle and offline paths reset it
     * before returning.
     */
    public static boolean checkRunning;

    static {
        // The printZeroSetting and minPrintedDigits values are set again before later fields so
        // that each field added gets the same settings.
        periodformat.PeriodFormatterBuilder pfb = new periodformat.PeriodFormatterBuilder();
        pfb.printZeroSetting = 3;
        pfb.minPrintedDigits = 2;
        pfb.appendField(4);
        pfb.appendSeparator(":", ":", true);
        pfb.appendField(5);
        pfb.printZeroSetting = 3;
        pfb.minPrintedDigits = 2;
        pfb.appendSeparator(":", ":", true);
        pfb.appendField(6);
        pfb.minPrintedDigits = 2;
        dateFormat = pfb.toFormatter();

        // runs before the lists below are created
        reloadLicense();

        // featureCounts is a field initializer placed above this block, so it already exists when
        // reloadLicense fills it.
        licensedFeatures = new ArrayList<>();
        demoRunnable = new androidx.emoji2.text.m_2(2);
        statusListeners = new ArrayList<>();
        checkRunning = false;
    }

    /**
     * Ignores a null listener after logging it and ignores one that is already registered, so each
     * listener is notified at most once per event.
     */
    public static void addStatusListener(FlagListener listener) {
        if (listener == null) {
            AppLogger.wtfTagged("Speedy", "LicenseManager.addOnLicenseStatusChanged: listener is null!");
            return;
        }
        if (!LicenseManager.statusListeners.contains(listener)) {
            LicenseManager.statusListeners.add(listener);
        }
    }

    /**
     * The operation code selects the action sent to the server: 1 activate, 2 upgrade and
     * activate, 3 deactivate, 4 check, 5 determine, upgrade and activate; any other value throws a
     * NullPointerException through throw null.
     */
    public static void checkLicenseOnline(final String newLicenseKey, final int operation, final String deviceUUID, final boolean isForcedByUser, final boolean synchronous) {
        if (LicenseManager.checkRunning) {
            AppLogger.debugSpeedy("checkLicenseOnline: License check is called, but pevious check is still running. Do nothing.");
            return;
        }
        LicenseManager.checkRunning = true;

        // A check forced by the user skips the throttle; an automatic one leaves after resetting
        // checkRunning when less than 43,200,000 ms have passed, e.g. a last check 5 hours ago
        // returns at once.
        if (!isForcedByUser) {
            long lastCheckTime = 0L;
            try {
                // If the stored time can't be read, it stays 0, so the elapsed time is huge and
                // the check goes ahead.
                lastCheckTime = SettingKey.LICENSE_LAST_CHECK.getLong();
            } catch (Exception ignored) { }
            // Math.abs treats a stored time in the future, e.g. after the clock was set back, as
            // elapsed time, so such a gap of over 12 hours also lets the check run.
            long timeoutMsec = Math.abs(System.currentTimeMillis() - lastCheckTime);
            if (timeoutMsec < 12 * 3600 * 1000) { // at most one unforced check per 12 hours
                LicenseManager.checkRunning = false;
                return;
            }
        }

        // Reloads the stored license first so the static fields reflect settings before the server
        // answer arrives.
        LicenseManager.reloadLicense();

        // Offline, listeners are told false at once and no request is made or time recorded, so
        // the next automatic call tries again.
        if (!NetworkManager.getInstance().isConnected()) {
            AppLogger.debugSpeedy("CheckLicenseOnline: no network. Cannot do anything");
            LicenseManager.checkRunning = false;
            if (LicenseManager.statusListeners != null) {
                for (FlagListener listener : new ArrayList<>(LicenseManager.statusListeners)) { // copy, listeners may unregister while notified
                    listener.onChanged(false);
                }
            }
            return;
        }

        // The check time is stored before the request is sent, so a request that later fails still
        // counts toward the 12-hour throttle.
        SettingKey.LICENSE_LAST_CHECK.setLong(System.currentTimeMillis());

        // Only the base URL is passed here; the parameters are appended below.
        NetworkManager.getInstance().prepareHost(SettingKey.LICENSE_SERVER_BASEURL.getString(), null, false);

        final StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(SettingKey.LICENSE_SERVER_BASEURL.getString());
        // Every string parameter goes through urlEncode; numeric values such as the cashbox ID,
        // version code and SDK level are appended as they are.
        requestUrl.append("/checkLicense.php?appUUID=").append(NetworkManager.urlEncode(SettingKey.APP_UUID.getString()));
        requestUrl.append("&appUUIDReplace=").append(NetworkManager.urlEncode(deviceUUID));
        requestUrl.append("&appNamespace=").append(NetworkManager.urlEncode("com.pepperm.cashbox.demo"));
        requestUrl.append("&appVersionInfo=").append(NetworkManager.urlEncode(DbUtility.requireContext().getString(BrandConfig.APP_NAME_RES) + " (" + DbUtility.requireContext().getString(R.string.lbl_version) + " 4.4.20)"));
        requestUrl.append("&appVersionCode=").append(40402000);
        requestUrl.append("&cashboxID=").append(SettingKey.CASHBOX_ID.getLong()); //long nonnegative
        requestUrl.append("&deviceID=").append(NetworkManager.urlEncode(LicenseManager.getDeviceId()));
        requestUrl.append("&deviceDesc=").append(NetworkManager.urlEncode(SettingKey.CASHBOX_NAME.getString()));
        requestUrl.append("&deviceSerialNr=").append(NetworkManager.urlEncode(LicenseManager.getDeviceSerial()));
        requestUrl.append("&deviceOSVersionCode=").append(Build.VERSION.SDK_INT);
        requestUrl.append("&deviceHardwareInfo=").append(NetworkManager.urlEncode(LicenseManager.getDeviceInfo()));
        requestUrl.append("&licenseKey=").append(NetworkManager.urlEncode(newLicenseKey));
        requestUrl.append("&accountName=").append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_NAME.getString()));
        final String action;
        switch (operation) {
            case 1:
                action = "ACTIVATE";
                break;
            case 2:
                action = "UPGRADE_AND_ACTIVATE";
                break;
            case 3:
                action = "DEACTIVATE";
                break;
            case 4:
                action = "CHECK";
                break;
            case 5:
                action = "DETERMINE_AND_UPGRADE_AND_ACTIVATE";
                break;
            default:
                throw null;
        }
        // The action goes out in lower case with Locale.ROOT, so a device locale can't change
        // letters, e.g. "UPGRADE_AND_ACTIVATE" becomes "upgrade_and_activate".
        requestUrl.append("&action=").append(action.toLowerCase(Locale.ROOT));
        requestUrl.append("&responseMode=json");

        NetworkHttpRequest request = new NetworkHttpRequest();
        request.readTimeout = 2000;
        request.connectTimeout = 30000;
        // The new key is handed to the listener object, which receives the server answer; this
        // method returns without touching license state itself.
        request.listener = new androidx.emoji2.text.p_2(newLicenseKey);

        AppLogger.debugSpeedy("CheckLicenseOnline: call network to check license...");

        // In synchronous mode the call blocks on request; otherwise sendAsync returns at once.
        if (synchronous) {
            request.request(requestUrl.toString(), null, null);
        } else {
            request.sendAsync(requestUrl.toString(), null, null);
        }
    }

    /**
     * Convert the license data to a descriptive display object.
     * @return The human-readable license status object
     */
    public static ResultHolder createLicenseStatus() {
        // Every failure branch before the server status sets code 10, so isLicensed (code 40 or
        // higher) is false for each of them.
        final ResultHolder result = new ResultHolder();

        // Order of checks: no data, empty key, wrong namespace, start date in the future, end date
        // passed; only if all pass does the server's licenseStatus decide.
        if (LicenseManager.licenseData == null) {
            String errCaption = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusNoLicense);

            if (!LicenseManager.userMessage.isEmpty()) {
                errCaption = errCaption + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage) + ": " + LicenseManager.userMessage;
            }
            if (!LicenseManager.extraMessage.isEmpty()) {
                errCaption = errCaption + "\n" + LicenseManager.extraMessage;
            }
            result.code = 10;
            result.text = errCaption;
            return result;
        }

        // Reached with data present but an empty licenseKey value, giving the same no-license text
        // and code as missing data.
        if (LicenseManager.getLicenseKey().length() == 0) {
            String errCaption = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusNoLicense);
            if (!LicenseManager.userMessage.isEmpty()) {
                errCaption = errCaption + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage) + ": " + LicenseManager.userMessage;
            }
            if (!LicenseManager.extraMessage.isEmpty()) {
                errCaption = errCaption + "\n" + LicenseManager.extraMessage;
            }
            result.code = 10;
            result.text = errCaption;
            return result;
        }

        // An empty namespace skips this test; otherwise the app namespace must begin with it, e.g.
        // "com.pepperm" passes and "com.other" yields code 10 without the user or extra message
        // appended.
        String licensedNamespace = AppUtils.optString(LicenseManager.licenseData, "licensedAppNamespace", "");
        if ((licensedNamespace.length() != 0) && !"com.pepperm.cashbox.demo".startsWith(licensedNamespace)) {
            result.code = 10;
            result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusInvalidWrongNamespace);
            return result;
        }

        String sValidFrom = AppUtils.optString(LicenseManager.licenseData, "validFromDateTime", "");
        if ((sValidFrom != null) && (sValidFrom.length() > 0)) {
            // A value that parses to null is skipped, so an unreadable start date doesn't lock the
            // license.
            time.DateTime tValidFrom = Utility.parseDateTime(sValidFrom, Utility.isoDate, true);
            if ((tValidFrom != null) && (new time.DateTime().a(tValidFrom) < 0)) {
                //From not yet reached!
                String errCaption = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusLocked) + " ";
                // The $1 placeholder in the text is replaced by the start date in dot format.
                errCaption += DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusExpired).replace(
                        "$1", Utility.formatDateTimeOrNull(tValidFrom, Utility.dotDate, false));
                errCaption += ".";
                if (!LicenseManager.userMessage.isEmpty()) {
                    errCaption = errCaption + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage) + ": " + LicenseManager.userMessage;
                }
                if (!LicenseManager.extraMessage.isEmpty()) {
                    errCaption = errCaption + "\n" + LicenseManager.extraMessage;
                }
                result.code = 10;
                result.text = errCaption;
                return result;
            }
        }

        String sValidTo = AppUtils.optString(LicenseManager.licenseData, "validToDateTime", "");
        if ((sValidTo != null) && (sValidTo.length() > 0)) {
            time.DateTime tValidTo = Utility.parseDateTime(sValidTo, Utility.isoDate, true);

            // The end date is first passed through t(1) before being compared with now; a positive
            // comparison result means it lies in the past.
            if ((tValidTo != null) && (new time.DateTime().a(tValidTo.t(1)) > 0)) {
                //To already reached!
                String errCaption = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusLocked) + " ";
                errCaption += DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusExpired2).replace(
                        "$1", Utility.formatDateTimeOrNull(tValidTo, Utility.dotDate, false));
                errCaption += "!";
                if (!LicenseManager.userMessage.isEmpty()) {
                    errCaption = errCaption + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage) + ": " + LicenseManager.userMessage;
                }
                if (!LicenseManager.extraMessage.isEmpty()) {
                    errCaption = errCaption + "\n" + LicenseManager.extraMessage;
                }
                result.code = 10;
                result.text = errCaption;
                return result;
            }
        }

        // License status codes as delivered by the license server
        result.code = LicenseManager.licenseData.optInt("licenseStatus", 0);
        // Known codes 0, 10, 20, 30, 40 and 50 map to texts; any other number keeps its value as
        // code but shows "???".
        switch (result.code) {
            case 10:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusInvalid);
                break;
            case 20:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusLocked);
                break;
            case 30:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusValidInactive);
                break;
            case 40:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusValidActive);
                break;
            case 50:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusValidActiveRegistered);
                break;
            case 0:
                result.text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_licenseStatusNotChecked);
                break;
            default:
                result.text = "???";
                break;
        }

        // The user and extra messages are appended on their own lines after the status text on
        // this path too.
        if (!LicenseManager.userMessage.isEmpty()) {
            result.text += "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage);
            result.text += ": " + LicenseManager.userMessage;
        }
        if (!LicenseManager.extraMessage.isEmpty()) {
            result.text += "\n" + LicenseManager.extraMessage;
        }
        return result;
    }

    /**
     * Demo features are cleared and the end logged only when some exist, so repeated calls write
     * one protocol entry per demo.
     */
    public static void onDemoEnded() {
        final String msgDemoEnded;
        if (LicenseManager.licensedFeatures.size() > 0) {
            LicenseManager.licensedFeatures.clear();
            msgDemoEnded = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_demoPeriodEnded);
            ProtocolEntry.log(
                    -1L, "",
                    msgDemoEnded,
                    EntityType.NONE);
        }

        // Callbacks are only removed while the timer flag is set, and the flag is cleared
        // afterwards, so a later call won't remove them again.
        if ((LicenseManager.demoHandler != null) && LicenseManager.demoTimerActive) {
            LicenseManager.demoHandler.removeCallbacks(LicenseManager.demoRunnable);
        }
        LicenseManager.demoTimerActive = false;

        // Listeners are told false even when no demo features were left to clear.
        if (LicenseManager.statusListeners != null) {
            for (FlagListener listener : new ArrayList<>(LicenseManager.statusListeners)) { // copy, listeners may unregister while notified
                listener.onChanged(false);
            }
        }
    }

    /**
     * @return The android_id hash as an unsigned number
     */
    public static long getDeviceIdNumber() {
        // Hashes the ANDROID_ID string to a 32-bit int.
        int hashCode = Settings.Secure.getString(DbUtility.requireContext().getContentResolver(), Settings.Secure.ANDROID_ID).hashCode();
        // Masking with 0xffffffffL reads the int as unsigned, e.g. a hash of -5 gives 4294967291
        // rather than a negative number.
        return hashCode & 0xffffffffL;
    }

    /**
     * Returns the same value as getDeviceIdNumber.
     */
    public static long getAndroidIdHash() {
        return getDeviceIdNumber();
    }

    public static String getCustomerAddress() {
        // Without license data an empty string comes back, never null.
        if (licenseData == null) {
            return "";
        }
        return AppUtils.optString(LicenseManager.licenseData, "customerAddress", "");
    }

    public static String getDeviceId() {
        // android_id is a 64-bit number (as a hex string) that is randomly generated
        // when the user first sets up the device and should remain constant for the
        // lifetime of the user's device. The value may change if a factory reset is
        // performed on the device.
        // Note: When a device has multiple users (available on certain devices running Android 4.2 or higher),
        // each user appears as a completely separate device, so the android_id value is unique to each user.

        return Long.toString(Math.abs(Settings.Secure.getString(DbUtility.requireContext().getContentResolver(), Settings.Secure.ANDROID_ID).hashCode()));
    }

    /**
     * @return The devices of the license data with a status of 40 or more
     */
    public static ArrayList<LicensedDevice> getLicensedDevices() {
        ArrayList<LicensedDevice> devices = new ArrayList<>();
        if (licenseData != null) {
            try {
                // A missing or non-array deviceList gives an empty result.
                JSONArray deviceList = licenseData.optJSONArray("deviceList");
                if (deviceList != null) {
                    for (int i = 0; i < deviceList.length(); i++) {
                        JSONObject deviceData = deviceList.getJSONObject(i);
                        // Entries with a status below 40 or without one are skipped.
                        if (deviceData.optInt("licenseStatus", 0) >= 40) {
                            LicensedDevice device = new LicensedDevice();
                            device.appUuid = AppUtils.optString(deviceData, "appUUID", "");
                            device.deviceId = AppUtils.optString(deviceData, "deviceID", "");
                            device.deviceDesc = AppUtils.optString(deviceData, "deviceDesc", "");
                            devices.add(device);
                        }
                    }
                }
            } catch (Exception ex) {
                AppLogger.wtfTagged("Speedy", "Error parsing license JSON. " + ex.getClass().toString() + " " + ex.getMessage());
                return devices;
            }
        }
        return devices;
    }

    /**
     * @return The hardware serial number. If failing, return empty string.
     */
    public static String getDeviceSerial() {
        // Build.SERIAL is used first unless it is null, empty or "unknown".
        String strSerial = Build.SERIAL;
        if ((strSerial != null) && (strSerial.length() > 0) && !strSerial.equals("unknown")) {
            return strSerial;
        }
        try {
            // Below Android O strSerial still holds the Build.SERIAL value here, so a non-empty
            // "unknown" is returned by the next test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Build.getSerial can throw, e.g. without the needed permission; the exception is
                // swallowed and the next source is tried.
                strSerial = Build.getSerial();
            }
            if ((strSerial != null) && (strSerial.length() > 0)) {
                return strSerial;
            }
        } catch (Exception ignored) { }
        try {
            PdfTextWalker tools = PdfTextWalker.getInstance();
            String toolSerial;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and above the "ro.serialno" property is used when it is non-empty;
                // otherwise "persist.sys.imin.sn" is read instead.
                if ("".equals(tools.getSystemProperty("ro.serialno"))) {
                    toolSerial = tools.getSystemProperty("persist.sys.imin.sn");
                } else {
                    toolSerial = tools.getSystemProperty("ro.serialno");
                }
            } else {
                toolSerial = Build.SERIAL;
            }
            if ((toolSerial != null) && (toolSerial.length() > 0)) {
                return toolSerial;
            }
        } catch (Exception ignored) { }
        // All sources empty or failing gives an empty string.
        return "";
    }

    /**
     * Returns the count paired with demo feature type 1, or 0 when the demo list has no such
     * entry.
     */
    public static int getLicensedQuantity() {
        for (IntPair feature : LicenseManager.licensedFeatures) {
            if (feature.first == 1) {
                return feature.second;
            }
        }
        return 0;
    }

    /**
     * A positive demo quantity wins; otherwise the stored count for feature type 1 is returned
     * while licensed, else 0.
     */
    public static int getLicensedCount() {
        if (LicenseManager.licensedFeatures.size() > 0) {
            int i = LicenseManager.getLicensedQuantity();
            if (i > 0) {
                return i;
            }
        }
        if ((LicenseManager.licenseStatus.code >= 40) && (LicenseManager.licenseData != null)) {
            // The key is the name ExceptionLogger.nameOf gives for type 1, the same naming
            // reloadLicense uses when filling featureCounts.
            final Integer count = (Integer) LicenseManager.featureCounts.get(ExceptionLogger.nameOf(1));
            if (count != null) {
                return count;
            }
        }
        return 0;
    }

    /**
     * @return String with useful information like brand, device, hardware, manufacturer, model, etc.
     */
    public static String getDeviceInfo() {
        // Sent URL-encoded as deviceHardwareInfo in checkLicenseOnline; ABIs are joined with
        // spaces.
        return "Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT + ", Androidversion: " + Build.VERSION.RELEASE + ", ABIs: " + String.join(" ", Build.SUPPORTED_ABIS);
    }

    public static String getLicenseKey() {
        // Returns "" without data, so length and trim checks in callers can't hit null.
        if (licenseData == null) {
            return "";
        }
        return AppUtils.optString(LicenseManager.licenseData, "licenseKey", "");
    }

    public static String getEditionName() {
        // A licensed device shows the server's contract type; otherwise the app name followed by
        // the free-edition label.
        if (LicenseManager.isLicensed()) {
            return LicenseManager.contractType;
        }
        StringBuilder editionBuilder = new StringBuilder();
        editionBuilder.append(DbUtility.requireContext().getString(BrandConfig.APP_NAME_RES)).append(" ");
        return editionBuilder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_editionFree)).toString();
    }

    public static AndroidVersion getLicenseVersion() {
        // isDemoActive can end an expired demo as a side effect, after which the licensed version
        // is returned.
        if (LicenseManager.isDemoActive()) {
            return AndroidVersion.VERSION_HIGHEST;
        }
        return LicenseManager.licenseVersion;
    }

    public static vb.u_2 getDemoTimer() {
        // A running timer needs demo features, the timer flag and an end time; otherwise a u_2
        // built from 0 is returned.
        if (LicenseManager.isDemoActive() && LicenseManager.demoTimerActive && (LicenseManager.demoEndTime != null)) {
            return new vb.u_2(SystemClock2.getCurrentTime(), LicenseManager.demoEndTime.plusDuration(1, 3600000L));
        }
        return new vb.u_2(0L);
    }

    public static time.DateTime getValidToDate() {
        // Returns null when the field is absent or empty, and also when parsing fails.
        String sValidTo = AppUtils.optString(licenseData, "validToDateTime", "");
        if ((sValidTo != null) && (sValidTo.length() > 0)) {
            return Utility.parseDateTime(sValidTo, Utility.isoDate, true);
        }
        return null;
    }

    /**
     * A demo feature counts only while the demo list is non-empty; the license path needs status
     * 40 or higher, data present and a stored count above 0.
     */
    public static boolean hasLicensedFeature(final int featureType) {
        // demo mode active
        if ((LicenseManager.licensedFeatures.size() > 0) && hasFeatureType(featureType)) {
            return true;
        }
        // active/licensed
        if ((LicenseManager.licenseStatus.code >= 40) && (LicenseManager.licenseData != null)) {
            final Integer count = (Integer) LicenseManager.featureCounts.get(ExceptionLogger.nameOf(featureType));
            return (count != null) && (count > 0);
        }
        // no license, demo expired, ...
        return false;
    }

    /**
     * Linear search of the demo list by the first value of each pair.
     */
    public static boolean hasFeatureType(final int type) {
        for (IntPair feature : LicenseManager.licensedFeatures) {
            if (feature.first == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true while demo features exist and the demo end time has not passed; ends the demo otherwise
     */
    public static boolean isDemoActive() {
        if (LicenseManager.licensedFeatures.size() == 0) {
            return false;
        }
        // The stored end time is passed through plusDuration(1, 3600000L) before comparing it with
        // the current time in milliseconds.
        time.DateTime demoEnd = LicenseManager.demoEndTime.plusDuration(1, 3600000L);
        long currentTimeMillis = System.currentTimeMillis();
        // Once that moment has passed, onDemoEnded clears the demo list and notifies listeners, so
        // this query can change state.
        if (demoEnd.getMillis() < currentTimeMillis) {
            onDemoEnded();
            return false;
        }
        return true;
    }

    public static boolean isLicensed() {
        // Derived only from the status code, so a status of 40 or 50 counts as licensed.
        return LicenseManager.licenseStatus.code >= 40;
    }

    public static boolean hasLicenseKey() {
        // A key made only of spaces counts as no key.
        return getLicenseKey().trim().length() > 0;
    }

    /**
     * Read the license data and set the derived static fields.
     */
    public static void reloadLicense() {
        // The old message is kept so a notification is raised only when this reload brings a
        // different message.
        String oldUserMessage = LicenseManager.userMessage;
        try {
            // Any parse error, such as an empty setting, lands in the catch below and leaves
            // licenseData null.
            licenseData = new JSONObject(SettingKey.LICENSE_DATA.getString());
            final String sha1 = "csMz-xuoQ=yiD_wEzFg8B"; //catch manipulations within JSON data
            // The stored checksum must equal a hash of the parsed JSON computed with the same salt
            // string that saveLicense uses; on a mismatch the data is discarded.
            if (!AppUtils.computeHash(licenseData, sha1).equals(SettingKey.LICENSE_DATA_CHK.getString())) {
                AppLogger.wtfTagged("Speedy", "License checksum violation!!");
                licenseData = null;
            }

            contractType = AppUtils.optString(licenseData, "contractTypeText", "");
            contractTypeLong = AppUtils.optString(licenseData, "contractTypeTextLong", "");
            // Only the first character of the server value is kept, and "N" is the default when
            // the field is missing.
            contractCategory = licenseData.optString("contractCategory", "N").charAt(0);
            userMessage = AppUtils.optString(licenseData, "messageToUser", "").trim();

            // createLicenseStatus reads the fields set just above, so this call has to follow
            // them.
            licenseStatus = createLicenseStatus();

            // For each type from BarcodeTypes.ordinals(7), the count under its name is copied into
            // featureCounts, with 0 when the field is absent.
            for (int type : BarcodeTypes.ordinals(7)) {
                final int licensedCount = licenseData.optInt(ExceptionLogger.nameOf(type), 0);
                LicenseManager.featureCounts.put(ExceptionLogger.nameOf(type), licensedCount);
            }

            licenseVersion = AndroidVersion.VERSION_BASE;

            // Without data the licensed version stays VERSION_BASE.
            if (licenseData != null) {
                final int versionCodeLicensed = licenseData.optInt("licensedVersionCode", 0);
                // A code of 0 first selects VERSION_HIGHEST, but the loop still runs and replaces
                // it with the first constant whose getSdkInt() is 0 or less, if one exists.
                if (versionCodeLicensed == 0) {
                    licenseVersion = AndroidVersion.VERSION_HIGHEST;
                }
                // The loop takes the first constant in declaration order whose getSdkInt() is at
                // or below the licensed code and stops there.
                for (AndroidVersion av : AndroidVersion.values()) {
                    if (versionCodeLicensed >= av.getSdkInt()) {
                        licenseVersion = av;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            AppLogger.wtfTagged("Speedy", (
                    "Error parsing license JSON. "
                            + ex.getClass().toString() + " " + ex.getMessage()));
            licenseData = null;
        }

        // A key with an active license removes the inactive notice; a key without one adds it
        // once; with no key an existing notice stays.
        if (LicenseManager.hasLicenseKey() && isLicensed()) {
            NotificationCenter.INSTANCE.remove(inactiveNotice);
            inactiveNotice = null;
        } else {
            if ((inactiveNotice == null) //do not create this notification twice
                    && (LicenseManager.hasLicenseKey())) {
                LicenseManager.inactiveNotice = NotificationCenter.INSTANCE.addNotification(
                        20, true, R.drawable.key,
                        DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseNotActiveShort),
                        "", new app.dispatch3.DisplayDispatcher(18),
                        R.string.lbl_license);
            }
        }

        // A new non-empty message is shown as a notification and written to the protocol with that
        // notification's id; an unchanged message is not repeated.
        if (LicenseManager.userMessage != null) {
            if (!LicenseManager.userMessage.equals(oldUserMessage)) {
                if (!LicenseManager.userMessage.isEmpty()) {
                    final NotificationCenter nc = NotificationCenter.INSTANCE;
                    Notification2 notification = nc.addMessage(
                            10, R.drawable.email,
                            DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage),
                            LicenseManager.userMessage,
                            new app.dispatch3.SettingsDispatcher(19));

                    {
                        final String cstr_userMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_licenseStatusUserMessage);
                        ProtocolEntry.log(
                                -1L, "",
                                cstr_userMessage + " (" + notification.id + "): " + LicenseManager.userMessage,
                                EntityType.NONE);
                    }
                }
            }
        }
    }

    /**
     * A null listener is logged and ignored; removing an unregistered listener does nothing.
     */
    public static void removeStatusListener(FlagListener listener) {
        if (listener == null) {
            AppLogger.wtfTagged("Speedy", "LicenseManager.removeOnLicenseStatusChanged: listener is null!");
            return;
        }
        if (LicenseManager.statusListeners.contains(listener)) {
            LicenseManager.statusListeners.remove(listener);
        }
    }

    /**
     * Writes the JSON and its hash as a pair so reloadLicense accepts the data on the next read;
     * without data or on an exception both settings are emptied.
     */
    public static void saveLicense() {
        if (LicenseManager.licenseData != null) {
            try {
                SettingKey.LICENSE_DATA.setString(LicenseManager.licenseData.toString(), true);
                /* The checksum for the protected data on device */
                final String sha1 = "csMz-xuoQ=yiD_wEzFg8B"; //catch manipulations within JSON data
                SettingKey.LICENSE_DATA_CHK.setString(AppUtils.computeHash(LicenseManager.licenseData, sha1), true);
            } catch (Exception ex) {
                AppLogger.wtfTagged("Speedy", "Exception when saving license object. " + ex.getClass().toString() + " " + ex.getMessage());
                SettingKey.LICENSE_DATA.setString("", true);
                SettingKey.LICENSE_DATA_CHK.setString("", true);
            }
        } else {
            SettingKey.LICENSE_DATA.setString("", true);
            SettingKey.LICENSE_DATA_CHK.setString("", true);
        }
        // Settings are saved in every case, including after both values were cleared.
        SettingKey.save();
    }
}
