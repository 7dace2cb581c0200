/*
 * Static helpers serve the startup of a cash register app and the plumbing around it: text
 * trimming and joining, currency code mapping, permission and app-op checks, cash drawer access, a
 * compact time decoder, barcode grid sampling, error-chain searches, locale choice and TLS
 * handshake capture. The largest helper, finalizeInit, runs the last startup stage. It reads and
 * writes SettingKey and LicenseManager state, may start the local HTTP API, shows license and
 * restart dialogs through the weakly held activity, and ends by finishing the DialogResult. Shared
 * state lives outside these helpers, in TypedName.cache, LogTag.recordPool and the settings store;
 * the helpers keep no state of their own.
 */
package app.startup2;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.emoji2.text.u_2;

import app.payment.AppIdentifier;
import app.payment.Environment2;
import payment.ErrorWrapper;
import app.payment.ResultException;


import support.collections.Collections2;
import collections.CollectionUtils;
import collections.ListUtil;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptCreate;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptGet;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptGetList;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptUpdate;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_root;
import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MyApplication;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import concurrent.ActionRunnable;
import concurrent.DataWriteTask;
import concurrent.ExchangeFinder;

import startup.DialogResult;

import transactions.CipherSuite;
import transactions.Handshake;
import transactions.PdfOutputTarget;

import app.receipt.layout.Labeled;
import app.receipt.layout.Zone;

import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogEnvironment;

import app.dispatch.Closeable2;
import app.dispatch.LoopHandler;
import app.dispatch.ActionResult;

import com.google.zxing.common.BitMatrix;
import bitmap.GridTransform;

import app.files2.FileHelper;
import app.files2.Utility;

import java.io.DataInput;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import app.startup.ConfigAction;
import app.startup.DialogDismissCallback;
import app.startup.StartupTask;
import app.startup.StatusUpdateCallback;

import app.log3.LogRecord2;
import app.log3.LogTag;

import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import org.json.JSONObject;

import datetime.DateDifference;
import time.DateTime;
import time.DateTimeValue;

import base.Callback;
import scan.WarpException;

import app.log.AppContextHolder;
import app.log.AppLogger;
import app.ui.helpers.AppUtils;
import app.async.SystemClock2;
import analytics.SoundPlayer;
import analytics.Sounds;
import app.group.SortComparator;
import app.cashbox.data.Document2;
import app.softwareupdate.SoftwareUpdateDefaults;
import app.softwareupdate.SoftwareUpdateManager;
import app.pelsavio.TaskRunnable;
import app.cashbox.ui.DialogDismissListener;
import app.model.tse.AlertDialog;
import http.HttpServerManager;
import app.helper.DbUtility;
import scanner.ActionDispatcher;
import billing.Store;
import billing.TypedName;
import text.StringHelper;
import text.Regions;
import text.TextUtils2;
import text.search.CertChainHolder;
import certs.CertificateUtil;
import common.TlsDefaults;
import common.ValueFormatter;
import compat.PackageNameProvider;
import app.tls.AbstractConverter;
import updates.AppController;
import app.misc.TaggedAdapter;
import device.DeviceInfo;
import device.DeviceUtils;
import services.BackgroundServices;
import app.scale.ScaleDriverProxy;
import app.scale.ScaleServiceHolder;
import listeners.SettingChangeListener;

/**
 * Subclasses supply the abstract callback hooks, while every static helper below can be called
 * without an instance.
 */
public abstract class AppStartup implements Callback {
    public abstract boolean isReady();

    public abstract void onStateChanged(ExchangeFinder expected, ExchangeFinder value);

    public abstract void onFailure(Throwable throwable);

    public abstract boolean onRequest(DataWriteTask dataWriteTask, ActionRunnable actionRunnable);

    public abstract void onThreadChanged(ExchangeFinder exchangeFinder, Thread thread);

    public abstract boolean onValue(DataWriteTask dataWriteTask, Object expected, Object value);

    public abstract View getViewById(int id);

    public abstract void onEvent(u_2 value);

    public abstract boolean onStatus(DataWriteTask dataWriteTask, ExchangeFinder expected, ExchangeFinder value);
    public static ActionDispatcher sharedRef = null;

    /**
     * Treats every char up to and including ' ' (space and all control characters) as blank, and
     * returns null rather than an empty string when nothing else remains, including for an empty
     * input; a null text throws from length().
     */
    public static String trimToNull(String text) {
        int length = text.length();
        int start = 0;
        while (true) {
            // Forward scan: start ends on the first non-blank index, or -1 when the whole text is
            // blank.
            if (start >= length) {
                start = -1;
                break;
            } else if (text.charAt(start) > ' ') {
                break;
            } else {
                start++;
            }
        }
        if (start == -1) {
            return null;
        }
        // Fast path: if the last char is not blank, only the leading side needs cutting, and an
        // untrimmed text is returned as the same instance.
        int end = length - 1;
        if (text.charAt(end) > ' ') {
            if (start == 0) {
                return text;
            }
            return text.substring(start);
        }
        // Backward scan stops at start, so end never passes the first kept char; e.g. "  ab "
        // gives start 2, end moves 4 to 3, result substring(2, 4) = "ab".
        while (true) {
            end--;
            if (end <= start || text.charAt(end) > ' ') {
                break;
            }
        }
        return text.substring(start, end + 1);
    }

    /**
     * A code of -1 means "use the configured currency" and goes through normalizeCurrencyCode with
     * the fallback enabled; the listed numeric codes map to fixed strings.
     */
    public static String currencyNameForCode(int code) {
        if (code == -1) {
            return normalizeCurrencyCode(SettingKey.CURRENCY.getString(), true);
        }
        String codeText = String.valueOf(code);
        switch (code) {
            case 203:
                return "";
            case 208:
                return "";
            case 348:
                return "";
            case 398:
                return "";
            case 643:
                return "";
            case 752:
                return "";
            case 756:
                return "";
            case 826:
                return "";
            case 840:
                return "";
            case 941:
                return "";
            case 946:
                return "";
            case 949:
                return "";
            case 978:
                return "";
            case 980:
                return "";
            case 985:
                return "";
            case 986:
                return "";
            // Any unlisted code, e.g. 999, is turned into a label from the "ISO Code: " prefix and
            // its decimal digits "999".
            default:
                return eu.elnerex.mapi.opi.ch.a_2.g("ISO Code: ", codeText);
        }
    }


    /**
     * Throws on a null currency, since trim() is called first.
     */
    public static String normalizeCurrencyCode(String currency, boolean fallbackToEuro) {

        String trim = currency.trim();

        // toUpperCase() uses the default locale, so matching runs on the trimmed upper-cased text;
        // " gbp " becomes "GBP".
        String upperCase = trim.toUpperCase();
        switch (upperCase) {
            // Each group of aliases ("$"/"USD"/"DOLLAR", the euro spellings, "CH"/"CHF") collapses
            // to one fixed result.
            case "$":
            case "USD":
            case "DOLLAR":
                return "";
            case "E":
            case "EU":
            case "€":
            case "EUR":
            case "EURO":
                return "";
            case "CH":
            case "CHF":
                return "";
            // These four codes are accepted as they are and fall through to return the upper-cased
            // input.
            case "BRL":
            case "GBP":
            case "PLN":
            case "SEK":
                break;
            // Unknown text is always logged; with fallbackToEuro the fixed fallback string is
            // returned, otherwise the upper-cased input is returned unchanged.
            default:
                if (fallbackToEuro) {
                    AppLogger.errorTagged("Speedy", "Currency.convertToISOCurrency: unknown currency " + upperCase + ". Fallback to EUR");
                    return "";
                }
                AppLogger.errorTagged("Speedy", "Currency.convertToISOCurrency: unknown currency ".concat(upperCase));
                break;
        }
        return upperCase;
    }

