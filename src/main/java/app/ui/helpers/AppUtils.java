/*
 * Static helpers used across the app, grouped by job. JSON get and put wrappers log failures and
 * hand back empty or default values instead of throwing. Readers turn activity-result Bundles and
 * PersistableBundles into payment, store, merchant, card, auth and status objects; they either
 * throw InvalidResultException or log and return null. Other helpers launch toasts and dialogs,
 * parse network text (IPv6, host names, HTTP-style dates, protocol names), build PDF image objects
 * from bitmaps, and look up resources through a shared color-state-list cache. Some helpers feed
 * others: createImageFromBitmap uses createImageObject, toCanonicalHost uses parseIpv6, and
 * parseDateTimeStamp uses indexOfDelimiter.
 */
package app.ui.helpers;

import app.files2.Message2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import app.payment.Location;

import base.LazyMode;
import base.LazyValue;
import util.pair.Pair;
import base.SafePublicationLazy;
import base.SynchronizedLazy;
import base.UninitializedValue;
import base.UnsafeLazy;

import com.brideto.commonslib.view.ToastMsgActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorType;
import com.pepperm.cashbox.demo.R;

import app.dispatch.AppSwitchInfo;
import app.dispatch.Capabilities;
import app.dispatch.ClientManager;
import app.dispatch.ErrorUtils;
import app.dispatch.LocalizedName;
import app.dispatch.PaymentClient;
import app.dispatch.RequestKey;
import app.dispatch.ActionResult;

import app.log.AppLogger;

import core.shared.commons.util.OperationResult;
import app.files2.Utility;

import app.connection.ServiceCache;

import keys.AuthKeys;
import keys.CardKeys;
import app.keys.HashedKey;
import keys.LocaleKeys;
import keys.MerchantKeys;
import app.keys.StatusKeys;
import app.keys.StoreKeys;

import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import drawables.DrawableManager;
import app.db.CommonUtils;
import app.database.DBManager;

import results.InvalidResultException;
import app.dispatch2.MultiListener;
import app.dispatch2.PaymentResultCode;
import app.dispatch2.ResultCode;
import app.dispatch2.ResultHolder;

import payments.PaymentResult;

import app.startup2.AppStartup;
import app.helper.CashboxUtils;

import app.VersionNumber;

import app.tls.AbstractConverter;

import app.receipt.layout.Acquirer;
import app.receipt.layout.CodeName;
import app.receipt.layout.Labeled;

import app.log3.IntLeveler;

import billing.AuthInfo;
import billing.ProductId;
import billing.Store;
import billing.TypedName;
import billing.CaseInsensitiveName;

import names.TypedNames;

import pdf.content.PdfFormXObject;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.filter.FilterFactory;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColorSpace;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;





import imageio.BitWriter;

import codec.CodecUtils;

import text.Charsets;
import text.Regions;
import text.StringSearch;


import http.DateTimePatterns;
import http.HttpProtocol;

import lines.LineSource;

import sequences.LineSequence;

import support.types.ObjectUtils;

import functions.Callable;

import errors.UnknownLazyModeException;

import text.TextUtils2;

import java.util.Collections;

import ranges.IntProgression;
import ranges.IntRange;

import text.util.StringUtils;

import logging.LogSettings;
import app.dispatch.ByteList;
import logger.Logger2;

import device.DeviceRegistry;

import bytes.DataBuffer;




import res.ColorStateListCacheEntry;
import res.ColorStateListCacheKey;
import androidx.core.content.res.ColorStateListInflaterCompat;
import res.ResourceCaches;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.IDN;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract and every member shown is static, so it acts as a namespace and is never
 * instantiated.
 */
public abstract class AppUtils {
    public static DeviceRegistry instance;

    /**
     * Maps a configuration key to an NfcSensorType and asks DeviceDriver for the buffered driver
     * bound to that type and address. driverKey must be non-null, because equals is called on it
     * before the try block guards anything.
     */
    public static NfcSensorDriver getNfcSensorDriver(String driverKey, String driverAddress) {
        NfcSensorType type = NfcSensorType.NONE;
        NfcSensorType[] typeValues = NfcSensorType.values();
        // The scan has no break, so if two types share a configKey the later one in declaration
        // order wins. A key that matches none leaves NONE.
        for (NfcSensorType typeValue : typeValues) {
            if (driverKey.equals(typeValue.configKey)) {
                type = typeValue;
            }
        }
        try {
            return (NfcSensorDriver) DeviceDriver.getBufferedInstance(type, driverAddress);
        } catch (Exception e) {
            // Whatever the lookup throws, the caller still gets a driver: the NONE type with an
            // empty address, after a log entry at wtf level.
            AppLogger.wtfTagged("Speedy", "Error getting NFC driver instance of " + driverKey + " " + driverAddress);
            return (NfcSensorDriver) DeviceDriver.getBufferedInstance(NfcSensorType.NONE, "");
        }
    }