    /**
     * Maps the normalized configured currency to a numeric code; a string switch checks hashCode
     * first and equals second, so a collision cannot pick a wrong case.
     */
    public static long currencyNumericCode() {
        String currency = normalizeCurrencyCode(SettingKey.CURRENCY.getString(), true);
        switch (currency.hashCode()) {
            case 66044:
                if (currency.equals("")) {
                    return 986L;
                }
                break;
            case 66689:
                if (currency.equals("")) {
                    return 756L;
                }
                break;
            case 69026:
                if (currency.equals("")) {
                    return 978L;
                }
                break;
            case 70357:
                if (currency.equals("")) {
                    return 826L;
                }
                break;
            case 79314:
                if (currency.equals("")) {
                    return 985L;
                }
                break;
            case 81977:
                if (currency.equals("")) {
                    return 752L;
                }
                break;
            case 84326:
                if (currency.equals("")) {
                    return 840L;
                }
                break;
            default:
                break;
        }
        // Whatever matches no case, including unknown currencies, yields 978.
        return 978L;
    }

    /**
     * Builds a JSON object with the license data, hardware info and Android release and SDK level,
     * plus a nested "cashbox" object holding country, account name and the API flag, and returns
     * it as text.
     */
    public static String buildLicenseInfoJson() {
        JSONObject licenseJsonObj = new JSONObject();
        AppUtils.putJsonObject(licenseJsonObj, "licenseData", LicenseManager.licenseData);
        AppUtils.putString(licenseJsonObj, "hardwareInfo", LicenseManager.getDeviceInfo());
        AppUtils.putString(licenseJsonObj, "androidVersionName", Build.VERSION.RELEASE);
        AppUtils.putLong(licenseJsonObj, "androidVersionCode", Build.VERSION.SDK_INT);
        JSONObject cashboxJsonObj = new JSONObject();
        AppUtils.putString(cashboxJsonObj, "country", SettingKey.COUNTRY.getString());
        AppUtils.putString(cashboxJsonObj, "accountName", SettingKey.SERVICE_ACCOUNT_NAME.getString());
        AppUtils.putBoolean(cashboxJsonObj, "apiEnabled", SettingKey.API_ENABLED.getBoolean());
        AppUtils.putJsonObject(licenseJsonObj, "cashbox", cashboxJsonObj);
        return licenseJsonObj.toString();
    }

    // the prefix put in front of the digits depends on how many digits there are
    public static String toHexCode(int value) {
        // Locale.US keeps the upper-casing of hex letters independent of the device locale; e.g.
        // 255 gives "FF" (length 2), and a negative value keeps its '-' sign, so -1 gives "-1",
        // which also has length 2.
        String hex = Integer.toString(value, 16).toUpperCase(Locale.US);
        switch (hex.length()) {
            case 1:
                return "".concat(hex);
            case 2:
                return "".concat(hex);
            case 3:
                return "".concat(hex);
            default:
                return "".concat(hex);
        }
    }

    /**
     * Returns one shared TypedName per key from TypedName.cache, creating it on first use.
     */
    public static TypedName getOrCreateLogger(String name, String tag, Labeled labeled) {
        // A missing tag is taken from labeled.getName(), so labeled must be non-null whenever tag
        // is null.
        if (tag == null) {
            tag = labeled.getName();
        }
        ConcurrentHashMap cache = TypedName.cache;
        // With no name the key joins tag, ":" and labeled's string form; with a name the name
        // alone is the key, so the same name with other tags maps to one entry.
        String key = name == null ? tag + ":" + labeled : name;
        Object typedName = cache.get(key);
        if (typedName == null) {
            typedName = new TypedName(name == null ? "" : name, tag, labeled);
            // putIfAbsent settles a race between threads: if another thread stored an entry first,
            // its instance is returned and the newly built one is dropped.
            Object existing = cache.putIfAbsent(key, typedName);
            if (existing != null) {
                typedName = existing;
            }
        }
        return (TypedName) typedName;
    }
    /**
     * Only the exact, case-sensitive "GET" and "HEAD" count as reads; any other method, including
     * "get", counts as a write.
     */
    public static final boolean isWriteMethod(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * Null and CharSequence values go through append(CharSequence), which for StringBuilder
     * appends "null" for a null value; Character is appended as a char and anything else via
     * String.valueOf.
     */
    public static void appendValue(StringBuilder sb, Object value, ValueFormatter valueFormatter) throws IOException {
        if (!(value == null ? true : value instanceof CharSequence)) {
            if (!(value instanceof Character)) {
                ((Appendable) sb).append((CharSequence) String.valueOf(value));
                return;
            }
            ((Appendable) sb).append(((Character) value).charValue());
            return;
        }
        ((Appendable) sb).append((CharSequence) value);
    }

    public static void walkViewParents(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        if (inputConnection != null && editorInfo.hintText == null) {
            ViewParent parent = textView.getParent();
            while (parent instanceof View) {
                parent = parent.getParent();
            }
        }
    }

    /**
     * A null packageName is replaced by a fixed prefix instead of throwing.
     */
    public static final ArrayList createServerTargets(String packageName) {
        String prefix;
        if (packageName == null) {
            prefix = "";
        } else {
            prefix = "".concat(packageName);
        }
        // The null slots in the array are removed by filterNotNull, leaving three ANY, two SANDBOX
        // and one PRODUCTION identifier.
        return ListUtil.filterNotNull(new AppIdentifier[]{null, null, new AppIdentifier(prefix, Environment2.ANY, "dev"), new AppIdentifier(prefix, Environment2.ANY, ""), new AppIdentifier(prefix, Environment2.ANY, "staging"), null, new AppIdentifier(prefix, Environment2.SANDBOX, "test"), new AppIdentifier(prefix, Environment2.SANDBOX, "sandbox"), new AppIdentifier(prefix, Environment2.PRODUCTION, null)});
    }

    /**
     * Builds a name from the package name with "." replaced by "_", the role (or "trace" when it
     * is null) and a trailing "_".
     */
    public static String buildTraceName(Application application, String appRole) {
        return StringHelper.concat(Regions.replace(application.getPackageName(), ".", "_"), "_", appRole == null ? "trace" : appRole, "_");
    }

    /**
     * Returns -1 when the permission itself is denied, -2 when its app-op is not allowed, and 0
     * otherwise; these match PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED, plus -2 for
     * the op case.
     */
    public static int checkAppOpPermission(Context context, String permission) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        // Context.checkPermission returns -1 (PERMISSION_DENIED) for a permission this process
        // lacks.
        if (context.checkPermission(permission, myPid, myUid) == -1) {
            return -1;
        }
        // Permissions without an app-op are decided by the plain check alone.
        String permissionToOp = AppOpsManager.permissionToOp(permission);
        if (permissionToOp == null) {
            return 0;
        }
        // With no package name, the first package registered for this uid is used, and a uid with
        // no packages is treated as denied.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        int currentUid = android.os.Process.myUid();
        String callingPackage = context.getPackageName();
        int noteOp;
        if (currentUid == myUid && Objects.equals(callingPackage, packageName)) {
            // From API 29 the op is checked for the binder calling uid and then, if that is
            // allowed (mode 0), again for this app's own uid and resolved package name.
            if (Build.VERSION.SDK_INT >= 29) {
                AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
                int callingUid = Binder.getCallingUid();
                int ignoredMode = 1;
                // A missing AppOpsManager is treated as mode 1 (MODE_IGNORED), which ends in -2.
                if (appOpsManager == null) {
                    noteOp = 1;
                } else {
                    noteOp = appOpsManager.checkOpNoThrow(permissionToOp, callingUid, packageName);
                }
                if (noteOp == 0) {
                    String ownPackageName = PackageNameProvider.resolvePackageName(context);
                    noteOp = appOpsManager != null ? appOpsManager.checkOpNoThrow(permissionToOp, myUid, ownPackageName) : ignoredMode;
                }
            } else {
                // Before API 29 noteProxyOpNoThrow is used, which also records the op use.
                noteOp = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionToOp, packageName);
            }
        } else {
            noteOp = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionToOp, packageName);
        }
        // Any mode other than MODE_ALLOWED (0) is reported as -2.
        if (noteOp != 0) {
            return -2;
        }
        return 0;
    }

    /**
     * Reads whether the cash drawer is open; any failure gives false, so "closed" and "unknown"
     * look the same to callers.
     */
    public static boolean isCashBoxOpen(Context context) {
        DeviceUtils.getInstance();
        try {
            // Below API 33 the state comes from DeviceUtils; from 33 on it comes from a vendor
            // system service reached by reflection.
            if (Build.VERSION.SDK_INT < 33) {
                return DeviceUtils.readCashBoxState();
            }
            Object systemService = context.getSystemService("iminservice");
            boolean booleanValue = (Boolean) Class.forName("android.app.iMinServiceManager")
                    .getMethod("isCashBoxOpen").invoke(systemService);
            Log.d("opencashBox", "openCashBox: state1=" + booleanValue);
            return booleanValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the cash drawer. From API 33 it uses the vendor service by reflection; below that it
     * writes a command through a spawned process. Failures are logged and never rethrown.
     */
    public static void openCashBox(Context context) {
        DeviceUtils.getInstance();
        OutputStream stream = null;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Object systemService = context.getSystemService("iminservice");
                Class<?> serviceManagerClass = Class.forName("android.app.iMinServiceManager");
                ((Boolean) serviceManagerClass.getMethod("isCashBoxOpen").invoke(systemService)).booleanValue();
                Log.d("opencashBox", "iMinServiceManager is " + systemService);
                // The isCashBoxOpen result read just before is discarded; only the openCashBox
                // call acts on the drawer.
                serviceManagerClass.getMethod("openCashBox").invoke(systemService);
                Log.d("opencashBox", "openCashBox: ok");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DeviceInfo.getInstance();
        // The device property, model and board platform together choose which control file the
        // "echo 1" command targets.
        String device = DeviceInfo.getProperty("persist.sys.device");
        String model = DeviceInfo.getInstance().getModel();
        // the drawer is opened by writing to a device specific control file
        String command;
        if (!model.equals("") && !model.equals("") && !model.equals("Falcon 1") && !model.equals("")) {
            DeviceInfo.getInstance();
            if (!DeviceInfo.getProperty("ro.board.platform").equalsIgnoreCase("")) {
                if (device.contains("") && device.contains("")) {
                    command = "echo 1 > /sys/devices/platform/112b1000.usb/cashbox_en \n";
                } else {
                    command = "echo 1 > /sys/class/neostra_gpioctl/dev/gpioctl \n";
                }
            } else {
                command = "echo 1 > /sys/extcon-usb-gpio/cashbox_en \n";
            }
        } else {
            command = "echo 1 > /sys/extcon-usb-gpio/cashbox_en \n";
        }
        try {
            // The command is written to the standard input of the spawned process and flushed.
            stream = Runtime.getRuntime().exec("").getOutputStream();
            stream.write(command.getBytes());
            stream.flush();
            Log.d("iminLib", " ".concat(command));
        } catch (Exception e) {
            Log.d("iminLib", "" + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.d("iminLib", "close stream faild :" + e.getMessage());
                }
            }
        }
    }

    // the two top bits of the first byte select the unit: 30 minutes, minutes, seconds or a raw long
    public static long readMillis(DataInput input) throws IOException {
        // Reads one tag byte and then 0, 3, 4 or 8 more bytes depending on the unit.
        int first = input.readUnsignedByte();
        int units = first >> 6;
        long value;
        long unitMillis;
        // Unit 0 uses no further bytes: first << 26 >> 26 sign-extends the low 6 bits to -32..31,
        // e.g. 0x3F gives -1 and thus -1800000 ms.
        if (units != 1) {
            if (units != 2) {
                if (units == 3) {
                    return input.readLong();
                }
                value = first << 26 >> 26;
                unitMillis = 1800000L;
            } else {
                // Unit 2 places the low 6 bits of the tag above four further bytes, giving a
                // signed count of seconds.
                value = (long) first << 58 >> 26 | input.readUnsignedByte() << 24
                        | input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
                unitMillis = 1000L;
            }
        } else {
            // Unit 1 sign-extends the low 6 bits into the top of a 30-bit value and adds three
            // more bytes as minutes; e.g. 0x40 0x00 0x00 0x02 gives 2 * 60000 = 120000 ms.
            int high = first << 26 >> 2 | input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8;
            value = input.readUnsignedByte() | high;
            unitMillis = 60000L;
        }
        // For unit 3 the 8-byte long after the tag is already milliseconds, and the tag's low bits
        // are ignored.
        return value * unitMillis;
    }

    /**
     * Samples a dimensionX by dimensionY grid from image through a projective transform, one row
     * at a time, and throws the shared WarpException for bad sizes or points that fall too far
     * outside.
     */
    public static BitMatrix sampleGrid(BitMatrix image, int dimensionX, int dimensionY, GridTransform transform) throws WarpException {
        if (dimensionX <= 0 || dimensionY <= 0) {
            throw WarpException.INSTANCE;
        }
        // Point buffer holds x,y pairs for one row, so its length is twice the column count.
        BitMatrix bits = new BitMatrix(dimensionX, dimensionY);
        int pointCount = dimensionX * 2;
        float[] points = new float[pointCount];
        // Each cell is sampled at its center, so column x of row y starts as (x + 0.5, y + 0.5).
        for (int y = 0; y < dimensionY; y++) {
            float yValue = y + 0.5F;
            for (int x = 0; x < pointCount; x += 2) {
                points[x] = x / 2 + 0.5F;
                points[x + 1] = yValue;
            }
            float a = transform.a;
            float b = transform.b;
            float c = transform.c;
            float d = transform.d;
            float e = transform.e;
            float f = transform.f;
            float g = transform.g;
            float h = transform.h;
            float i = transform.i;
            // Projective mapping: x' = (a*x + d*y + g) / (c*x + f*y + i) and y' = (b*x + e*y + h)
            // with the same denominator, computed in place over the pairs.
            for (int k = 0; k < pointCount; k += 2) {
                float px = points[k];
                int yIndex = k + 1;
                float py = points[yIndex];
                float denominator = f * py + c * px + i;
                points[k] = (d * py + a * px + g) / denominator;
                points[yIndex] = (py * e + px * b + h) / denominator;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // points just outside the image are moved onto its border, from the start and from the end
            boolean nudged = true;
            // The scan goes on only while points still need moving, and stops at the first point
            // that lies inside on both axes.
            for (int k = 0; k < pointCount && nudged; k += 2) {
                int px = (int) points[k];
                int yIndex = k + 1;
                int py = (int) points[yIndex];
                // Casting truncates toward zero, so only coordinates below -1.0 or at width+1 and
                // beyond throw; e.g. -0.5 becomes 0 and passes.
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw WarpException.INSTANCE;
                }
                // A coordinate exactly one cell outside is clamped onto the border, e.g. with
                // width 100, 100.3 truncates to 100 and becomes 99.
                if (px == -1) {
                    points[k] = 0.0F;
                    nudged = true;
                } else if (px != width) {
                    nudged = false;
                } else {
                    points[k] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[yIndex] = 0.0F;
                } else {
                    if (py != height) {
                        continue;
                    }
                    points[yIndex] = height - 1;
                }
                nudged = true;
            }
            nudged = true;
            // The same clamping runs from the last point backwards, since the transformed row may
            // leave the image at either end.
            for (int k = pointCount - 2; k >= 0 && nudged; k -= 2) {
                int px = (int) points[k];
                int yIndex = k + 1;
                int py = (int) points[yIndex];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw WarpException.INSTANCE;
                }
                if (px == -1) {
                    points[k] = 0.0F;
                    nudged = true;
                } else if (px != width) {
                    nudged = false;
                } else {
                    points[k] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[yIndex] = 0.0F;
                } else {
                    if (py != height) {
                        continue;
                    }
                    points[yIndex] = height - 1;
                }
                nudged = true;
            }
            // Interior points were not range-checked, so an out-of-range read is turned into
            // WarpException instead of escaping as an index error.
            for (int k = 0; k < pointCount; k += 2) {
                try {
                    if (image.get((int) points[k], (int) points[k + 1])) {
                        bits.set(k / 2, y);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw WarpException.INSTANCE;
                }
            }
        }
        return bits;
    }

    /**
     * Returns null for null, leaves a Closeable2 as is, and wraps any other plain Handler in a
     * LoopHandler using the async flag.
     */
    public static final Handler wrapHandler(Handler handler, boolean async) {
        if (handler == null) {
            return null;
        }
        if (!(handler instanceof LoopHandler)) {
            return handler instanceof Closeable2 ? handler : new LoopHandler("softpay-thread", handler, async, false, null, null);
        }
        // An existing LoopHandler is kept when the current thread has no looper or already runs
        // its looper; otherwise it is rebuilt on the current thread's looper with the same name,
        // flags, stats and outbound.
        LoopHandler loopHandler = (LoopHandler) handler;
        Looper myLooper = Looper.myLooper();
        return (myLooper == null || myLooper.equals(loopHandler.getLooper())) ? loopHandler : new LoopHandler(loopHandler.name, new Handler(myLooper), loopHandler.verbose, loopHandler.quitOnShutdown, loopHandler.getRequestStats(), loopHandler.getOutbound());
    }

    /**
     * Recursively searches obj and everything it wraps for an ActionResult whose priority equals
     * id; null and unrelated types give false.
     */
    public static final boolean containsErrorCode(int id, Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ActionResult) {
            if (((ActionResult) obj).getPriority() == id) {
                return true;
            }
            // From an ActionResult the search follows its error to the first nested
            // ResultException detail; comparing with obj stops a record that points back at
            // itself.
            ActionResult cause = unwrapFailure(((ActionResult) obj).takeError());
            if (cause != null && !cause.equals(obj)) {
                return containsErrorCode(id, cause);
            }
            return false;
        } else if (obj instanceof ResultException) {
            // For a ResultException both the detail record and the ordinary cause chain are
            // searched.
            return containsErrorCode(id, ((ResultException) obj).detail) || containsErrorCode(id, ((ResultException) obj).getCause());
        } else if (obj instanceof Throwable) {
            // A null or self-referencing cause ends the walk, which would otherwise recurse
            // without end.
            if (((Throwable) obj).getCause() == null || ((Throwable) obj).getCause() == obj) {
                return false;
            }
            return containsErrorCode(id, ((Throwable) obj).getCause());
        } else if (!(obj instanceof ErrorWrapper)) {
            return false;
        } else {
            // An ErrorWrapper is searched through its cause field.
            return containsErrorCode(id, ((ErrorWrapper) obj).cause);
        }
    }

    /**
     * Walks the cause chain and returns the detail of the first ResultException found; without
     * one, or at a null or self cause, returns null.
     */
    public static final ActionResult unwrapFailure(Throwable throwable) {
        if (throwable instanceof ResultException) {
            return ((ResultException) throwable).detail;
        }
        if (throwable == null || throwable.getCause() == null || throwable.getCause() == throwable) {
            return null;
        }
        return unwrapFailure(throwable.getCause());
    }

    /**
     * Finds the first ResultException in the cause chain and resolves its detail to the deepest
     * record; a chain ending in a null cause recurses once more with null and gives null.
     */
    public static final ActionResult findRootCause(Throwable throwable) {
        if (throwable != null) {
            if (throwable instanceof ResultException) {
                return findOriginalCause(((ResultException) throwable).detail);
            }
            if (!Objects.equals(throwable.getCause(), throwable)) {
                return findRootCause(throwable.getCause());
            }
        }
        return null;
    }

    /**
     * Follows record -> error ResultException -> detail repeatedly and returns the last record
     * reached, e.g. r1 whose error wraps r2, where r2's error is a plain exception, gives r2.
     */
    public static final ActionResult findOriginalCause(ActionResult requestRecord) {
        Throwable error = requestRecord == null ? null : requestRecord.takeError();
        ActionResult detail = error instanceof ResultException ? ((ResultException) error).detail : null;
        if (detail == null) {
            return requestRecord;
        }
        // A detail equal to the record itself stops the recursion.
        ActionResult original = detail.equals(requestRecord) ? requestRecord : findOriginalCause(detail);
        return original != null ? original : requestRecord;
    }

    /**
     * Joins two text parts without doubling what they share; a null first part counts as empty.
     */
    public static String joinWithSeparator(String delimiter, String first, String second) {
        String start = first == null ? "" : first;
        // If second is missing, blank, or already the trailing word of start, start is returned
        // unchanged.
        if (second == null || TextUtils2.isBlank(second) || endsWithWord(start, second)) {
            return start;
        }
        // When second already begins with start, second alone is the result.
        if (Regions.startsWith(second, start, false)) {
            return second;
        }
        if (start.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        // Whether start ends and second begins with a letter or digit decides whether the
        // delimiter is used and whether second's first char is dropped.
        boolean endsWithLetter = Character.isLetterOrDigit(start.charAt(TextUtils2.getLastIndex(start)));
        if (second.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        boolean startsWithLetter = Character.isLetterOrDigit(second.charAt(0));
        // When start ends with a letter or digit, the delimiter goes between the parts, and a
        // leading non-alphanumeric char of second is removed; e.g. "abc" and ".txt" combine start,
        // delimiter and "txt".
        if (endsWithLetter) {
            if (!startsWithLetter) {
                return aavax.xml.stream.a_2.y(start, delimiter, TextUtils2.drop(1, second));
            }
            return aavax.xml.stream.a_2.y(start, delimiter, second);
        } else if (!startsWithLetter) {
            // Both sides non-alphanumeric: second loses its first char, so "a." and "-b" give
            // "a.b".
            return start.concat(TextUtils2.drop(1, second));
        } else {
            return start.concat(second);
        }
    }

    /**
     * True if the chain holds code or any of the extra codes; an empty codes array checks code
     * alone.
     */
    public static final boolean hasErrorCodeInChain(Object obj, int code, int... codes) {
        if (containsErrorCode(code, obj)) {
            return true;
        }
        for (int otherCode : codes) {
            if (containsErrorCode(otherCode, obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the common leading part of all package names with trailing dots removed, or null for
     * a null or empty list or when the common part turns blank.
     */
    public static final String commonPackagePrefix(ArrayList<String> packageNames) {
        if (packageNames != null && !packageNames.isEmpty()) {
            Iterator<String> it = packageNames.iterator();
            String prefix = null;
            // The first name seeds the prefix, and each later name cuts it to the length both
            // share; continue jumps to the blank check in the loop condition.
            do {
                if (!it.hasNext()) {
                    if (prefix != null) {
                        // After all names, trailing '.' chars are cut, e.g. "com.a.x" and
                        // "com.a.y" share "com.a." and give "com.a"; a prefix made only of dots
                        // gives "".
                        int lastIndex = TextUtils2.getLastIndex(prefix);
                        String withoutDots;
                        while (true) {
                            if (-1 >= lastIndex) {
                                withoutDots = "";
                                break;
                            }
                            if (prefix.charAt(lastIndex) != '.') {
                                lastIndex++;
                                withoutDots = prefix.substring(0, lastIndex);
                                break;
                            }
                            lastIndex--;
                        }
                        if (withoutDots != null) {
                            return TextUtils2.trimEnd(withoutDots);
                        }
                        return null;
                    }
                    return null;
                }
                String next = it.next();
                if (prefix != null) {
                    int min = Math.min(prefix.length(), next.length());
                    int length;
                    // Characters are compared with equalsIgnoreCaseChar and its false flag until
                    // the first mismatch or the shorter length.
                    for (length = 0; length < min && AbstractConverter.equalsIgnoreCaseChar(prefix.charAt(length), next.charAt(length), false); length++) {}
                    int lastCommon = length - 1;
                    // If the cut would leave half of a surrogate pair, one more char is dropped so
                    // no broken code point remains.
                    if (TextUtils2.isSurrogateAt(lastCommon, prefix) || TextUtils2.isSurrogateAt(lastCommon, next)) {
                        length--;
                    }
                    prefix = prefix.subSequence(0, length).toString();
                    if (prefix != null) {
                        continue;
                    }
                }
                prefix = next;
            } while (!TextUtils2.isBlank(prefix));
        }
        return null;
    }

    /**
     * Last startup stage: it may divert to a mandatory update, otherwise starts services and the
     * local API, shows license and restart dialogs, and finishes dialogResult; the update path
     * returns before that finish.
     */
    public static void finalizeInit(ApplicationStartActivity applicationStartActivity, DialogResult dialogResult) {
        String message;
        // These results are unused; reading the static fields forces their classes to be
        // initialized at this point.
        SystemClock2.getCurrentTime();
        CustomerDisplayManagerHolder.manager.showWelcomeScreen();
        SoundPlayer soundPlayer = Sounds.instance;
        SortComparator documentCodec = Document2.CODEC;
        SoftwareUpdateManager softwareUpdateManager = SoftwareUpdateDefaults.DEFAULT_CONFIG;
        // The update path needs cloud sync and a deadline, plus at least one of hasExtra,
        // important or a non-null deadline.
        if (BrandConfig.ENABLE_CLOUD_SYNC && softwareUpdateManager.hasDeadline && !(!softwareUpdateManager.hasExtra && !softwareUpdateManager.important && softwareUpdateManager.deadline == null)) {
            Intent intent = new Intent(applicationStartActivity, ApplicationExitActivity.class);
            intent.putExtra("finishAndInstall", true);
            softwareUpdateManager.listener = new AppController(applicationStartActivity, dialogResult);
            FilePermissionHelper filePermissionHelper = applicationStartActivity.filePermissionHelper;
            String baseUrl = SettingKey.INSTALL_SERVER_BASEURL.getString();
            String trustedCertificates = SettingKey.TRUSTED_SERVER_CERTIFICATES.getString();
            // The listener is set before the dialog so the dialog can report back, and the intent
            // flags the exit activity to finish and install.
            softwareUpdateManager.showUpdateDialog(applicationStartActivity, filePermissionHelper, baseUrl, trustedCertificates, "com.example.cashbox.demo", "release", SettingKey.APP_UUID.getString(), buildLicenseInfoJson(), false, intent);
            return;
        }
        // Background services start only on the normal path, after the update check has passed.
        BackgroundServices.start(false, false);
        SettingKey settingKey = SettingKey.CASHBOX_ID;
        // A zero CASHBOX_ID means no id was stored yet, so a hash of the Android id is saved as
        // the new one.
        if (settingKey.getLong() == 0L) {
            long androidIdHash = LicenseManager.getAndroidIdHash();
            settingKey.setLong(androidIdHash);
            AppLogger.warn("AppInit.finalizeInit: created new CashboxID '" + androidIdHash + "'.");
        }
        if (ScaleDriverProxy.isConfigured()) {
            ScaleServiceHolder.INSTANCE.init(applicationStartActivity);
        }
        // The cache directory is cleared on every completed start.
        FileHelper.clearCacheDirectory();
        // The HTTP API starts only when enabled, with a licensed count of exactly 2 and a license
        // version of at least 3.4.
        if (SettingKey.API_ENABLED.getBoolean() && LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
            // Ports are set and handlers registered before startServer, so the server starts with
            // every route already mapped.
            HttpServerManager.port = SettingKey.API_PORT_NUMBER.getInt();
            HttpServerManager.httpsPort = SettingKey.API_PORT_NUMBER_HTTPS.getInt();
            HttpServerManager.registerHandler(HttpRequestHandler_root.class, "/");
            HttpServerManager.registerHandler(HttpRequestHandler_receiptCreate.class, "/api/receipt/create");
            HttpServerManager.registerHandler(HttpRequestHandler_receiptGet.class, "/api/receipt/get");
            HttpServerManager.registerHandler(HttpRequestHandler_receiptUpdate.class, "/api/receipt/update");
            HttpServerManager.registerHandler(HttpRequestHandler_receiptGetList.class, "/api/receipt/getlist");
            HttpServerManager.startServer(applicationStartActivity);
        }
        AppContextHolder appContextHolder = AppContextHolder.INSTANCE;
        SettingKey keyboardType = SettingKey.KEYBOARD_TYPE;
        appContextHolder.state = eu.elnerex.mapi.opi.ch.a_2.a(keyboardType.getString());
        keyboardType.addAction(new ConfigAction(0));
        boolean isLicensed = LicenseManager.isLicensed();
        String noDaysText = "";
        // A licensed state shows only a non-empty user message, behind its label; an unlicensed
        // state always adds the status text.
        if (isLicensed) {
            if (!LicenseManager.userMessage.isEmpty()) {
                StringBuilder sb = new StringBuilder("");
                StringHelper.appendResource(DbUtility.resources, R.string.lbl_licenseStatusUserMessage, sb, ": ");
                message = sb.append(LicenseManager.userMessage).toString();
            } else {
                message = "";
            }
        } else {
            message = "" + LicenseManager.licenseStatus.text;
        }
        // The expiry and stale-check logic runs only with a license key and add-ons enabled.
        if (LicenseManager.hasLicenseKey() && BrandConfig.ENABLE_ADDONS) {
            DateTime validToDate = LicenseManager.getValidToDate();
            int daysLeft = -1;
            int remainingDays;
            // Days left until valid-to are clamped at 0, and a missing date gives -1, so only 1 to
            // 7 days triggers the warning.
            if (validToDate == null) {
                remainingDays = -1;
            } else {
                remainingDays = DateDifference.between(new DateTime().withField(2), validToDate).days;
                if (remainingDays < 0) {
                    remainingDays = 0;
                }
            }
            if (remainingDays > 0 && remainingDays <= 7) {
                DateTime validToDate2 = LicenseManager.getValidToDate();
                if (validToDate2 != null) {
                    daysLeft = DateDifference.between(new DateTime().withField(2), validToDate2).days;
                    if (daysLeft < 0) {
                        daysLeft = 0;
                    }
                }
                // The warning combines the valid-to date, the days left as " (N days)" when known,
                // and a closing "!", then adds the user message on a new line.
                message = aavax.xml.stream.a_2.n(message).append(message.isEmpty() ? "" : " ")
                        .append(applicationStartActivity.getString(R.string.txt_licenseStatusExpired2)
                        .replace("$1",
                        new StringBuilder().append(Utility.formatDateTimeOrNull(LicenseManager.getValidToDate(), Utility.dotDate, false))
                        .append(daysLeft >= 0
                        ? aavax.xml.stream.a_2.l(daysLeft, " (", " ").append(applicationStartActivity.getString(R.string.lbl_days))
                        .append(")").toString() : noDaysText).toString())).append("!").toString();
                if (!LicenseManager.userMessage.isEmpty()) {
                    message = aavax.xml.stream.a_2.o(message, "\n")
                            .append(applicationStartActivity.getString(R.string.lbl_licenseStatusUserMessage)).append(": ")
                            .append(LicenseManager.userMessage).toString();
                }
            } else if (SystemClock2.checkClientTime().isUnreasonable()) {
                // With an unreasonable system clock, the age of the last license check cannot be
                // trusted, so the stale check is skipped.
                AppLogger.errorTagged("Speedy", "LicenseManager.isLastLicenseCheckTooOld: system clock is not reasonable! Skip isLastLicenseCheckTooOld()...");
            } else {
                long timeDiff = SystemClock2.getCurrentTime().millis - SettingKey.LAST_LICENSE_CHECK.getLong();
                // 7776000000 ms is 90 days; Math.abs also triggers when the stored check time lies
                // more than 90 days in the future, e.g. a check 100 days ago gives 8640000000.
                if (Math.abs(timeDiff) > 7776000000L) {
                    AppLogger.errorTagged("Speedy", "LicenseManager.isLastLicenseCheckTooOld: last license check is outdated! Time diff are " + timeDiff / 1000L / 60L / 60L / 24L + " days");
                    message = new StringBuilder().append(message).append(message.isEmpty() ? "" : " ")
                            .append(applicationStartActivity.getString(R.string.txt_licenseNetworkHint)).append("\n")
                            .append(LicenseManager.extraMessage).toString();
                    DateTime validToDate3 = LicenseManager.getValidToDate();
                    DateTime dateTime = new DateTime();
                    // A valid-to date more than 14 days away is discarded so the lines below can
                    // reset it.
                    if (validToDate3 != null && DateDifference.between(dateTime, validToDate3).days > 14) {
                        AppLogger.errorTagged("Speedy", "LicenseManager.blockLicenseKeySoon: current valid-to date is " + validToDate3.format(Utility.isoDate) + ". Too far in the future. Override it!");
                        validToDate3 = null;
                    }
                    // Without a valid-to date, the license is set to expire 14 days from now and
                    // saved.
                    if (validToDate3 == null) {
                        DateTimeValue plusDays = dateTime.plusDays(14);
                        try {
                            LicenseManager.licenseData.put("validToDateTime", plusDays.format(Utility.isoDate));
                        } catch (Exception e) {
                            AppLogger.errorTagged("Speedy", "LicenseManager.setValidTo: failed with " + String.valueOf(e.getClass()) + " " + e.getMessage());
                        }
                        LicenseManager.saveLicense();
                        AppLogger.errorTagged("Speedy", "LicenseManager.blockLicenseKeySoon: block license! Set valid-to date to " + plusDays.format(Utility.isoDate));
                    }
                    // The user message is cleared in memory and in the license data, then the
                    // license is saved again.
                    LicenseManager.userMessage = "";
                    try {
                        LicenseManager.licenseData.put("messageToUser", "");
                    } catch (Exception e) {
                        AppLogger.errorTagged("Speedy", "LicenseManager.setMessageToUser: failed with " + String.valueOf(e.getClass()) + " " + e.getMessage());
                    }
                    LicenseManager.saveLicense();
                }
            }
        }
        // The license dialog appears only for a non-empty message and only if the activity still
        // exists and is not finishing.
        if (!message.isEmpty()) {
            dialogResult.handled = false;
            ApplicationStartActivity licenseActivity = (ApplicationStartActivity) ((WeakReference) dialogResult.activityRef).get();
            if (licenseActivity != null && !licenseActivity.isFinishing()) {
                AlertDialog alertDialog = new AlertDialog(licenseActivity);
                licenseActivity.storagePermissionDialog = alertDialog;
                alertDialog.setTitle(R.string.lbl_license);
                alertDialog.setTitleIcon(R.drawable.warning);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                // The dismiss listener gets mode 1 here and mode 0 for the restart warning below.
                alertDialog.setOnDismissListener(new DialogDismissListener(dialogResult, licenseActivity, 1));
                alertDialog.show();
            }
        }
        // Battery and background-data settings are only logged; any exception is caught so it
        // cannot stop startup.
        try {
            PowerManager powerManager = (PowerManager) applicationStartActivity.getSystemService("power");
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(applicationStartActivity.getPackageName());
            AppLogger.warn("AppInit.finalizeInit: ignoring battery optimizations is set to " + isIgnoringBatteryOptimizations + ". We want it to be true.");
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationStartActivity.getSystemService("connectivity");
            // Status 1 is RESTRICT_BACKGROUND_STATUS_DISABLED and 3 is ENABLED; any other value is
            // logged as the whitelisted state.
            if (connectivityManager.getRestrictBackgroundStatus() == 1) {
                AppLogger.warn("AppInit.finalizeInit: Permission RestrictBackground has status: RESTRICT_BACKGROUND_STATUS_DISABLED. This is the ideal status.");
            } else if (connectivityManager.getRestrictBackgroundStatus() == 3) {
                AppLogger.warn("AppInit.finalizeInit: Permission RestrictBackground has Status: RESTRICT_BACKGROUND_STATUS_ENABLED. Not ideal, we want _STATUS_DISABLED");
            } else {
                AppLogger.warn("AppInit.finalizeInit: Permission RestrictBackground has Status: RESTRICT_BACKGROUND_STATUS_WHITELISTED. Not ideal, we want _STATUS_DISABLED");
            }
        } catch (Exception e) {
            AppLogger.errorException("AppInit.finalizeInit: Exception while checking power management settings.", e);
        }
        // The previous flag is read before it is set to true and saved, so a true value means it
        // was already set by an earlier start and not cleared since.
        SettingKey cashboxStarted = SettingKey.CASHBOX_STARTED;
        boolean wasStarted = cashboxStarted.getBoolean();
        cashboxStarted.setBoolean(true);
        AppLogger.warn("AppInit.finalizeInit: CASHBOX_STARTED = " + wasStarted + ", setting CASHBOX_STARTED to true.");
        SettingKey.saveSettings();
        // In that case a start warning dialog is shown, with the same checks on the activity as
        // the license dialog.
        if (wasStarted) {
            dialogResult.handled = false;
            ApplicationStartActivity warningActivity = (ApplicationStartActivity) ((WeakReference) dialogResult.activityRef).get();
            if (warningActivity != null && !warningActivity.isFinishing()) {
                AlertDialog alertDialog2 = new AlertDialog(warningActivity);
                warningActivity.locationPermissionDialog = alertDialog2;
                alertDialog2.setTitle(R.string.lbl_warning);
                alertDialog2.setTitleIcon(R.drawable.warning);
                alertDialog2.setMessageResource(R.string.txt_appStartWarning);
                alertDialog2.setPositiveButtonResource(R.string.lbl_OK);
                alertDialog2.setOnDismissListener(new DialogDismissListener(dialogResult, warningActivity, 0));
                alertDialog2.show();
            }
        }
        SettingKey.CASHBOX_NAME.addAction(new SettingChangeListener(1));
        SettingKey.PAYMENT_BOOKING_TEMPLATES.addAction(new SettingChangeListener(2));
        // TaskRunnable(1) runs on the main thread about two seconds after this point.
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(1), 2000L);
        Context applicationContext = applicationStartActivity.getApplicationContext();
        // The application's initialized flag is set only when the application context is a
        // MyApplication.
        if (applicationContext instanceof MyApplication) {
            ((MyApplication) applicationContext).initialized.set(true);
        }
        // Reached only on the normal path, after all dialogs have been requested.
        dialogResult.finish();
    }

    /**
     * Delegates unchanged to resolveLocale.
     */
    public static final Locale pickLocale(Store store, Collection<Locale> collection) {
        return resolveLocale(store, collection);
    }

    /**
     * Returns the locale from the store's currency zone only when it is not already in the
     * collection, and null otherwise or when there is no usable store locale.
     */
    public static final Locale resolveLocale(Store store, Collection<Locale> collection) {
        Locale locale;
        if (store != null) {
            Zone zone = store.currency;
            if (zone != null) {
                locale = Zone.toLocale(zone);
                String language = locale.getLanguage();
                // A locale with a blank or empty language counts as unusable.
                if (language == null || TextUtils2.isBlank(language) || Objects.equals(locale.getLanguage(), "")) {
                    locale = null;
                }
            } else {
                locale = null;
            }
        } else {
            locale = null;
        }
        if (locale != null) {
            ArrayList<String> languages = new ArrayList<>(CollectionUtils.sizeOrDefault(collection));
            Iterator<Locale> it = collection.iterator();
            while (it.hasNext()) {
                languages.add(it.next().getLanguage());
            }
            // If no entry shares its language, the locale becomes a country-only locale from
            // DeviceUtils.zoneForLocale, or English when no zone is found; collection must be
            // non-null once a store locale exists.
            if (!languages.contains(locale.getLanguage())) {
                Zone country = DeviceUtils.zoneForLocale(locale);
                if (country != null) {
                    locale = new Locale("", country.countryCode);
                } else {
                    locale = Locale.ENGLISH;
                }
            }
            // An exact match already in the collection means nothing needs adding, so null is
            // returned.
            if (Collections2.contains(collection, locale)) {
                return null;
            }
        }
        return locale;
    }

    /**
     * Takes a record from the shared pool or creates one; every returned record has refCount 1.
     */
    public static LogRecord2 acquireFromPool() {
        LogRecord2 pooled = (LogRecord2) LogTag.recordPool.poll();
        if (pooled != null) {
            LogRecord2 claimed;
            // The claim is made under the record's own lock, so only a record with refCount 0 can
            // be taken.
            synchronized (pooled) {
                if (pooled.refCount == 0) {
                    pooled.refCount = 1;
                    claimed = pooled;
                } else {
                    claimed = null;
                }
            }
            // A polled record that is still referenced is neither returned nor put back; a new
            // record is made instead.
            if (claimed != null) {
                return claimed;
            }
        }
        LogRecord2 created = new LogRecord2();
        created.refCount = 1;
        return created;
    }

    /**
     * True when suffix is non-blank and either equals text or ends it right after a char that is
     * not a letter or digit.
     */
    public static boolean endsWithWord(String text, String suffix) {
        // The equality test comes first so that text equal to suffix never reaches charAt(-1);
        // e.g. "foo bar" ends with "bar" after ' ' (true), while "foobar" has 'o' before it
        // (false).
        if (suffix == null || TextUtils2.isBlank(suffix) || (!Objects.equals(text, suffix) && (!Regions.endsWith(text, suffix) || Character.isLetterOrDigit(text.charAt((text.length() - suffix.length()) - 1))))) {
            return false;
        }
        return true;
    }

    /**
     * The codes match the StAX XMLStreamConstants values, e.g. 1 START_ELEMENT, 4 CHARACTERS, 12
     * CDATA.
     */
    public static String eventTypeName(int eventType) {
        if (eventType == 12) {
            return "CDATA";
        }
        if (eventType == 3) {
            return "PROCESSING_INSTRUCTION";
        }
        if (eventType == 4) {
            return "CHARACTERS";
        }
        if (eventType == 5) {
            return "COMMENT";
        }
        if (eventType == 6) {
            return "SPACE";
        }
        switch (eventType) {
            case 1:
                return "START_ELEMENT";
            case 2:
                return "END_ELEMENT";
            case 7:
                return "START_DOCUMENT";
            case 8:
                return "END_DOCUMENT";
            case 9:
                return "ENTITY_REFERENCE";
            case 11:
                return "";
            // Unlisted codes such as 10 fall to this branch and are formatted from the number with
            // "[" and "]".
            default:
                return aavax.xml.stream.a_2.f(eventType, "[", "]");
        }
    }

    /**
     * The status listener and result callback are both attached before start(); the returned
     * signal cancels the running task.
     */
    public static CancellationSignal startCancellable(ApplicationStartActivity applicationStartActivity, TaggedAdapter accountResultCallback, DialogResult dialogResult) {
        StartupTask startupTask = new StartupTask(applicationStartActivity);
        startupTask.addListener(new StatusUpdateCallback(0, accountResultCallback));
        startupTask.setResultCallback(new DialogDismissCallback(applicationStartActivity, dialogResult));
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Cancelling the signal calls startupTask.cancel.
        cancellationSignal.setOnCancelListener(startupTask::cancel);
        startupTask.start();
        return cancellationSignal;
    }

    /**
     * The logger integrator is the package name, set only when both the context and its package
     * name are non-null.
     */
    public static void initLogger(Context context) {
        if (context != null && context.getPackageName() != null) {
            ElkLogger.instance().setIntegrator(context.getPackageName());
        }
        // The developer options setting picks the log environment: nonzero selects DEV, otherwise
        // PRODUCTION.
        if (Settings.Secure.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0) {
            ElkLogger.instance().setLogEnvironment(LogEnvironment.DEV);
        } else {
            ElkLogger.instance().setLogEnvironment(LogEnvironment.PRODUCTION);
        }
    }

    /**
     * Returns the requested camera id if it exists, or finds the first back-facing camera when the
     * id is negative; returns -1 when there are no cameras or a requested id is out of range.
     */
    public static int findBackCameraId(int cameraId) {
        Camera.CameraInfo cameraInfo;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            Log.w("", "No cameras!");
            return -1;
        }
        boolean explicitRequest = cameraId >= 0;
        // CameraInfo.facing 0 is CAMERA_FACING_BACK, and the search stops at the first one.
        if (!explicitRequest) {
            int index = 0;
            while (true) {
                if (index >= numberOfCameras) {
                    break;
                }
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == 0) {
                    break;
                }
                index++;
            }
            cameraId = index;
        }
        if (cameraId < numberOfCameras) {
            return cameraId;
        }
        // With no back camera the search ends at numberOfCameras, and camera 0 is used instead;
        // e.g. two front cameras and id -1 give 0.
        return explicitRequest == false ? 0 : -1;
    }

    /**
     * Encrypts a 16-byte counter block with AES-CTR and returns the first 8 output bytes converted
     * by Utility.decompressString.
     */
    public static String derive(byte[] nonce, long c, SecretKeySpec keySpec) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The nonce fills the start of a zeroed 16-byte IV; a nonce longer than 16 bytes throws
        // BufferOverflowException.
        ByteBuffer ivByteBuffer = ByteBuffer.allocate(16);
        ivByteBuffer.put(nonce);
        byte[] iv = ivByteBuffer.array();

        // The counter is written big-endian into the first 8 bytes and the last 8 stay zero, e.g.
        // c = 1 gives seven zero bytes, 0x01, then eight zeros.
        ByteBuffer counterByteBuffer = ByteBuffer.allocate(16);
        counterByteBuffer.putLong(c);
        byte[] counterBytes = counterByteBuffer.array();

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // NoPadding works here because the input is exactly one 16-byte block.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] derivedKeyStream = cipher.doFinal(counterBytes);

        // Only the first half of the 16-byte output is kept.
        byte[] halfKeySubarray = new byte[8];
        System.arraycopy(derivedKeyStream, 0, halfKeySubarray, 0, halfKeySubarray.length);
        String halfKey = Utility.decompressString(halfKeySubarray, false);
        return halfKey;
    }

    /**
     * Matches the protocol name by hashCode and then confirms with equals, giving one of SSL_3_0
     * or TLS_1_0 to TLS_1_3.
     */
    public static PdfOutputTarget parseTlsVersion(String javaName) {
        int hashCode = javaName.hashCode();
        if (hashCode != 79201641) {
            if (hashCode != 79923350) {
                switch (hashCode) {
                    case -503070503:
                        if (javaName.equals("")) {
                            return PdfOutputTarget.TLS_1_1;
                        }
                        break;
                    case -503070502:
                        if (javaName.equals("")) {
                            return PdfOutputTarget.TLS_1_2;
                        }
                        break;
                    case -503070501:
                        if (javaName.equals("")) {
                            return PdfOutputTarget.TLS_1_3;
                        }
                        break;
                    default:
                        break;
                }
            } else if (javaName.equals("")) {
                return PdfOutputTarget.TLS_1_0;
            }
        } else if (javaName.equals("")) {
            return PdfOutputTarget.SSL_3_0;
        }
        // Any name that matches no case fails with IllegalArgumentException, carrying the name in
        // the message.
        throw new IllegalArgumentException("Unexpected TLS version: ".concat(javaName));
    }

    /**
     * Builds a Handshake from a session's protocol, cipher suite and certificate chains, and
     * rejects sessions with no negotiated suite or protocol.
     */
    public static Handshake handshakeFromSession(SSLSession sSLSession) throws IOException {
        List empty = TlsDefaults.EMPTY;
        String cipherSuite = sSLSession.getCipherSuite();
        // A null suite throws IllegalStateException, while the two NULL_WITH_NULL_NULL suites
        // throw IOException.
        if (cipherSuite == null) {
            throw new IllegalStateException("cipherSuite == null");
        } else if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") ? true : cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == ".concat(cipherSuite));
        } else {
            // The suite name is resolved before the protocol is checked, so an unknown suite fails
            // first.
            CipherSuite forJavaName = CipherSuite.Companion.forJavaName(cipherSuite);
            String protocol = sSLSession.getProtocol();
            // A null protocol throws IllegalStateException; "NONE" throws IOException and anything
            // else must parse in parseTlsVersion.
            if (protocol == null) {
                throw new IllegalStateException("tlsVersion == null");
            } else if ("NONE".equals(protocol)) {
                throw new IOException("tlsVersion == NONE");
            } else {
                PdfOutputTarget parseTlsVersion = parseTlsVersion(protocol);
                List peerList;
                // Arrays.copyOf hands the list a separate array rather than the session's.
                try {
                    Certificate[] peerCertificates = sSLSession.getPeerCertificates();
                    if (peerCertificates != null) {
                        peerList = CertificateUtil.immutableListOf(Arrays.copyOf(peerCertificates, peerCertificates.length));
                    } else {
                        peerList = empty;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    // An unverified peer, signalled by SSLPeerUnverifiedException, is recorded as
                    // an empty peer list instead of failing.
                    peerList = empty;
                }
                // Missing local certificates likewise become the shared empty list.
                Certificate[] localCertificates = sSLSession.getLocalCertificates();
                List localList = localCertificates != null
                        ? CertificateUtil.immutableListOf(Arrays.copyOf(localCertificates, localCertificates.length)) : empty;
                // The peer list is wrapped in a CertChainHolder, while the local list is passed as
                // is.
                return new Handshake(parseTlsVersion, forJavaName, localList, new CertChainHolder(peerList));
            }
        }
    }
}