    /**
     * Returns the named array, or a fresh empty JSONArray when the key is missing, holds a
     * non-array or json is null, because the catch takes every Exception. The fallback is not
     * attached to json, so items added to it never reach the source object.
     */
    public static JSONArray getJsonArrayOrEmpty(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.getJSONArrayWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * Same fallback for an array slot: a position out of range or an element that is not an object
     * yields a new, detached empty JSONObject.
     */
    public static JSONObject getJsonObjectAt(JSONArray json, int position) {
        try {
            return json.getJSONObject(position);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.getJSONArrayWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Lets callers chain lookups without null checks. For example,
     * getJsonObjectOrEmpty(getJsonObjectOrEmpty(root, "a"), "b") ends in an empty object when "a"
     * is absent, with one log entry per failed step.
     */
    public static JSONObject getJsonObjectOrEmpty(JSONObject json, String name) {
        try {
            return json.getJSONObject(name);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.getJSONObjectWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Silent variant: nothing is logged, and defaultValue, which may itself be null, is returned
     * on any failure.
     */
    public static JSONObject getJsonObjectOrDefault(JSONObject json, String name, JSONObject defaultValue) {
        try {
            return json.getJSONObject(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Alternative tax handling is read from settings only when getTaxHandlingMode is non-zero.
     * With mode 0 it is forced to 0, whatever TAX_ALTERNATIVE_HANDLING holds.
     */
    public static int getTaxAlternativeHandling() {
        if (AppUtils.getTaxHandlingMode() == 0) {
            return 0;
        }
        return SettingKey.TAX_ALTERNATIVE_HANDLING.intValue();
    }

    /**
     * The tax handling setting takes effect only when LicenseManager reports a licensed count of 2
     * or 3. Any other count, including 0 and 1, yields mode 0.
     */
    public static int getTaxHandlingMode() {
        int licensedCount = LicenseManager.getLicensedCount();
        return (licensedCount == 3 || licensedCount == 2) ? SettingKey.TAX_HANDLING.intValue() : 0;
    }

    /**
     * Mode 3 passes both this check and isTaxModeTwo, so the modes behave like two flags: 1 and 3
     * enable the first, 2 and 3 the second, and 0 enables neither.
     */
    public static boolean isTaxModeOne(int i) {
        return i == 1 || i == 3;
    }

    public static boolean isTaxModeTwo(int i) {
        return i == 2 || i == 3;
    }

    /**
     * Picks the LazyValue implementation by the enum's ordinal: 0 gives SynchronizedLazy, 1
     * SafePublicationLazy, 2 UnsafeLazy, and any other ordinal throws UnknownLazyModeException.
     * Reordering LazyMode's constants would silently change which kind is built. The initializer
     * is checked for null before anything is created.
     */
    public static LazyValue createLazyByMode(LazyMode lazyMode, Callable callable) {
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        ObjectUtils.checkNotNullParameter(callable, "initializer");
        int ordinal = lazyMode.ordinal();
        if (ordinal == 0) {
            return new SynchronizedLazy(callable, null);
        }
        if (ordinal != 1) {
            if (ordinal == 2) {
                UnsafeLazy unsafeLazy = new UnsafeLazy();
                unsafeLazy.initializer = callable;
                unsafeLazy.value = uninitialized;
                return unsafeLazy;
            }
            throw new UnknownLazyModeException();
        }
        // Ordinal 1 reaches this point after skipping the ordinal != 1 branch. As in the
        // UnsafeLazy case, the initializer and the UninitializedValue marker are set as fields,
        // not passed through a constructor.
        SafePublicationLazy safePublicationLazy = new SafePublicationLazy();
        safePublicationLazy.initializer = callable;
        safePublicationLazy.value = uninitialized;
        return safePublicationLazy;
    }

    /**
     * Forwards unchanged to createLazyByMode. Several methods below are likewise aliases that only
     * pass their arguments on.
     */
    public static LazyValue create(LazyMode lazyMode, Callable callable) {
        return createLazyByMode(lazyMode, callable);
    }

    /**
     * The list comes from singletonList2, so it is immutable and holds exactly one element, which
     * may be null.
     */
    public static List listOf(Object element) {
        return singletonList2(element);
    }

    /** The runtime class of the given object. */
    public static Class toClass(Object obj) {
        return obj.getClass();
    }

    public static Set supportedLanguages(Capabilities capabilities) {
        return getLanguageTags(capabilities);
    }

    /**
     * findKey and getConfigKey both forward to resolveTypeRef with the same arguments, so they
     * always agree.
     */
    public static RequestKey findKey(ActionResult request, Integer requestAttemptTypeId) {
        return resolveTypeRef(request, requestAttemptTypeId);
    }

    public static RequestKey getConfigKey(ActionResult request, Integer requestAttemptTypeId) {
        return resolveTypeRef(request, requestAttemptTypeId);
    }

    /**
     * Unlike findKey, this reads the first key of priorityInfo and has no fallback id.
     */
    public static RequestKey defaultKey(ActionResult request) {
        return toNegatedTypeRef(request);
    }

    public static CodeName parseCodeName(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        return readStatus(bundle, versionNumber, logger);
    }

    public static Store parseStore(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        return readStoreInfo(bundle, versionNumber, logger);
    }

    /** Bundle keys of a card application entry, named as the CSV and JSON writers label its fields. */
    private static final HashedKey APPLICATION_AID = app.network.CommonUtils.createUniqueKey("aid", null, String.class);
    private static final HashedKey APPLICATION_NAME = app.network.CommonUtils.createUniqueKey("name", null, String.class);
    private static final HashedKey APPLICATION_SCHEME = app.network.CommonUtils.createUniqueKey("scheme", null, String.class);

    /** Reads one card application (AID, name, scheme); null for an empty or unreadable bundle. */
    public static CaseInsensitiveName parseTypedName(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        // The BaseBundle cast serves only isEmpty. A null or empty bundle skips parsing entirely
        // and logs nothing.
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                // Only the AID goes through requireValue with the version number; name and scheme
                // are read with getValueFor. Any Throwable from the three reads or the constructor
                // is logged, when a logger is given, and turns into a null result.
                String aid = (String) AbstractConverter.requireValue(bundle, APPLICATION_AID, versionNumber);
                String name = (String) AbstractConverter.getValueFor(bundle, APPLICATION_NAME);
                String scheme = (String) AbstractConverter.getValueFor(bundle, APPLICATION_SCHEME);
                return new CaseInsensitiveName(aid, name, scheme);
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "Unreadable card application: %s", bundle);
                }
            }
        }
        return null;
    }

    /** The source name of this app's own records: its package name (remote records name the other app). */
    public static String localSourceName() {
        return app.helper.DbUtility.appContext.getPackageName();
    }

    /**
     * Gives the same Store parse as parseStore, since both forward to readStoreInfo.
     */
    public static Store readPaymentTransaction(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        return readStoreInfo(bundle, versionNumber, logger);
    }

    /**
     * Collections.singletonList rejects set, add and remove with UnsupportedOperationException, so
     * callers cannot grow or change the returned list.
     */
    public static List singletonList2(Object element) {
        List singletonList = Collections.singletonList(element);
        ObjectUtils.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Logs and returns an empty JSONObject for null or malformed text; newJsonObjectLogged behaves
     * the same way.
     */
    public static JSONObject parseJsonObject(String jsonString) {
        return parseJsonObjectOptional(jsonString, true);
    }

    /**
     * With logError false, a parse failure is silent. In both modes the caller cannot tell the
     * input "{}" from a failure, because both give an empty object.
     */
    public static JSONObject parseJsonObjectOptional(String jsonString, boolean logError) {
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            if (logError) {
                AppLogger.errorException("JSONHelper.newJSONObject: could not parse string.", e);
            }
            return new JSONObject();
        }
    }

    /**
     * The value is read as a string first, so both 42 and "42" reach Utility.parseLongOrDefault as
     * "42". A missing key or a JSON null passes null instead, which pairs with putLong storing
     * longs as strings.
     */
    public static long getLongOrDefault(JSONObject json, String name, long defaultValue) {
        return Utility.parseLongOrDefault(defaultValue, getStringOrDefault(json, name, null));
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either returns
     * defaultValue. Any other value is converted by optString; for example, true becomes "true". A
     * null json also yields the default.
     */
    public static String getStringOrDefault(JSONObject json, String name, String defaultValue) {
        return (json == null || json.isNull(name)) ? defaultValue : json.optString(name);
    }

    /**
     * Parses the result of the activity started with request code 36294. getResultExtras runs
     * first, so a non-OK result code or missing extras throws before the request code is checked.
     * RESPONSE_STATUS values 0 to 7 map to the ResultCode values below, and any other value throws
     * InvalidResultException.
     */
    public static MultiListener parseCancellationResult(int requestCode, int resultCode, Intent data) throws InvalidResultException {
        ResultCode status;
        Bundle resultExtras = getResultExtras(data, resultCode);
        if (requestCode != 36294) {
            throw new InvalidResultException("activity result is not encoding a cancellation result");
        }
        // Bundle.getInt returns 0 for a missing key, so a result with no RESPONSE_STATUS is read
        // as SUCCESS.
        int extra = resultExtras.getInt("RESPONSE_STATUS");
        resultExtras.getString("RESPONSE_ID");
        switch (extra) {
            case 0:
                status = ResultCode.SUCCESS;
                break;
            case 1:
                status = ResultCode.FAILURE;
                break;
            case 2:
                status = ResultCode.INVALID_INPUT;
                break;
            case 3:
                status = ResultCode.NOT_READY;
                break;
            case 4:
                status = ResultCode.NO_CONNECTION;
                break;
            case 5:
                status = ResultCode.APP_VERSION_TOO_LOW;
                break;
            case 6:
                status = ResultCode.LIB_VERSION_TOO_LOW;
                break;
            case 7:
                status = ResultCode.PROCESS_RUNNING;
                break;
            default:
                throw new InvalidResultException("illegal value for CancellationResultStatus");
        }

        return new MultiListener(0, status);
    }

    /**
     * Handles request code 36295. Statuses 0 to 6 shift up by one into the result code, so status
     * 0 gives 1 and status 6 gives 7; other values throw. As with cancellations, a missing
     * RESPONSE_STATUS reads as 0 and so gives code 1.
     */
    public static ResultHolder parseDataClearingResult(int requestCode, int resultCode, Intent data) throws InvalidResultException {
        int i;
        Bundle resultExtras = getResultExtras(data, resultCode);
        if (requestCode != 36295) {
            throw new InvalidResultException("activity result is not encoding a data clearing result");
        }
        switch (resultExtras.getInt("RESPONSE_STATUS")) {
            case 0:
                i = 1;
                break;
            case 1:
                i = 2;
                break;
            case 2:
                i = 3;
                break;
            case 3:
                i = 4;
                break;
            case 4:
                i = 5;
                break;
            case 5:
                i = 6;
                break;
            case 6:
                i = 7;
                break;
            default:
                throw new InvalidResultException("illegal value for DataClearingResultStatus");
        }
        // The receipt text is null when the extra is absent, and it is passed into the result
        // unchanged.
        String receipt = resultExtras.getString("DATA_CLEARING_RESPONSE_RECEIPT");
        resultExtras.getStringArray("DATA_CLEARING_RESPONSE_DATA_CLEARED_IDENTIFIERS");
        resultExtras.getString("RESPONSE_ID");

        ResultHolder result = new ResultHolder(0);
        result.code = i;
        result.text = receipt;
        return result;
    }

    /**
     * Turns date text in str, looking only at chars before end, into UTC epoch milliseconds.
     * indexOfDelimiter splits the text into tokens of letters, digits and colons; "06 Nov 1994"
     * gives "06", "Nov" and "1994". Each token is tried against the time, day-of-month, month and
     * year patterns in that order and fills the first still-unset field whose pattern matches.
     * Fields already set are skipped, so the first match for each field wins and later candidates
     * are ignored.
     */
    public static long parseDateTimeStamp(int end, String str) {
        // tokenStart skips leading delimiters such as spaces and commas to reach the first token
        // char.
        int tokenStart = AppUtils.indexOfDelimiter(str, 0, end, false);
        Matcher matcher = DateTimePatterns.TIME_PATTERN.matcher(str);
        int year = -1;
        int hour = -1;
        int dayOfMonth = -1;
        int month = -1;
        int minute = -1;
        int second = -1;
        int tokenEnd;
        for (; tokenStart < end; tokenStart = AppUtils.indexOfDelimiter(str, tokenEnd, end, false)) {
            // tokenEnd is the first non-token char after tokenStart, so the matcher region covers
            // exactly one token. The colon counts as a token char, so "08:49:37" stays one region.
            tokenEnd = AppUtils.indexOfDelimiter(str, tokenStart + 1, end, true);
            matcher.region(tokenStart, tokenEnd);
            // matches() tests only the region. usePattern swaps the pattern but keeps the region,
            // so one token can be tried against several patterns in turn.
            if (hour == -1 && matcher.usePattern(DateTimePatterns.TIME_PATTERN).matches()) {
                String group = matcher.group(1);
                ObjectUtils.checkExpressionValue(group, "matcher.group(1)");
                hour = Integer.parseInt(group);
                String group2 = matcher.group(2);
                ObjectUtils.checkExpressionValue(group2, "matcher.group(2)");
                minute = Integer.parseInt(group2);
                String group3 = matcher.group(3);
                ObjectUtils.checkExpressionValue(group3, "matcher.group(3)");
                second = Integer.parseInt(group3);
            } else if (dayOfMonth == -1 && matcher.usePattern(DateTimePatterns.DAY_OF_MONTH_PATTERN).matches()) {
                String group = matcher.group(1);
                ObjectUtils.checkExpressionValue(group, "matcher.group(1)");
                dayOfMonth = Integer.parseInt(group);
            } else if (month == -1 && matcher.usePattern(DateTimePatterns.MONTH_PATTERN).matches()) {
                String group = matcher.group(1);
                ObjectUtils.checkExpressionValue(group, "matcher.group(1)");
                Locale US = Locale.US;
                ObjectUtils.checkExpressionValue(US, "US");
                String lowerCase = group.toLowerCase(US);
                ObjectUtils.checkExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                String pattern = DateTimePatterns.MONTH_PATTERN.pattern();
                ObjectUtils.checkExpressionValue(pattern, "MONTH_PATTERN.pattern()");
                // The month number is derived from where the lowercased name occurs inside
                // MONTH_PATTERN's own pattern text, divided by 4, so the pattern string doubles as
                // the lookup table.
                month = StringSearch.indexOfString(0, 6, pattern, lowerCase) / 4;
            } else if (year == -1 && matcher.usePattern(DateTimePatterns.YEAR_PATTERN).matches()) {
                String group = matcher.group(1);
                ObjectUtils.checkExpressionValue(group, "matcher.group(1)");
                year = Integer.parseInt(group);
            }
            // Steps past the char that ended the token before searching for the next token start.
            tokenEnd++;
        }
        // Two-digit years are widened: 70 to 99 become 1970 to 1999, and 0 to 69 become 2000 to
        // 2069. So 94 gives 1994 and 5 gives 2005, while four-digit years pass through unchanged.
        if (70 <= year && year < 100) {
            year += 1900;
        }
        if (year >= 0 && year < 70) {
            year += 2000;
        }
        // Every field must have been found and lie in range, else IllegalArgumentException is
        // thrown. A year never found stays -1, skips both widening steps and fails this first
        // check.
        if (year < 1601) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (month == -1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (1 > dayOfMonth || dayOfMonth >= 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (hour < 0 || hour >= 24) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (minute < 0 || minute >= 60) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (second < 0 || second >= 60) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The calendar is non-lenient, in the CodecUtils.UTC zone. Fields 1, 2, 5, 11, 12, 13 and
        // 14 are YEAR, MONTH (zero-based, hence month - 1), DAY_OF_MONTH, HOUR_OF_DAY, MINUTE,
        // SECOND and MILLISECOND. Because leniency is off, a day that does not exist in the month,
        // such as 31 in a 30-day month, makes getTimeInMillis throw IllegalArgumentException
        // instead of rolling over.
        Calendar gregorianCalendar = new GregorianCalendar(CodecUtils.UTC);
        gregorianCalendar.setLenient(false);
        gregorianCalendar.set(1, year);
        gregorianCalendar.set(2, month - 1);
        gregorianCalendar.set(5, dayOfMonth);
        gregorianCalendar.set(11, hour);
        gregorianCalendar.set(12, minute);
        gregorianCalendar.set(13, second);
        gregorianCalendar.set(14, 0);
        return gregorianCalendar.getTimeInMillis();
    }

    public static JSONObject newJsonObjectLogged(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            AppLogger.errorException("JSONHelper.newJSONObject: could not parse string.", e);
            return new JSONObject();
        }
    }

    /**
     * Wraps raw 8-bit samples as a Flate-compressed PDF image XObject. imageData must hold width ×
     * height samples per component of the given color space: 3 bytes per pixel for RGB, 1 for
     * gray. The data is compressed here and copied through the raw output stream, so the stream
     * keeps the compressed bytes as they are, and the FILTER entry tells readers to inflate them.
     */
    public static PdfFormXObject createImageObject(PDDocument document, byte[] imageData, int width, int height, PDColorSpace encodingOptions) throws IOException {
        // Half the input length is only an initial capacity guess for the compressed output.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(imageData.length / 2);
        FilterFactory.INSTANCE.getFilter(COSName.FLATE_DECODE).encode(new ByteArrayInputStream(imageData), byteArrayOutputStream, new COSDictionary(), 0);
        byte[] dataToCompress = byteArrayOutputStream.toByteArray();
        ByteArrayInputStream source = new ByteArrayInputStream(dataToCompress);
        COSStream options = document.getDocument().createCOSStream();
        PDColorSpace noColorSpace = null;
        java.io.OutputStream output = null;
        // If copying fails, the output is closed before the Throwable is rethrown; on success it
        // is closed after the try. Either way the stream is closed once it has been opened.
        try {
            output = options.createRawOutputStream();
            DBManager.copyStream(source, output);
        } catch (Throwable th) {
            if (output != null) {
                output.close();
            }
            throw th;
        }
        output.close();
        PdfFormXObject pdfFormXObject = new PdfFormXObject(options, COSName.IMAGE);
        PDStream streamDict = pdfFormXObject.streamDict;
        streamDict.getCOSObject().setItem(COSName.FILTER, COSName.FLATE_DECODE);
        streamDict.getCOSObject().setInt(COSName.BITS_PER_COMPONENT, 8);
        streamDict.getCOSObject().setInt(COSName.WIDTH, width);
        streamDict.getCOSObject().setInt(COSName.HEIGHT, height);
        streamDict.getCOSObject().setItem(COSName.COLORSPACE, encodingOptions != null ? encodingOptions : noColorSpace);
        return pdfFormXObject;
    }

    /**
     * Longs are stored as decimal strings, so 42 becomes "42" and readers receive a string;
     * getLongOrDefault reads them back.
     */
    public static void putLong(JSONObject json, String name, long value) {
        try {
            json.put(name, Long.toString(value));
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.put: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * A null value is replaced by JSONObject.NULL, so the key stays present with a JSON null.
     * org.json's put with a plain null would remove the key instead.
     */
    public static void putObject(JSONObject json, String name, Object value) {
        try {
            Object nullObj = JSONObject.NULL;
            json.put(name, value==null?Objects.requireNonNull(nullObj, "defaultObj"):value);
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.put: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Unlike putObject, a null value goes straight to put, which removes the key rather than
     * storing a JSON null; putJsonObject below does the same.
     */
    public static void putString(JSONObject json, String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.put: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }

    public static void putJsonObject(JSONObject json, String name, JSONObject value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.put: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }

    public static void putBoolean(JSONObject json, String name, boolean value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "JSONHelper.put: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Reads the file into a list of lines by iterating a LineSequence over a LineSource that wraps
     * the reader. After a failure, closeWithSuppressed closes the reader before the original
     * Throwable propagates; after success it is closed explicitly. The file is opened before the
     * try, so a missing file throws before there is anything to close.
     */
    public static ArrayList readLines(File file) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.DEFAULT;
        ObjectUtils.checkNotNullParameter(charset, "charset");
        ArrayList arrayList2 = new ArrayList();

        // Decodes with Charsets.DEFAULT, not the platform default.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            LineSource lineSource = new LineSource(bufferedReader);
            Iterator it = new LineSequence(lineSource).iterator();
            while (it.hasNext()) {
                String text = (String) it.next();
                ObjectUtils.checkNotNullParameter(text, "it");
                arrayList2.add(text);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CashboxUtils.closeWithSuppressed(bufferedReader, th);
            }
        }
        bufferedReader.close();
        return arrayList2;
    }

    /**
     * A result counts only when resultCode is -1 (Activity.RESULT_OK) and both the intent and its
     * extras exist. Every other case throws InvalidResultException, with a message naming the
     * check that failed.
     */
    public static Bundle getResultExtras(Intent data, int resultCode) throws InvalidResultException {
        if (resultCode != -1 || data == null) {
            throw new InvalidResultException("activity resultCode not successful or data is null");
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            throw new InvalidResultException("Extended data from the intent is null");
        }
        return extras;
    }

    /**
     * Sends jsonData to the Bluetooth device at deviceAddress as a minimal HTTP/1.1 request. An
     * address that is null or shorter than 10 chars is logged and nothing is sent.
     */
    public static void sendBluetoothData(String deviceAddress, String jsonData) {
        if (deviceAddress == null || deviceAddress.length() < 10) {
            AppLogger.wtfTagged("Speedy", "BluetoothHttpClient.readSynchronous: deviceAddress or ServiceUUID missing!");
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // A null body is sent as an empty one. The method is POST when the body has at least
            // one byte and GET otherwise.
            if (jsonData == null) {
                jsonData = "";
            }
            byte[] bytes = jsonData.getBytes("UTF-8");
            boolean z = bytes.length > 0;
            sb.append(z ? "POST" : "GET");
            sb.append(" ");
            sb.append("/");
            sb.append(" HTTP/1.1");
            sb.append("\n");
            sb.append("connection: close");
            sb.append("\n");
            // For the body "{}", the bytes sent are "POST / HTTP/1.1\nconnection:
            // close\nContent-Length: 2\n\n{}". Lines end with a bare newline, and Content-Length
            // counts UTF-8 bytes, not chars.
            sb.append("Content-Length: ");
            sb.append(bytes.length);
            sb.append("\n");
            sb.append("\n");
            String text = sb.toString();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes2 = text.getBytes("UTF-8");
            bos.write(bytes2);
            bos.write(bytes);

            DeviceDriverBluetooth deviceBluetooth = new DeviceDriverBluetooth(deviceAddress);
            deviceBluetooth.setBluetoothServiceUUID("4c01cbe0-50cb-402e-8720-298c03e82876");
            // The request goes out through writeReadData on a new driver set to the fixed service
            // UUID. Whatever the call returns is not used here, and any exception is logged rather
            // than thrown.
            deviceBluetooth.writeReadData(bos.toByteArray(), 0, true);
        } catch (Exception e) {
            StringUtils.logException(e, new StringBuilder("BluetoothHttpClient.readSynchronous: send data failed with "), " ", "Speedy");
        }
    }

    /**
     * Pairs a class with its counterpart in either direction: int.class gives (int, Integer) and
     * Integer.class gives (Integer, int). Classes with no counterpart, such as String or void, get
     * a null second element.
     */
    public static Pair getBoxedClass(Class cls) {
        Class boxed2;
        if (cls.isPrimitive()) {
            if (cls.equals(Boolean.TYPE)) {
                boxed2 = Boolean.class;
            } else if (cls.equals(Integer.TYPE)) {
                boxed2 = Integer.class;
            } else if (cls.equals(Float.TYPE)) {
                boxed2 = Float.class;
            } else if (cls.equals(Long.TYPE)) {
                boxed2 = Long.class;
            } else if (cls.equals(Short.TYPE)) {
                boxed2 = Short.class;
            } else if (cls.equals(Byte.TYPE)) {
                boxed2 = Byte.class;
            } else if (cls.equals(Character.TYPE)) {
                boxed2 = Character.class;
            } else {
                boxed2 = cls.equals(Double.TYPE) ? Double.class : null;
            }
        } else if (cls.equals(Boolean.class)) {
            boxed2 = Boolean.TYPE;
        } else if (cls.equals(Integer.class)) {
            boxed2 = Integer.TYPE;
        } else if (cls.equals(Float.class)) {
            boxed2 = Float.TYPE;
        } else if (cls.equals(Long.class)) {
            boxed2 = Long.TYPE;
        } else if (cls.equals(Short.class)) {
            boxed2 = Short.TYPE;
        } else if (cls.equals(Byte.class)) {
            boxed2 = Byte.TYPE;
        } else if (cls.equals(Character.class)) {
            boxed2 = Character.TYPE;
        } else {
            boxed2 = cls.equals(Double.class) ? Double.TYPE : null;
        }
        Pair pair = new Pair(cls, boxed2);
        return pair;
    }

    /**
     * Adds 0.5 with the value's sign, then truncates toward zero, so halves round away from zero:
     * 2.5 gives 3, -2.5 gives -3, 2.4 gives 2 and -2.4 gives -2. Values beyond the int range clamp
     * to Integer.MIN_VALUE or MAX_VALUE through the float-to-int cast.
     */
    public static int roundHalfUp(float value) {
        float offset = 0.5f;
        if (value < 0) {
            offset = -0.5f;
        }
        return (int) (value + offset);
    }

    /**
     * Builds a LocalizedName from the id, the name and a Locale made by Locale.forLanguageTag from
     * the tag. All four reads use requireValue with the version number. Unlike the other bundle
     * readers, failures here are not logged.
     */
    public static final LocalizedName readLocaleFromBundle(PersistableBundle persistableBundle, VersionNumber versionNumber) {
        String id, name, languageTag, country;
        LocalizedName localizedName;
        if (persistableBundle != null && !((BaseBundle) persistableBundle).isEmpty()) {
            try {
                id = (String) AbstractConverter.requireValue(persistableBundle, LocaleKeys.ID, versionNumber);
                name = (String) AbstractConverter.requireValue(persistableBundle, LocaleKeys.NAME, versionNumber);
                languageTag = (String) AbstractConverter.requireValue(persistableBundle, LocaleKeys.LANGUAGE_TAG, versionNumber);
                country = (String) AbstractConverter.requireValue(persistableBundle, LocaleKeys.COUNTRY, versionNumber);
                localizedName = new LocalizedName(id, name, Locale.forLanguageTag(languageTag));
            } catch (Throwable th) {
                // any missing or invalid value yields no result
                localizedName = null;
            }
        } else {
            localizedName = null;
        }

        return localizedName;
    }

    /**
     * Takes the first key of the request's priority info. A key from a non-local location with a
     * non-negative id is replaced by a new key with the negated id and a false marked flag, so id
     * 7 becomes -7. Local keys and negative ids come back as the same instance. Since -0 is 0, a
     * remote id 0 yields a new key that differs only in its flag.
     */
    public static final RequestKey toNegatedTypeRef(ActionResult request) {
        RequestKey result = request.priorityInfo.first;
        Location location = result.location;
        if (!location.isLocal() && result.id >= 0) {
            return new RequestKey(-result.id, location, false);
        }else{
            return result;
        }
    }

    /**
     * Each toast helper launches ToastMsgActivity through showToastMessage with no title and icon
     * 0. They differ only in the duration (0 when omitted) and the last flag, which is true for
     * the showToast variants and false for showToastShort and showToastNoIcon.
     */
    public static void showToast(Context context, int resMessagePrefix){
        CharSequence context_messagePrefix = context.getText(resMessagePrefix);
        showToastMessage(context, 0, null, context_messagePrefix, 0, true);
    }

    public static void showToast(Context context, CharSequence message) {
        showToastMessage(context, 0, null, message, 0, true);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        showToastMessage(context, 0, null, message, duration, true);
    }

    public static void showToastWithDuration(Context context, int resMessagePrefix, int duration){
        CharSequence context_messagePrefix = context.getText(resMessagePrefix);
        showToastMessage(context, 0, null, context_messagePrefix, duration, true);
    }

    /**
     * Reads the second key of the request's priority info. If that key is null, the result is null
     * at once, with no fallback. A non-zero id is returned as is, except that a remote
     * non-negative id is negated while the marked flag is kept. An id of 0 leaves no key, and then
     * requestAttemptTypeId, if non-null, becomes a LOCAL key through ErrorUtils.create. A remote
     * key with id 12 gives -12; id 0 with attempt id 3 gives a local key for 3.
     */
    public static final RequestKey resolveTypeRef(ActionResult request, Integer requestAttemptTypeId) {
        RequestKey webRequestLocalName;
        if (request instanceof ActionResult) {
            RequestKey requestOrResponseKey = request.priorityInfo.second;
            if (requestOrResponseKey == null) {
                return null;
            }
            int typeId = requestOrResponseKey.id;
            if (typeId != 0) {
                Location location = requestOrResponseKey.location;
                if (!location.isLocal() && 0 <= typeId) {
                    webRequestLocalName = new RequestKey(-typeId, location, requestOrResponseKey.marked);
                }else{
                    webRequestLocalName = requestOrResponseKey;
                }
            } else {
                webRequestLocalName = null;
            }
        } else {
            Integer responseStatusInt = request.getCode();
            if (responseStatusInt == null || responseStatusInt.intValue() == 0) {
                webRequestLocalName = null;
            }else{
                webRequestLocalName = ErrorUtils.create(-responseStatusInt.intValue(), request.origin);
            }
        }

        if (webRequestLocalName != null) {
            return webRequestLocalName;
        } else {
            if (requestAttemptTypeId == null) {
                return null;
            }else{
                webRequestLocalName = ErrorUtils.create(requestAttemptTypeId, Location.LOCAL);
                return webRequestLocalName;
            }
        }
    }

    /**
     * Starts ToastMsgActivity with the message, title, icon id, duration and flag as intent extras
     * under "message", "title", "icon", "duration" and "autoLinkOnOff"; the activity decides how
     * they appear. A failure to start it is logged and swallowed, so callers never see an
     * exception.
     */
    public static void showToastMessage(Context context, int titleIdOrZeroOrMinusOneOrTextId, String stringTitle, CharSequence message, int zeroOrBigDuration, boolean zeroOrTrue) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("title", (CharSequence) stringTitle);
            intent.putExtra("icon", titleIdOrZeroOrMinusOneOrTextId);
            intent.putExtra("duration", zeroOrBigDuration);
            intent.putExtra("autoLinkOnOff", zeroOrTrue);
            context.startActivity(intent);
        } catch (Exception e) {
            AppLogger.errorException("ToastMsg.show: failed.", e);
        }
    }

    /**
     * Resolves card information into a TypedName. When the bundle has no BRAND, the brand falls
     * back to the name of the acquirer found for terminalName, then to the card TYPE. The
     * resulting name selects a Labeled operator from ServiceCache, and the object comes from
     * TypedNames.getOrCreate with the card ID, the type and that operator. Any failure is logged
     * when a logger is given and yields null.
     */
    public static final TypedName readCardInfo(
            PersistableBundle bundle,
            String terminalName,
            Logger2 logger) {
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                String typeName = (String) AbstractConverter.getValueFor(bundle, CardKeys.TYPE);
                String brandName = (String) AbstractConverter.getValueFor(bundle, CardKeys.BRAND);
                if (brandName == null) {
                    Acquirer acquirer = app.helper.DbUtility.findAcquirer(terminalName);
                    brandName = acquirer != null ? acquirer.name() : null;
                    if (brandName == null) {
                        brandName = typeName;
                    }
                }
                Labeled operator = (Labeled) ServiceCache.INSTANCE.lookup(Labeled.class, brandName);
                ConcurrentHashMap cache = TypedName.cache;
                return TypedNames.getOrCreate((String) AbstractConverter.getValueFor(bundle, CardKeys.ID), typeName, operator);
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", bundle, th);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Warning is checked before error, so a result that reports both gets the warning title and
     * icon. Other results get an empty title and icon 0. The last flag passed is false.
     */
    public static void showResultToast(Context context, OperationResult result, int duration) {
        String title;
        int icon;
        if (result.isWarning()) {
            title = context.getString(R.string.lbl_warning);
            icon = R.drawable.warning;
        } else if (result.isError()) {
            title = context.getString(R.string.lbl_error);
            icon = R.drawable.stop;
        } else {
            title = "";
            icon = 0;
        }
        showToastMessage(context, icon, title, result.message, duration, false);
    }

    /**
     * Applies the same title and icon choice as showResultToast to a Message2 and its text.
     */
    public static void showMessageToast(Context context, Message2 message, int duration) {
        String title;
        int icon;
        if (message.isWarning()) {
            title = context.getString(R.string.lbl_warning);
            icon = R.drawable.warning;
        } else if (message.isError()) {
            title = context.getString(R.string.lbl_error);
            icon = R.drawable.stop;
        } else {
            title = "";
            icon = 0;
        }
        showToastMessage(context, icon, title, message.text, duration, false);
    }

    public static String optString(JSONObject json, String name, String defaultValue) {
        return getStringOrDefault(json, name, defaultValue);
    }

    public static JSONObject parseJson(String jsonString, boolean logError) {
        return parseJsonObjectOptional(jsonString, logError);
    }

    /**
     * Forwards to computeHash; the ordering and recursion rules are described there.
     */
    public static String computeJsonHash(JSONObject json, String salt) throws NoSuchAlgorithmException, JSONException {
        return computeHash(json, salt);
    }

    public static ColorStateList getColorStateListCompat(Context context, int resId) {
        return getColorStateList(context, resId);
    }

    /** Shows the text in a dialog with an OK button. */
    public static void showAlert(Context context, String message) {
        new android.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows the text in a dialog titled as an error, with an OK button. */
    public static void showErrorDialog(Context context, String message) {
        new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.lbl_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Reads a merchant as a ProductId interned in ProductId.cache. The ID is required, and a blank
     * NAME becomes null. Because get is followed by putIfAbsent, two threads racing on one ID both
     * receive whichever instance was stored first. Once an ID is cached, later calls return that
     * instance even if they carry a different name.
     */
    public static final ProductId readMerchantInfo(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                ConcurrentHashMap cache = ProductId.cache;
                String id = (String) AbstractConverter.requireValue(bundle, MerchantKeys.ID, versionNumber);
                String str = (String) AbstractConverter.getValueFor(bundle, MerchantKeys.NAME);
                ConcurrentHashMap productCache = ProductId.cache;
                Object productId = productCache.get(id);
                if (productId == null) {
                    productId = new ProductId(id, TextUtils2.isBlank(str) ? null : str);
                    Object existing = productCache.putIfAbsent(id, productId);
                    if (existing != null) {
                        productId = existing;
                    }
                }
                return (ProductId) productId;
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", bundle, th);
                }
                return null;
            }
        }
        return null;
    }

    public static void showToastShort(Context context, CharSequence message) {
        showToastMessage(context, 0, null, message, 0, false);
    }

    public static void showToastShort(Context context, int resMessage) {
        showToastShort(context, context.getText(resMessage));
    }

    /**
     * Follows ByteList.primary to its manager and then its device info, stopping at the first
     * null. CashboxUtils.getCustomString turns the info into text, and a null text becomes "N/A".
     */
    public static final String getSystemInfoText() {
        PaymentClient clientContext = app.dispatch.ByteList.primary;
        ClientManager pspWrapper = clientContext != null ? clientContext.getManager() : null;
        AppSwitchInfo deviceInfo = pspWrapper != null ? pspWrapper.getDeviceInfo() : null;
        String text = CashboxUtils.getCustomString(deviceInfo);
        return text == null ? "N/A" : text;
    }

    public static void showToastNoIcon(Context context, CharSequence message, int num) {
        showToastMessage(context, 0, null, message, num, false);
    }

    /**
     * Reads Settings.Secure "android_id" through the application context. A null context, a null
     * or blank value, or any Throwable all give null, so callers must handle a missing id.
     */
    public static final String getAndroidId(Context context) {
        if (context != null) {
            try {
                String string = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
                if (string != null && !TextUtils2.isBlank(string)) {
                    return string;
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Adds with plain int arithmetic, so overflow wraps: {Integer.MAX_VALUE, 1} gives
     * Integer.MIN_VALUE. An empty array gives 0.
     */
    public static int sumInts(int[] iArr) {
        int i = 0;
        for (int i2 : iArr) {
            i += i2;
        }
        return i;
    }

    /**
     * Snapshots the settings' level names and current level into a new IntLeveler; later changes
     * to the handle are not seen by it.
     */
    public static IntLeveler createAmountValue(LogSettings handle) {
        ByteList client = handle.getLevelNames();
        int propertyValue = handle.getLevel();
        return new IntLeveler(client, propertyValue);
    }

    /**
     * Collects the distinct language codes of the capabilities' locales in first-seen order:
     * en_US, en_GB and de_DE give {en, de}. Locales with a blank language are skipped. Without a
     * locale list, the shared immutable Collections.EMPTY_SET comes back, so callers cannot add to
     * the result in that case.
     */
    public static final Set getLanguageTags(Capabilities capabilities) {
        Iterable iterable = capabilities.locales;
        if (iterable != null) {
            Set linkedHashSet = new LinkedHashSet();
            for (Locale locale : (Iterable<Locale>) iterable) {
                String language = locale.getLanguage();
                if (TextUtils2.isBlank(language)) {
                    language = null;
                }
                if (language != null) {
                    linkedHashSet.add(language);
                }
            }
            return linkedHashSet;
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Lowercases with Locale.ROOT, so the result does not depend on the device locale, then
     * rejects any char outside a to z, 0 to 9, '.', '-' and '_'. "My_App-1.0" returns
     * "my_app-1.0". "my app" throws IllegalArgumentException, with a message built from _type and
     * the original input.
     */
    public static final String validateSlug(String input, String _type) {
        String lowercased = input.toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.compile("[^a-z0-9.\\-_]");
        ObjectUtils.checkNotNullExpressionValue(pattern, "compile(...)");
        ObjectUtils.checkNotNullParameter(lowercased, "input");
        if (pattern.matcher(lowercased).find()) {
            throw new IllegalArgumentException(CommonUtils.concatFive("invalid ", _type, ": '", input, "'"));
        }
        return lowercased;
    }

    /**
     * Resolves one attribute as the platform style android.R.style.Animation_Activity declares it,
     * returning -1 when the style does not set it. The TypedArray is recycled before returning, as
     * the framework requires.
     */
    public static int getResourceIdFromAttr(Context context, int resourceId) {
        TypedArray tp = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{resourceId});
        int attributeResourceId = tp.getResourceId(0, -1);
        tp.recycle();
        return attributeResourceId;
    }

    /**
     * Username and password are read with requireValue and cast to String; the token is read with
     * getValueFor. Any failure, including a cast of a non-string value, is logged when a logger is
     * given and leaves the result null.
     */
    public static AuthInfo readAuthInfo(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        AuthInfo authenticateOrNull = null;
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                HashedKey usernameKey = AuthKeys.USERNAME;
                HashedKey passwordKey = AuthKeys.PASSWORD;
                Object username = AbstractConverter.requireValue(bundle, usernameKey, versionNumber);
                Object password = AbstractConverter.requireValue(bundle, passwordKey, versionNumber);
                String usernameText = (String) username;
                String passwordText = (String) password;
                authenticateOrNull = new AuthInfo(usernameText, passwordText, (String) AbstractConverter.getValueFor(bundle, AuthKeys.TOKEN));
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", bundle , th);
                }
            }
        }
        return authenticateOrNull;
    }

    /** Returns the canonical form of a host name or IP literal, or null if it is not valid. */
    public static final String toCanonicalHost(String host) {
        ObjectUtils.checkNotNullParameter(host, "<this>");
        boolean hasColon = StringSearch.contains(host, ":");
        int longestRunOffset = -1;
        int i = 0;
        // A colon marks an IPv6 literal. Surrounding square brackets, as written in URLs, are
        // dropped by narrowing the parse range to the chars between them.
        if (hasColon) {
            InetAddress address;
            if (Regions.startsWith(host, "[", false) && Regions.endsWith(host, "]")) {
                address = parseIpv6(1, host.length() - 1, host);
            } else {
                address = parseIpv6(0, host.length(), host);
            }
            if (address != null) {
                byte[] bytes = address.getAddress();
                if (bytes.length == 16) {
                    int longestRunLength = 0;
                    int runEnd;
                    // find the longest run of zero groups to compress as "::"
                    for (int runStart = 0; runStart < bytes.length; runStart = runEnd + 2) {
                        // The inner loop advances two bytes per all-zero group. The outer loop
                        // then jumps two bytes past the run's end, over the non-zero group that
                        // stopped it.
                        for (runEnd = runStart; runEnd < 16 && bytes[runEnd] == 0 && bytes[runEnd + 1] == 0; runEnd += 2) {}
                        int runLength = runEnd - runStart;
                        // Only runs of at least two zero groups (4 bytes) qualify, and the strict
                        // > keeps the first of equally long runs. In 2001:db8:0:0:1:0:0:1 the
                        // first pair of zero groups is chosen.
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = runStart;
                            longestRunLength = runLength;
                        }
                    }
                    DataBuffer buffer = new DataBuffer();
                    while (i < bytes.length) {
                        // At the chosen run one colon is written and the run is skipped. Every
                        // later group writes its own leading colon, which makes "::". When the run
                        // reaches the end of the address, a second colon is added so the text ends
                        // in "::".
                        if (i == longestRunOffset) {
                            buffer.writeByte(58);
                            i += longestRunLength;
                            if (i == 16) {
                                buffer.writeByte(58);
                            }
                            continue;
                        }
                        if (i > 0) {
                            buffer.writeByte(58);
                        }
                        byte high = bytes[i];
                        byte[] emptyBytes = CodecUtils.EMPTY_BYTES;
                        buffer.writeShort((high & 0xff) << 8 | bytes[i + 1] & 0xff);
                        i += 2;
                    }
                    return buffer.readString(buffer.size, Charsets.UTF8);
                }
                // A 4-byte address appears when getByAddress returns an Inet4Address for
                // IPv4-mapped input; getHostAddress then gives its dotted form.
                if (bytes.length != 4) {
                    throw new AssertionError("Invalid IPv6 address: '" + host + "'");
                }
                return address.getHostAddress();
            }
        } else {
            // IDN.toASCII turns Unicode labels into their ASCII-compatible form before lowercasing
            // with Locale.US. An empty result, a control char, a char at or above 127, or one
            // found among the listed punctuation makes the host invalid. IDN errors arrive as
            // IllegalArgumentException and also end in null.
            try {
                String ascii = IDN.toASCII(host);
                ObjectUtils.checkExpressionValue(ascii, "toASCII(host)");
                Locale locale = Locale.US;
                ObjectUtils.checkExpressionValue(locale, "US");
                String lowerCase = ascii.toLowerCase(locale);
                ObjectUtils.checkExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                if (lowerCase.length() != 0) {
                    int length = lowerCase.length();
                    for (int index = 0; index < length; index++) {
                        char charAt = lowerCase.charAt(index);
                        if (Integer.compare(charAt, 31) <= 0 || Integer.compare(charAt, 127) >= 0
                                || StringSearch.indexOfChar(" #%/:?@[\\]", charAt, 0, 6) != -1) {
                            return null;
                        }
                    }
                    return lowerCase;
                }
            } catch (IllegalArgumentException e) {}
        }
        return null;
    }

    /**
     * Reads a status code and optional message into a CodeName. Only a non-zero code yields an
     * object. Code 0 leaves the branch and, like an empty bundle or a read failure, returns null;
     * only read failures are logged.
     */
    public static final CodeName readStatus(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                int code = ((Number) AbstractConverter.requireValue(bundle, StatusKeys.CODE, versionNumber)).intValue();
                CodeName empty = CodeName.UNKNOWN;
                if (code != 0) {
                    String message = (String) AbstractConverter.getValueFor(bundle, StatusKeys.MESSAGE);
                    if (code == 0) {
                        return empty;
                    }
                    return new CodeName(code, message);
                }
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", bundle, th);
                }
            }
        }
        return null;
    }

    // Writes a String into a FileOutputStream, encoding large inputs in chunks.
    public static final void writeStringChunked(FileOutputStream fileOutputStream, String input, Charset charset) throws IOException {
        ObjectUtils.checkNotNullParameter(charset, "charset");
        // Inputs under 16384 chars are encoded in one getBytes call. Longer ones are encoded in
        // chunks of at most 8192 chars through one reused CharBuffer and ByteBuffer, so memory use
        // does not grow with the input. Malformed and unmappable input is replaced, not rejected.
        if (input.length() < 16384) {
            byte[] bytes = input.getBytes(charset);
            ObjectUtils.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fileOutputStream.write(bytes);
            return;
        }
        CharsetEncoder newEncoder = charset.newEncoder();
        CodingErrorAction action = CodingErrorAction.REPLACE;
        CharsetEncoder encoder = newEncoder.onMalformedInput(action).onUnmappableCharacter(action);
        CharBuffer lastS = CharBuffer.allocate(8192);
        ObjectUtils.checkNotNull(encoder);
        // The byte buffer holds the worst case for a full chunk, 8192 × ceil(maxBytesPerChar), so
        // one encode call never runs out of room.
        ByteBuffer s = ByteBuffer.allocate(8192 * (int) (float) Math.ceil(encoder.maxBytesPerChar()));
        ObjectUtils.checkNotNullExpressionValue(s, "allocate(...)");
        int overflow = 0;
        int i2;
        for (int i = 0; i < input.length(); i = i2) {
            // overflow counts the chars carried over from the previous chunk at index 0. Fresh
            // input is copied after them, so only 8192 - overflow new chars fit: with one carried
            // char, 8191 are taken.
            int length = Math.min(8192 - overflow, input.length() - i);
            i2 = i + length;
            char[] array = lastS.array();
            ObjectUtils.checkNotNullExpressionValue(array, "array(...)");
            input.getChars(i, i2, array, overflow);
            ((Buffer) lastS).limit(length + overflow);
            int inputLength = input.length();
            // overflow is preset to 1 and reset to 0 below once the encoder has consumed the whole
            // chunk.
            overflow = 1;
            // endOfInput is true only for the chunk that reaches the end of the input, so earlier
            // chunks may leave a trailing char, such as half a surrogate pair, unconsumed. Any
            // result other than underflow throws IllegalStateException.
            if (!encoder.encode(lastS, s, i2 == inputLength).isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            fileOutputStream.write(s.array(), 0, s.position());
            if (lastS.position() != lastS.limit()) {
                // keep the unencoded trailing char for the next chunk
                lastS.put(0, lastS.get());
            } else {
                overflow = 0;
            }

            ((Buffer) lastS).clear();
            ((Buffer) s).clear();
        }
    }

    /**
     * Turns a payment activity's extras into a PaymentResult. Without PAYMENT_RESPONSE_AMOUNT the
     * bundle is not treated as a payment result. Statuses 0 to 9 map to the PaymentResultCode
     * values below; this numbering differs from the cancellation statuses, where 5 means
     * APP_VERSION_TOO_LOW rather than MAIL_NOT_SENT. Unknown values throw InvalidResultException.
     */
    public static PaymentResult parsePaymentResult(int status, Bundle bundle) throws InvalidResultException {
        if (!bundle.containsKey("PAYMENT_RESPONSE_AMOUNT")) {
            throw new InvalidResultException("activity result is not encoding a payment result");
        }
        PaymentResultCode code;
        switch (status) {
            case 0:
                code = PaymentResultCode.SUCCESS;
                break;
            case 1:
                code = PaymentResultCode.FAILURE;
                break;
            case 2:
                code = PaymentResultCode.INVALID_INPUT;
                break;
            case 3:
                code = PaymentResultCode.NOT_READY;
                break;
            case 4:
                code = PaymentResultCode.NO_CONNECTION;
                break;
            case 5:
                code = PaymentResultCode.MAIL_NOT_SENT;
                break;
            case 6:
                code = PaymentResultCode.SIGNATURE_TIME_OUT;
                break;
            case 7:
                code = PaymentResultCode.APP_VERSION_TOO_LOW;
                break;
            case 8:
                code = PaymentResultCode.LIB_VERSION_TOO_LOW;
                break;
            case 9:
                code = PaymentResultCode.PROCESS_RUNNING;
                break;
            default:
                throw new InvalidResultException("illegal value for PaymentResultStatus");
        }
        // The amount is an int taken as stored. String extras that are absent become null fields
        // in the result.
        int amount = bundle.getInt("PAYMENT_RESPONSE_AMOUNT");
        String identifier = bundle.getString("PAYMENT_RESPONSE_IDENTIFIER");
        String maskedPan = bundle.getString("PAYMENT_RESPONSE_MASKEDPAN");
        String cardType = bundle.getString("PAYMENT_RESPONSE_CARDTYPE");
        String cardBrand = bundle.getString("PAYMENT_RESPONSE_CARDBRAND");
        bundle.getFloat("PAYMENT_RESPONSE_TAX");
        bundle.getString("PAYMENT_RESPONSE_CUSTOMERRECEIPT");
        String userReference = bundle.getString("PAYMENT_RESPONSE_USER_REFERENCE");
        bundle.getString("RESPONSE_ID");
        return new PaymentResult(code, amount, identifier, maskedPan, cardType, cardBrand, userReference);
    }

    /**
     * The lower bound 2 is checked directly, and the upper bound comes from the IntRange's last
     * value, built with 36 here. A radix outside throws IllegalArgumentException naming the radix
     * and the range; 16 passes, while 1 and 37 fail.
     */
    public static void checkRadix(int radix) {
        IntProgression range = new IntRange(2, 36, 1);
        if (2 > radix || radix > range.last) {
            throw new IllegalArgumentException(StringUtils.newBuilder(radix, "radix ", " was not in valid range ")
                    .append(new IntRange(2, 36, 1)).toString());
        }
    }

    /**
     * Clamps value into [minimum, maximum]: coerceIn(15, 0, 10) gives 10, coerceIn(-3, 0, 10)
     * gives 0 and coerceIn(4, 0, 10) gives 4. An inverted range throws even when the value would
     * otherwise pass.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                    + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    /**
     * Builds an EmojiCompat config backed by a font provider, or returns null when none can be
     * used. Providers that answer the LOAD_EMOJI_FONT action are searched for the first whose app
     * has flag bit 1 (ApplicationInfo.FLAG_SYSTEM) set. That package's signing certificates become
     * the single certificate list of the FontRequest. A package that cannot be found is logged at
     * wtf level and also gives null.
     */
    public static FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
        PackageManager packageManager = context.getPackageManager();
        app.network.CommonUtils.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        Iterator<ResolveInfo> iterator = packageManager.queryIntentContentProviders(intent, 0).iterator();
        ProviderInfo info;
        // first provider that belongs to a system app
        while (true) {
            if (!iterator.hasNext()) {
                info = null;
                break;
            }
            info = iterator.next().providerInfo;
            // Entries without provider info are skipped; they do not end the search.
            if (info == null) {
                continue;
            }
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                break;
            }
        }
        FontRequest fontQuery;
        if (info != null) {
            try {
                String authority = info.authority;
                String packageName = info.packageName;
                Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                ArrayList certificates = new ArrayList();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                List certificateLists = Collections.singletonList(certificates);
                fontQuery = new FontRequest(authority, packageName, "emojicompat-emoji-font", certificateLists);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
                fontQuery = null;
            }
        } else {
            fontQuery = null;
        }
        return fontQuery != null ? new FontRequestEmojiCompatConfig(context, fontQuery) : null;
    }

    /**
     * Converts a Bitmap into a PDF image through createImageObject. ALPHA_8 bitmaps become one
     * 8-bit gray sample per pixel. Every other config becomes 8-bit RGB, and when the bitmap has
     * alpha, a second gray image of the alpha values is attached as its soft mask.
     */
    public static PdfFormXObject createImageFromBitmap(PDDocument document, Bitmap bitmap) throws IOException {
        Bitmap.Config config = bitmap.getConfig();
        Bitmap.Config alphaConfig = Bitmap.Config.ALPHA_8;
        PDDeviceGray gray = PDDeviceGray.INSTANCE;
        if (config == alphaConfig) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int[] pixels = new int[width];
            int rowBits = width * 8;
            // rowBits is a multiple of 8, so the capacity estimate is exactly width × height
            // bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream((rowBits / 8 + (rowBits % 8 == 0 ? 0 : 1)) * height);
            BitWriter writer = new BitWriter(stream);
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    // Each pixel contributes the low 8 bits of its int, written through the
                    // BitWriter.
                    writer.writeBits(8, pixels[x] & 0xff);
                }
                writer.flushBits();
                int bitOffset = writer.bitOffset;
                if (bitOffset != 0) {
                    writer.writeBits(8 - bitOffset, 0L);
                }
            }
            writer.flushBits();
            writer.flushBefore(writer.streamPosition);
            writer.close();
            return createImageObject(document, stream.toByteArray(), bitmap.getWidth(), bitmap.getHeight(), gray);
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] pixels = new int[width];
        PDDeviceRGB rgb = PDDeviceRGB.INSTANCE;
        byte[] rgbBytes = new byte[width * height * 3];
        byte[] alphaBytes;
        if (bitmap.hasAlpha()) {
            int rowBits = width * 8;
            alphaBytes = new byte[(rowBits / 8 + (rowBits % 8 == 0 ? 0 : 1)) * height];
        } else {
            alphaBytes = new byte[0];
        }
        int rgbIndex = 0;
        int alphaIndex = 0;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[x];
                // Channels are split from the ARGB int: 0x80FF8000 gives R 0xFF, G 0x80 and B
                // 0x00, and its alpha 0x80 goes to the mask buffer. Both buffers fill row by row
                // in bitmap order, the sample order createImageObject expects.
                rgbBytes[rgbIndex] = (byte) (pixel >> 16 & 0xff);
                int blueIndex = rgbIndex + 2;
                rgbBytes[rgbIndex + 1] = (byte) (pixel >> 8 & 0xff);
                rgbIndex += 3;
                rgbBytes[blueIndex] = (byte) (pixel & 0xff);
                if (bitmap.hasAlpha()) {
                    alphaBytes[alphaIndex] = (byte) (pixel >> 24 & 0xff);
                    alphaIndex++;
                }
            }
        }
        // The mask is a separate gray image object of the same size. The RGB image refers to it
        // under SMASK, so PDF viewers apply transparency per pixel.
        PdfFormXObject image = createImageObject(document, rgbBytes, bitmap.getWidth(), bitmap.getHeight(), rgb);
        if (bitmap.hasAlpha()) {
            PdfFormXObject mask = createImageObject(document, alphaBytes, bitmap.getWidth(), bitmap.getHeight(), gray);
            image.streamDict.getCOSObject().setItem(COSName.SMASK, mask);
        }
        return image;
    }

    /**
     * Builds a Store from bundle fields. STORE_ID, MERCHANT_ID, NAME, STREET, ZIP_CODE and CITY
     * are read with requireValue, and a failed ACQUIRER_STORE_ID read is logged and replaced by
     * the store id. Test mode defaults to false, blank phone or email become null, and the country
     * code is passed through as read.
     */
    public static final Store readStoreInfo(PersistableBundle bundle, VersionNumber versionNumber, Logger2 logger) {
        Store store = null;
        if (bundle != null && !((BaseBundle) bundle).isEmpty()) {
            try {
                String storeId = (String) AbstractConverter.requireValue(bundle, StoreKeys.STORE_ID, versionNumber);
                String merchantId = (String) AbstractConverter.requireValue(bundle, StoreKeys.MERCHANT_ID, versionNumber);
                String acquirerStoreId;
                try {
                    acquirerStoreId = (String) AbstractConverter.requireValue(bundle, StoreKeys.ACQUIRER_STORE_ID, versionNumber);
                } catch (Throwable th) {
                    if (logger != null) {
                        logger.logError(th, "Missing acquirer store id, defaulting to store id: %s -> %s", storeId, merchantId);
                    }
                    acquirerStoreId = storeId;
                }
                // The store id must parse as a long, so "1024" gives 1024. A non-numeric id throws
                // NumberFormatException, which the outer catch turns into a null result.
                long parsedStoreId = Long.parseLong(storeId);
                String name = (String) AbstractConverter.requireValue(bundle, StoreKeys.NAME, versionNumber);
                String street = (String) AbstractConverter.requireValue(bundle, StoreKeys.STREET, versionNumber);
                String zipCode = (String) AbstractConverter.requireValue(bundle, StoreKeys.ZIP_CODE, versionNumber);
                String city = (String) AbstractConverter.requireValue(bundle, StoreKeys.CITY, versionNumber);
                Boolean testModeValue = (Boolean) AbstractConverter.getValueFor(bundle, StoreKeys.TEST_MODE);
                boolean testMode = testModeValue != null ? testModeValue.booleanValue() : false;
                String phoneValue = (String) AbstractConverter.getValueFor(bundle, StoreKeys.PHONE);
                String phone = phoneValue != null && !TextUtils2.isBlank(phoneValue) ? phoneValue : null;
                String emailValue = (String) AbstractConverter.getValueFor(bundle, StoreKeys.EMAIL);
                String email = emailValue != null && !TextUtils2.isBlank(emailValue) ? emailValue : null;
                String countryCode = (String) AbstractConverter.getValueFor(bundle, StoreKeys.COUNTRY_CODE);
                store = new Store(parsedStoreId, acquirerStoreId, merchantId, name, street, zipCode, city, phone, email, countryCode, testMode);
            } catch (Throwable th) {
                if (logger != null) {
                    logger.logError(th, "__5373a1cdd825e982ce083c214308f1bd7bb901592987e912e9377917563ccd23__%s__563119c54c4a0db34cf800bf9804b698__%s", bundle, th);
                }
            }
        }
        return store;
    }

    /** Returns the index of the next char in [pos, limit) whose token class matches {@code invert}, or limit. */
    public static int indexOfDelimiter(String input, int pos, int limit, boolean invert) {
        for (; pos < limit; pos++) {
            char charAt = input.charAt(pos);
            // Token chars are ASCII letters, digits and ':', plus control chars other than tab and
            // everything from DEL upward. Space, tab, comma and other punctuation are delimiters.
            // In "Sun, 06 Nov", invert false from 0 returns 0, and invert true from 1 returns 3,
            // the comma.
            boolean tokenChar = charAt < ' ' && charAt != '\t' || charAt >= '\u007f' || '0' <= charAt && charAt < ':'
                    || 'a' <= charAt && charAt < '{' || 'A' <= charAt && charAt < '[' || charAt == ':';
            if (tokenChar == !invert) {
                return pos;
            }
        }
        return limit;
    }

    /**
     * Decodes the IPv6 text in input[pos, limit) into an InetAddress, or returns null when the
     * text is malformed. Each hex group of one to four digits fills two bytes. "::" may appear
     * once: it reserves a zero group, and compress records where it occurred. At the end, the
     * bytes written after "::" move to the end of the array and the gap is zero-filled. For
     * "1::2", bytes 0 and 1 become 00 01, "::" advances to offset 4, "2" fills bytes 4 and 5,
     * those move to 14 and 15, and bytes 4 to 13 are cleared.
     */
    public static final InetAddress parseIpv6(int pos, int limit, String input) {
        try {
            byte[] address = new byte[16];
            int written = 0;
            int compress = -1;
            int groupOffset = -1;
            while (pos < limit) {
                // More text after all 16 bytes are written means too many groups.
                if (written == 16) {
                    return null;
                }
                int afterDoubleColon = pos + 2;
                if (afterDoubleColon <= limit && Regions.regionMatches(input, pos, "::", false)) {
                    // A second "::" is rejected.
                    if (compress != -1) {
                        return null;
                    }
                    written += 2;
                    compress = written;
                    // Text ending in "::", such as "1::", stops here, and the final fill supplies
                    // the trailing zeros.
                    if (afterDoubleColon == limit) {
                        break;
                    }
                    groupOffset = afterDoubleColon;
                } else {
                    // Between groups a single ':' is required. A '.' there means the group just
                    // read was the first octet of a dotted IPv4 tail.
                    if (written != 0) {
                        if (!Regions.regionMatches(input, pos, ":", false)) {
                            if (Regions.regionMatches(input, pos, ".", false)) {
                                // embedded IPv4 address in the last 4 bytes
                                int addressOffset;
                                int addressStart = addressOffset = written - 2;
                                int digitEnd;
                                for (; groupOffset < limit; groupOffset = digitEnd) {
                                    if (addressOffset == 16) {
                                        return null;
                                    }
                                    if (addressOffset != addressStart) {
                                        if (input.charAt(groupOffset) != '.') {
                                            return null;
                                        }
                                        groupOffset++;
                                    }
                                    int octet = 0;
                                    for (digitEnd = groupOffset; digitEnd < limit; digitEnd++) {
                                        char charAt = input.charAt(digitEnd);
                                        if (Integer.compare(charAt, 48) < 0 || Integer.compare(charAt, 57) > 0) {
                                            break;
                                        }
                                        if (octet == 0 && groupOffset != digitEnd) {
                                            return null;
                                        }
                                        octet = octet * 10 + charAt - 48;
                                        if (octet > 255) {
                                            return null;
                                        }
                                    }
                                    if (digitEnd - groupOffset == 0) {
                                        return null;
                                    }
                                    address[addressOffset] = (byte) octet;
                                    addressOffset++;
                                }
                                if (addressOffset == written + 2) {
                                    written += 2;
                                    break;
                                }
                            }
                            return null;
                        }
                        pos++;
                    }
                    // groupOffset marks the first hex digit of the next group.
                    groupOffset = pos;
                }
                int value = 0;
                for (pos = groupOffset; pos < limit; pos++) {
                    int hexDigit = CodecUtils.parseHexDigit(input.charAt(pos));
                    if (hexDigit == -1) {
                        break;
                    }
                    value = (value << 4) + hexDigit;
                }
                int groupLength = pos - groupOffset;
                // A group with no digits, or with more than four such as "12345", makes the text
                // invalid.
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                int next = written + 1;
                address[written] = (byte) (0xff & value >>> 8);
                written += 2;
                address[next] = (byte) (value & 0xff);
            }
            // Without "::", the groups must have filled all 16 bytes exactly.
            if (written != 16) {
                if (compress == -1) {
                    return null;
                }
                int suffixLength = written - compress;
                System.arraycopy(address, compress, address, 16 - suffixLength, suffixLength);
                Arrays.fill(address, compress, 16 - written + compress, (byte) 0);
            }
            // Throwables raised here are rethrown unchanged through sneakyThrow, which lets
            // checked exceptions pass without a throws clause.
            return InetAddress.getByAddress(address);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Two chars match when equal, or, with ignoreCase set, when their uppercase forms match, or
     * when the lowercase forms of those uppercase forms match. The second test covers letters
     * whose uppercase forms differ but share a lowercase form.
     */
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }

    /**
     * Names must match exactly, including case: "h2" gives HTTP_2 but "H2" throws IOException.
     * Only the six listed names are accepted.
     */
    public static HttpProtocol parseProtocol(String protocol) throws IOException {
        if (protocol.equals("http/1.0")) {
            return HttpProtocol.HTTP_1_0;
        }
        if (protocol.equals("http/1.1")) {
            return HttpProtocol.HTTP_1_1;
        }
        if (protocol.equals("h2_prior_knowledge")) {
            return HttpProtocol.H2_PRIOR_KNOWLEDGE;
        }
        if (protocol.equals("h2")) {
            return HttpProtocol.HTTP_2;
        }
        if (protocol.equals("spdy/3.1")) {
            return HttpProtocol.SPDY_3;
        }
        if (!protocol.equals("quic")) {
            throw new IOException("Unexpected protocol: ".concat(protocol));
        }
        return HttpProtocol.QUIC;
    }

    /**
     * Computes a salted SHA-512 hex digest over the values of json. Keys are sorted first, so key
     * order in the source does not change the result; the key names themselves never enter the
     * digest, only the values. A nested object adds the hex string of its own hash, computed
     * recursively with the same salt. Every array element must be an object, since getJSONObject
     * throws JSONException otherwise. Strings, including the salt, become bytes in the platform
     * default charset.
     */
    public static String computeHash(JSONObject json, String salt) throws NoSuchAlgorithmException, JSONException {
        ArrayList list = new ArrayList();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            list.add((String) iterator.next());
        }
        Collections.sort(list);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(salt.getBytes());
        for (String key : (ArrayList<String>) list) {
            if (json.get(key) instanceof JSONObject) {
                digest.update(computeHash(json.getJSONObject(key), salt).getBytes());
                continue;
            }
            if (json.get(key) instanceof JSONArray) {
                JSONArray jsonArray = json.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    digest.update(computeHash(jsonArray.getJSONObject(i), salt).getBytes());
                }
                continue;
            }
            digest.update(json.getString(key).getBytes());
        }
        return Utility.toHex(digest.digest());
    }

    /**
     * Returns a theme-aware ColorStateList, caching XML-inflated lists in
     * ResourceCaches.COLOR_STATE_CACHE under a key built from the Resources and the theme. An
     * entry is reused only while its configuration equals the current one and its stored theme
     * hash matches the theme's hashCode, with 0 standing for no theme; a stale entry is removed
     * when found. The lock covers only cache reads and writes, so two threads that miss at the
     * same time may both inflate the same list.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ColorStateListCacheKey key = new ColorStateListCacheKey(resources, theme);
        Object lock = ResourceCaches.LOCK;
        ColorStateList list = null;
        ColorStateList cached = null;
        synchronized (lock) {
            SparseArray entries = (SparseArray) ResourceCaches.COLOR_STATE_CACHE.get(key);
            if (entries != null && entries.size() > 0) {
                ColorStateListCacheEntry entry = (ColorStateListCacheEntry) entries.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(resources.getConfiguration())
                            && (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())) {
                        cached = entry.value;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
        }
        if (cached != null) {
            return cached;
        }
        // One TypedValue per thread is reused from ResourceCaches.TYPED_VALUE rather than
        // allocated on every miss. The true argument makes getValue resolve references to their
        // final value.
        ThreadLocal typedValueHolder = ResourceCaches.TYPED_VALUE;
        TypedValue value = (TypedValue) typedValueHolder.get();
        if (value == null) {
            value = new TypedValue();
            typedValueHolder.set(value);
        }
        resources.getValue(resId, value, true);
        // Types 28 to 31 are TypedValue's TYPE_FIRST_COLOR_INT through TYPE_LAST_COLOR_INT, that
        // is, literal colors. Any other type is treated as an XML color-state-list resource.
        int type = value.type;
        // plain color values are left to the framework
        if (type < 28 || type > 31) {
            XmlResourceParser xml = resources.getXml(resId);
            try {
                list = ColorStateListInflaterCompat.createFromXml(resources, xml, theme);
            } catch (Exception e) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (list != null) {
            Object cacheLock = ResourceCaches.LOCK;
            synchronized (cacheLock) {
                WeakHashMap cache = ResourceCaches.COLOR_STATE_CACHE;
                SparseArray entries = (SparseArray) cache.get(key);
                if (entries == null) {
                    entries = new SparseArray();
                    cache.put(key, entries);
                }
                // The entry stores the configuration at the time of storing, together with the
                // theme; the lookup above compares both on later calls.
                entries.append(resId, new ColorStateListCacheEntry(list, key.resources.getConfiguration(), theme));
            }
        } else {
            // Literal colors and failed inflations fall back to Resources.getColorStateList with
            // the theme, and that result is not cached here.
            list = resources.getColorStateList(resId, theme);
        }
        return list;
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        return getDrawable(context, resId);
    }

    /**
     * Loads through the shared DrawableManager returned by DrawableManager.get; getDrawableCompat
     * is an alias for this method.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return DrawableManager.get().getDrawable(context, resId);
    }

    /**
     * The cast to the type parameter is unchecked and erased at runtime, so thrown leaves with its
     * own type while the compiler sees only a RuntimeException return. Callers write throw
     * sneakyThrow(th) so the compiler knows control ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
