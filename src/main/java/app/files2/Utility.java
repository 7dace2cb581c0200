package app.files2;

import static java.nio.charset.StandardCharsets.UTF_8;

import ac.DateTimeFormat;
import ac.DateTimeFormatter;
import dateformat.DateFormatter;
import periodformat.PeriodFormatterBuilder;
import formatting.PeriodFormatter;
import ac.x_2;

import app.log.AppContextHolder;
import app.log.AppLogger;

import logging.ExceptionLogger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.sqlite.database.DatabaseUtils;

import time.DateTime;

/** Static helper functions. */
public abstract class Utility
{
  /** US symbols with '.' as decimal and ' ' as grouping separator. */
  private static final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
  static { dfs.setDecimalSeparator('.'); dfs.setGroupingSeparator(' '); }

  public static final DateTimeFormatter dotDateTimeSeconds = DateTimeFormat.a("dd.MM.yyyy HH:mm:ss");
  public static final DateTimeFormatter dotDateTimeMinutes = DateTimeFormat.a("dd.MM.yyyy HH:mm");
  public static final DateTimeFormatter dotDayMonthTime = DateTimeFormat.a("dd.MM. HH:mm");
  public static final DateTimeFormatter dotDate = DateTimeFormat.a("dd.MM.yyyy");
  static { DateTimeFormat.a("dd.MM"); }
  public static final DateTimeFormatter isoDateTime = DateTimeFormat.a("yyyy-MM-dd HH:mm:ss");
  public static final DateTimeFormatter isoDateTimeMillis = DateTimeFormat.a("yyyy-MM-dd HH:mm:ss.SSS");
  /** "yyyy-MM-dd HH:mm:ss." followed by 1 to 6 fraction digits. */
  public static final DateTimeFormatter isoDateTimeFractional;
  static {
    DateTimeFormat.a("yyyy-MM-dd HH:mm:ss.SSSSS");
    DateTimeFormat.a("yyyy-MM-dd HH:mm:ss.SSSSSS");
    a.a_2 fractionBuilder = new a.a_2(1);
    DateTimeFormat.b(fractionBuilder, "yyyy-MM-dd HH:mm:ss.");
    fractionBuilder.v(vb.e_2.P, 1, 6);
    isoDateTimeFractional = fractionBuilder.u0();
  }
  public static final DateTimeFormatter isoDate = DateTimeFormat.a("yyyy-MM-dd");
  /** Parses either "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
  public static final DateTimeFormatter isoDateTimeOrDateParser;
  static {
    a.a_2 parserBuilder = new a.a_2(1);
    parserBuilder.o(new x_2[]{x_2.a(DateTimeFormat.a("yyyy-MM-dd HH:mm:ss").b),
        x_2.a(DateTimeFormat.a("yyyy-MM-dd").b)});
    isoDateTimeOrDateParser = parserBuilder.u0();
  }
  public static final DateTimeFormatter compactDate = DateTimeFormat.a("yyyyMMdd");
  public static final DateTimeFormatter timeSeconds = DateTimeFormat.a("HH:mm:ss");
  public static final DateTimeFormatter timeMinutes = DateTimeFormat.a("HH:mm");
  /** Date and time to the second, followed by the name of the time zone. */
  public static final DateTimeFormatter TimeZoneId = DateTimeFormat.a("dd.MM.yyyy HH:mm:ss z");

  // UTC
  public static final DateTimeFormatter isoDateTimeUtc = DateTimeFormat.a("yyyy-MM-dd HH:mm:ss").h(time.Clock.i);
  public static final DateTimeFormatter isoDateTimeMillisUtc = DateTimeFormat.a("yyyy-MM-dd HH:mm:ss.SSS").h(time.Clock.i);
  public static final DateTimeFormatter isoDateTimeMicrosUtc = DateTimeFormat.a("yyyy-MM-dd HH:mm:ss.SSSSSS").h(time.Clock.i);

  public static final DateTimeFormatter fileDateTime = DateTimeFormat.a("yyyy-MM-dd HH-mm-ss");
  public static final DateTimeFormatter fileDateTimeUnderscore = DateTimeFormat.a("yyyy-MM-dd_HH-mm-ss");
  public static final DateTimeFormatter fileDateMinutes = DateTimeFormat.a("yyyy-MM-dd HH-mm");

  public static final DecimalFormat integerFormat = new DecimalFormat("0");
  public static final DecimalFormat oneDecimalFormat = new DecimalFormat("#0.#");
  public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
  public static final DecimalFormat twoDecimalFormatLocale = new DecimalFormat("0.00", dfs);
  public static final DecimalFormat upToTwoDecimalsFormat = new DecimalFormat("0.##");
  public static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
  public static final DecimalFormat upToThreeDecimalsFormat = new DecimalFormat("0.###");
  public static final DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000", dfs);
  static { new DecimalFormat("0.####"); }
  public static final DecimalFormat sixDecimalFormat = new DecimalFormat("0.000000", dfs);
  public static final DecimalFormat upToSixDecimalsFormat = new DecimalFormat("0.######");
  public static final DecimalFormat currencyFormat = new DecimalFormat("* #0.00");

  public static final DecimalFormat trailingZeroFormat = new DecimalFormat("0.00####");
  public static final DecimalFormat fiveDigitFormat = new DecimalFormat("00000");

  public static String yesLowerLabel = null;
  public static String yesUpperLabel = null;
  public static String noLowerLabel = null;

  /** Colon-separated period format with three fields. */
  public static final PeriodFormatter colonSeparatedFormat;
  static {
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    builder.printZeroSetting = 4;
    builder.minPrintedDigits = 2;
    builder.appendField(4);
    builder.appendSeparator(":", ":", true);
    builder.appendField(5);
    builder.appendSeparator(":", ":", true);
    builder.appendField(6);
    colonSeparatedFormat = builder.toFormatter();
  }

  /** Colon-separated period format with two fields. */
  public static final PeriodFormatter colonSeparatedShortFormat;
  static {
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    builder.printZeroSetting = 4;
    builder.minPrintedDigits = 2;
    builder.appendField(4);
    builder.appendSeparator(":", ":", true);
    builder.appendField(5);
    colonSeparatedShortFormat = builder.toFormatter();
  }

  /** Matches any run of characters other than '-', '\'', digits and ASCII letters. */
  public static final Pattern nonSafeCharsPattern = Pattern.compile("[^-'0-9a-zA-Z]+");

  /** Returns the asset's text as UTF-8, or "" if reading fails. */

  public static String getAssetTextFile(Context context, String fileName) {
    try (InputStream inputStream = context.getAssets().open(fileName);
        ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
      inputStream.transferTo(buf);
      return buf.toString(UTF_8.name());
    } catch (Exception e) {
      AppLogger.errorException("Utility.getAssetTextFile: reading asset failed.", e);
      return "";
    }
  }

  /** Returns the MIME type for the file name's extension, "application/octet-stream" if unknown. */

  public static String getMimeType(String fileName) {
    String retval = null;
    if (fileName.endsWith(".png")) {
      retval = "image/png";
    } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
      retval = "image/jpeg";
    } else if (fileName.endsWith(".svg")) {
      retval = "image/svg+xml";
    } else if (fileName.endsWith(".gif")) {
      retval = "image/gif";
    } else if (fileName.endsWith(".txt")) {
      retval = "text/plain";
    } else if (fileName.endsWith(".pdf")) {
      retval = "application/pdf";
    } else if (fileName.endsWith(".csv")) {
      retval = "text/csv";
    } else if (fileName.endsWith(".xlsx")) {
      retval = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    } else if (fileName.endsWith(".apk")) {
      retval = "application/vnd.android.package-archive";
    } else {
      /* binary file */
      retval = "application/octet-stream";
    }
    return retval;
  }

  /** Returns the app's label, or "?" if it cannot be found. */

  public static String getSoftwareLabel() {
    Context context = AppContextHolder.INSTANCE.getContext();
    String packageName = context.getPackageName();
    try {
      ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
      if (appInfo != null) {
        return context.getString(appInfo.labelRes);
      } else {
        AppLogger.wtf("Utility.getSoftwareLabel: no applicationInfo found for " + packageName + ".");
        return "?";
      }
    } catch (PackageManager.NameNotFoundException e) {
      ExceptionLogger.logJoined("Utility.getSoftwareLabel: no package found for ", packageName, ".");
      return "?";
    }
  }

  /** Returns the localized day-of-week name of dt. */

  public static String getDayOfWeekName(DateTime dt) {
    DateTime.Property dayOfWeekProp = dt.p();
    Locale locale = Locale.getDefault();
    String dayOfWeek = dayOfWeekProp.getAsText(locale);
    return dayOfWeek;
  }

  /** Returns localized day-of-week names at indices 1 to 7; index 0 is unused. */

  public static String[] getDayOfWeekNames() {
    String[] dayNames = new String[8];
    DateTime dt = new DateTime();
    for (int day = 1; day <= 7; day++) {
      String s = "";
      DateTime.Property dayOfWeekProp = dt.A(dt.i.r().B(day, dt.e)).p();
      Locale locale = Locale.getDefault();
      s = dayOfWeekProp.getAsText(locale);
      dayNames[day] = s;
    }
    return dayNames;
  }

  /** Returns true if the string contains characters outside [-'0-9a-zA-Z], or if, used as a number pattern, it does
   * not format 0 to 19 to distinct results. */

  public static boolean isLowVariety(final String willBeForced) {
    if (willBeForced.isEmpty()) {
      return false;
    }
    if (nonSafeCharsPattern.matcher(willBeForced).find()) {
      return true;
    }
    /* format 0..19 with the string as pattern; any duplicate result makes it low variety */
    Set<String> digits = new HashSet<>();
    for (int i = 0; i < 20; i++) {
      digits.add(formatNumber(i, willBeForced));
    }
    return digits.size() != 20;
  }

  /** Convert hex string ("53BA...") to byte array. */

  public static byte[] hexStringToBytes(String s) {
    try {
      int len = s.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
        data[i / 2] =
            (byte) ((Character.digit(s.charAt(i), 16) << 4)
                + Character.digit(s.charAt(i + 1), 16));
      }
      return data;
    } catch (Exception e) {
      AppLogger.wtfTagged("Speedy",
          "Utility.hexStringToByteArray: " + e.getClass() + " when converting string '" + s + "'");
      return null;
    }
  }

  /** Returns i formatted as zero-padded hex of width 4. */

  public static String toHex4(int i) {
    return String.format(aavax.xml.stream.a_2.f(4, "%0", "x"), i);
  }

  /** Returns true if source matches mask, where '?' matches one character and '*' any sequence. */

  public static boolean wildcardMatch(final String source, final String mask) {
    int i = 0;
    int j = 0;
    int iStar = -1;
    int jStar = -1;
    while (i < source.length()) {
      /* advance both pointers if matching or by '?' */
      if (j < mask.length() && (mask.charAt(j) == '?' || mask.charAt(j) == source.charAt(i))) {
        i++;
        j++;
        continue;
      }
      /* remember the '*' and first let it match an empty sequence */
      if (j < mask.length() && mask.charAt(j) == '*') {
        iStar = j++;
        jStar = i;
        continue;
      }
      /* mismatch without a previous '*' */
      if (iStar == -1) {
        return false;
      }
      /* let the last '*' absorb one more source character */
      j = iStar + 1;
      i = ++jStar;
    }
    /* ignore trailing stars */
    while (j < mask.length() && mask.charAt(j) == '*') {
      j++;
    }
    /* match only if we reach the end */
    return j == mask.length();
  }

  /** Returns true for the localized yes labels, "-1" and "1" (anything else is no). */

  public static boolean isYes(String s) {
    if (s == null) {
      return false;
    }
    if (yesLowerLabel == null) {
      yesLowerLabel = AppContextHolder.INSTANCE.getContext().getString(R.string.lbl_fieldValueYESLowerCase);
    }
    if (yesUpperLabel == null) {
      yesUpperLabel = AppContextHolder.INSTANCE.getContext().getString(R.string.lbl_fieldValueYESUpperCase);
    }
    s = s.trim();
    return (s.equals(yesLowerLabel) || s.equals(yesUpperLabel) || s.equals("-1") || s.equals("1"));
  }

  /** Returns argb value (Color class) or default if parsing fails. */

  public static Integer parseColorOrDefault(Integer defaultValue, String s) {
    if (s == null || s.length() < 6) {
    } else {
      if (!(s.startsWith("#"))) {
        s = "#" + s;
      }

      try {
        return Color.parseColor(s);
      } catch (Exception e) {
        AppLogger.errorTagged("Speedy",
            eu.elnerex.mapi.opi.ch.a_2.j("Utility.parseColorString failed for '", s, "' with ")
                .append(e.getClass().toString()).append(" ").append(e.getMessage()).toString());
      }
    }

    return defaultValue;
  }

  /** Returns formatter applied to value, or null (isNullable) or DateTime(0) when conversion fails. */

  public static DateTime parseDateTime(String value, DateFormatter formatter, final boolean isNullable) {
    if (value != null && !value.isEmpty()) {
      try {
        return formatter.parseDateTime(value);
      } catch (Exception ignored) {
        AppLogger.errorException("Utility.parseDateTime: failed to parse '" + value + "'.", ignored);
      }
    }

    return isNullable ? null : new DateTime(0L);
  }

  /** Parses value with isoDateTimeMillisUtc; returns null (isNullable) or DateTime(0) if empty or unparsable. */

  public static DateTime parseDateTimeDbUtc(String value, boolean isNullable) {
    try {
      if (value != null && !value.isEmpty()) {
        return Utility.isoDateTimeMillisUtc.a(value);
      }
    } catch (Exception ex) {
      AppLogger.errorTagged("Speedy",
          "Utility.parseDateTimeDBUTC: failed with " + ex.getClass().getName() + " " + ex.getMessage());
    }
    return isNullable ? null : new DateTime(0L);
  }

  /** Parses a timestamp written with isoDateTime; a value that fails to parse gives DateTime(0). */
  public static DateTime parseTimestamp(String value) {
    return parseDateTime(value, isoDateTime, false);
  }

  /** Returns ISO formatter applied to value or DateTime(0) when conversion fails. */

  public static DateTime parseDateTimeIso(String value) {
    try {
      return ac.v.e0.a(value);
    } catch (Exception ex) {
      AppLogger.errorTagged("Speedy",
          "Utility.parseDateTimeISO: failed with " + ex.getClass().getName() + " " + ex.getMessage());
      return new DateTime(0L);
    }
  }

  /** Returns double or default if parsing fails gracefully (no NumberFormatException). */

  public static Double parseDoubleLocale(final String input, double defaultValue) {
    return parseDoubleLocale(input, Double.valueOf(defaultValue));
  }

  public static Double parseDoubleLocale(final String input, Double defaultValue) {
    if (input == null || input.isEmpty()) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(input.replace(",", "."));
    } catch (NumberFormatException nfeEuropean) {
      try {
        return Double.parseDouble(input.replace(".", ""));
      } catch (NumberFormatException nfeUS) {
        try {
          return Double.parseDouble(input.replace(".", "").replace(",", "."));
        } catch (NumberFormatException nfeGroupings) {
          return defaultValue;
        }
      }
    }
  }

  /** Returns int or defaultValue if parsing fails gracefully (no NumberFormatException). */

  public static Integer parseIntOrDefault(final String str, boolean allowOnlyDigits, Integer defaultValue) {
    int n;

    if (str == null || str.isEmpty()) {
      return defaultValue;
    }
    try {
      if (allowOnlyDigits) {
        String digitsOnly = str.replaceAll("[^0-9]", "");
        n = Integer.parseInt(digitsOnly);
      } else {
        n = Integer.parseInt(str);
      }
    } catch (Exception e) {
      AppLogger.errorException("Utility.parseInt: parse failed.", e);
      return defaultValue;
    }

    return n;
  }

  /** Returns parsed long (integer part before '.' or ',') or default if parsing fails. */

  public static long parseLongOrDefault(long defaultValue, String s) {
    if (s == null || s.isEmpty()) {
      return defaultValue;
    }
    try {
      if (s.contains(".")) {
        String[] parts = s.split("\\.");
        s = parts[0];
      }
      if (s.contains(",")) {
        String[] parts = s.split(",");
        s = parts[0];
      }
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      AppLogger.warnException("Utility.parseLong: parsing failed.", e);
      return defaultValue;
    }
  }

  /** Returns a HashMap built from the args given as a URL query, like a=1&b=2. */

  public static HashMap<String, String> parseQueryString(String itStartsWithAQuestionMark) {
    HashMap<String, String> retval = new HashMap<String, String>();
    try {
      String query = itStartsWithAQuestionMark;
      for (String param : query.split("&")) {
        int i = param.indexOf('=');
        if (i < 1)
          continue;
        String key = URLDecoder.decode(param.substring(0, i), UTF_8);
        String value = URLDecoder.decode(param.substring(i+1), UTF_8);
        retval.put(key, value);
      }
    }
    catch (Exception e) {
      AppLogger.wtfException("Utility.parseURLQueryString: error.", e);
    }
    return retval;
  }

  /** Returns the raw resource trusted_certs as UTF-8 text, or null if reading fails. */

  public static String readTextResource(Context context) {
    try (InputStream raw = context.getResources().openRawResource(R.raw.trusted_certs);
         ByteArrayOutputStream result = new ByteArrayOutputStream()) {
      raw.transferTo(result);
      return result.toString(UTF_8.name());
    } catch (Exception ex) {
      AppLogger.wtfException("Utility.readTextResource: reading resourceID 2131558407 failed.", ex);
    }
    return null;
  }
  /** Register private app-wide receiver (not exported on SDK 34 and later). */

  @SuppressLint("UnspecifiedRegisterReceiverFlag")
  public static void registerPrivateReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver,
      @NonNull IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // SDK 34
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }

  /** Register public app-wide receiver (exported on SDK 34 and later). */

  public static void registerPublicReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }

  /** Returns value rounded to $numDecimals with roundTo and formatted with $format. */

  public static String formatRounded(double value, int numDecimals, DecimalFormat format) {
    double rounded;
    rounded = Utility.roundTo(value, numDecimals);
    return format.format(rounded);
  }

  /** Returns value rounded half away from zero to numDecimals, after nudging it away from zero by 1e-9. */

  public static double roundTo(double value, int numDecimals) {
    final double snapThreshold = 1e-9;
    double retval = 0.0D;
    if (value > 0.0D) {
      value += snapThreshold;
    } else if (value < 0.0D) {
      value -= snapThreshold;
    }
    long longFactor = Math.round(Math.pow(10.0D, numDecimals));
    if (value > 0.0D) {
      retval = (double) Math.round(value * longFactor) / longFactor;
    } else if (value < 0.0D) {
      retval = -(double) Math.round(-value * longFactor) / longFactor;
    } else {
      retval = value;
    }
    return retval;
  }

  /** Returns DateTime with $hour at position HOUR_OF_DAY in $dt. */

  public static DateTime setHourOfDay(int hour, DateTime dt) {
    DateTime retval = null;
    try {
      retval = dt.A(dt.i.L().B(hour, dt.e));
    } catch (Exception e) {
      AppLogger.errorException("Utility.setHourOfDay: Joda DateTime.withHourOfDay(" + hour + ") failed.", e);
      retval = dt.t(1);
      retval = retval.A(retval.i.L().B(hour, retval.e));
      retval = retval.q(1);
    }
    return retval;
  }

  /** Replace newlines with spaces but keep text length. */

  public static String replaceNewlinesWithSpace(String in) {
    return in.replace('\n', ' ');
  }

  /** Sleep but ignore InterruptedExceptions. Bypass if 0 is passed. */

  public static void sleepMillis(long millis) {
    if (millis == 0)
      return;
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      /* ignore */ } ;
  }

  /** Returns passed string escaped for SQL. */

  public static String sqlEscape(String in) {
    if (in == null) {
      in = "";
    }
    return DatabaseUtils.sqlEscapeString(in);
  }

  /** Returns value of packed BCD bytes; a high nibble 13 in the first byte marks a negative value (and is cleared
   * in bytes). */

  public static long bcdToLong(final byte[] bytes) {

    long retval;
    byte repeatByte = (byte) ((byte) ((bytes[0] & 0xf0) >>> 4) & 0xf);
    if (repeatByte == 13) {
      bytes[0] = (byte) (bytes[0] & 0x0f);
      retval = Long.parseLong(bcdToDigits(bytes));
      retval = retval * -1;
    } else {
      retval = Long.parseLong(bcdToDigits(bytes));
    }

    return retval;
  }

  /** Returns formatted value or empty string ("") if null or null if returnNullForNull is passed as true. */

  public static String formatDateTimeOrNull(final DateTime dt, DateFormatter formatter, boolean returnNullForNull) {
    String retval;
    if (dt == null) {
      if (returnNullForNull) {
        retval = null;
      } else {
        retval = "";
      }
    } else {
      retval = dt.j(formatter);
    }
    return retval;
  }

  /** Like bcdToLong, but returns 0 on any error. */

  public static long bcdToLongSafe(final byte[] bytes) {
    long retval = 0;
    try {
      byte repeatByte = (byte) ((byte) ((bytes[0] & 0xf0) >>> 4) & 0xf);
      if (repeatByte == 13) {
        bytes[0] = (byte) (bytes[0] & 0x0f);
        retval = Long.parseLong(bcdToDigits(bytes));
        retval = retval * -1;
      } else {
        retval = Long.parseLong(bcdToDigits(bytes));
      }
    } catch (Exception ignored) {
    }
    return retval;
  }

  /** Returns dt formatted with isoDateTimeMillis, or "" if dt is null. */

  public static String formatDateTimeMillis(DateTime dt) {
    String retval = "";
    if (dt == null) {
      return retval;
    }
    retval = dt.j(isoDateTimeMillis);
    return retval;
  }

  /** Returns the digits of packed BCD bytes; nibble 15 is skipped, 10 to 14 become "0". Returns "0" if no digits
   * remain. */

  public static String bcdToDigits(final byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      StringBuilder bcdStr = new StringBuilder();
      byte first = (byte) ((byte) ((b & 0xf0) >>> 4) & 0xf);
      byte second = (byte) (b & 0xf);

      if (first > 14) {
        bcdStr.append("");
      } else if (first > 9) {
        bcdStr.append("0");
      } else {
        bcdStr.append(first);
      }
      if (second > 14) {
        bcdStr.append("");
      } else if (second > 9) {
        bcdStr.append("0");
      } else {
        bcdStr.append(second);
      }
      result.append(bcdStr.toString());
    }
    if (result.length() == 0) {
      AppLogger.warn("Utility.BCDtoLong: Parsed string " + Arrays.toString(bytes) + " would be empty. Return 0.");
      return "0";
    } else {
      return result.toString();
    }
  }

  /** Returns dt formatted with isoDateTimeMillisUtc, or "" if dt is null. */

  @SuppressLint("SimpleDateFormat")
  public static String formatDateTimeMillisUtc(DateTime dt) {
    String retval = "";
    if (dt == null) {
      return retval;
    }
    retval = dt.j(isoDateTimeMillisUtc);
    return retval;
  }

  /** Returns the two BCD digits of a byte; nibble 15 is skipped, 10 to 14 are shown as "*". */

  public static String bcdByteToString(byte in) {
    StringBuilder bcdStr = new StringBuilder();
    byte first = (byte) ((byte) ((in & 0xf0) >>> 4) & 0xf);
    byte second = (byte) (in & 0xf);

    if (first > 14) {
      bcdStr.append("");
    } else if (first > 9) {
      bcdStr.append("*");
    } else {
      bcdStr.append(first);
    }
    if (second > 14) {
      bcdStr.append("");
    } else if (second > 9) {
      bcdStr.append("*");
    } else {
      bcdStr.append(second);
    }
    return bcdStr.toString();
  }

  /** Like bcdToDigits, but shows nibbles 10 to 14 as "*". */

  public static String bcdToMaskedString(final byte[] bytes) {

    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      String bcdStr = bcdByteToString(b);
      result.append(bcdStr);
    }
    if (result.length() == 0) {
      AppLogger.warn("Utility.BCDtoString: Parsed string" + Arrays.toString(bytes) + " would be empty. Return 0.");
      return "0";
    } else {
      return result.toString();
    }
  }

  /** Returns bcd-value of amount. If requiredlen = 0, retval will only contain the required length for amount.
   * Otherwise up to required length with 0x00. */

  public static byte[] longToBcd(int requiredLen, final long amount) {
    int len = 0;
    long amountx = amount;

    while (amountx != 0) {
      len++;
      amountx /= 10;
    }
    if (requiredLen == 0) {
      if (len % 2 == 0) {
        requiredLen = len / 2;
      } else {
        requiredLen = (len + 1) / 2;
      }
    }
    boolean isOddLen;
    isOddLen = len % 2 == 0 ? false : true;

    byte[] res = new byte[requiredLen];
    int i;
    for (i = 0, amountx = amount; i < len; amountx = amountx / 10, i++) {
      byte b = (byte) (amountx % 10);
      if (i == len - 1 && isOddLen) {
        res[i / 2] = b;
      } else {
        if (i % 2 == 0) {
          res[i / 2] = b;
        } else {
          res[i / 2] |= (byte) (b << 4);
        }
      }
    }

    for (i = 0; i < requiredLen / 2; i++) {
      byte temp = res[i];
      res[i] = res[res.length - i - 1];
      res[res.length - i - 1] = temp;
    }
    return res;
  }

  /** Returns padded/truncated string according to passed options. */

  public static String padString(String s, final char padChar, final int requiredLen, final boolean truncateToRequiredLen, final boolean isNumeric) {

    if (s == null) {
      s = "";
    }
    if (s.length() != requiredLen) {
      if (s.length() > requiredLen) {
        if (truncateToRequiredLen) {
          s = s.substring(0, requiredLen);
        }
      } else {
        StringBuilder in = new StringBuilder(requiredLen);
        if (isNumeric) {
          for (int i = 0; i < requiredLen - s.length(); i++) {
            in.append(padChar);
          }
          in.append(s);
        } else {
          in.append(s);
          for (int i = 0; i < requiredLen - s.length(); i++) {
            in.append(padChar);
          }
        }
        s = in.toString();
      }
    }
    return s;
  }

  /** Decodes the text form of binary data (as used for the ciphertext in decryptAesString). Null and empty input
   * are returned as their UTF-8 bytes unchanged. */

  public static byte[] compressString(final String filename, boolean dynamicTree) {
    cc.a_2 deflate = new cc.a_2(dynamicTree);

    // convert str to arr
    byte[] arr = null;
    String str = filename;
    if (str == null) {
      arr = null;
    } else {
      try {
        arr = str.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException("Unknown or unsupported character set name: UTF-8");
      }
    }
    if (arr == null || arr.length == 0) {
      return arr;
    }

    cc.b_2 output = new cc.b_2();
    deflate.a(arr, arr.length, output);
    deflate.a(arr, -1, output);
    arr = new byte[output.c];
    cc.a_2.d(arr, arr.length, output);
    return arr;

  }

  /** Encodes bytes to their text form (as used for the ciphertext in encryptAesString), without CR-LF. Returns ""
   * for null. */

  public static String decompressString(byte[] arr, boolean dynamicTree) {
    if (arr == null) {
      return "";
    }
    cc.a_2 deflate = new cc.a_2(dynamicTree);

    if (arr.length == 0) {
    } else {

      cc.b_2 output = new cc.b_2();
      deflate.b(arr, arr.length, output);
      deflate.b(arr, -1, output);
      arr = new byte[output.c - output.d];
      cc.a_2.d(arr, arr.length, output);
    }
    try {
      String res = new String(arr, "UTF-8");
      String res2 = res.replace("\r\n", "");
      return res2;
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Unknown or unsupported character set name: UTF-8");
    }
  }

  /** Returns yes or no depending on boolean argument. */

  public static String yesNoLabel(final boolean choice) {
    if (yesLowerLabel == null) {
      yesLowerLabel = AppContextHolder.INSTANCE.getContext().getString(R.string.lbl_fieldValueYESLowerCase);
    }
    if (noLowerLabel == null) {
      noLowerLabel = AppContextHolder.INSTANCE.getContext().getString(R.string.lbl_fieldValueNOLowerCase);
    }
    return choice ? yesLowerLabel : noLowerLabel;
  }

  /** Returns bytes as zero-padded hex, or "" if null or empty. */

  @SuppressLint("DefaultLocale")
  public static String bytesToHex(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "";
    } else {
      return String.format(aavax.xml.stream.a_2.f(bytes.length * 2, "%0", "x"), new BigInteger(1, bytes));
    }
  }

  /** Returns the big-endian int value of the 4 bytes passed. */

  public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
    return (((int) b0 & 0xff) << 24) |
        (((int) b1 & 0xff) << 16) |
        (((int) b2 & 0xff) << 8) |
        (((int) b3 & 0xff));
  }

  /** Returns the value 0 if d1 is numerically equal to d2; a value less than 0 if d1 is numerically less than d2; and a
   * value greater than 0 if d1 is numerically greater than d2. */

  public static int compareDoubles(double d1, double d2) {
    double epsilon = 1e-8;
    return (Math.abs(d1 - d2) < epsilon) ? 0 : Double.compare(d1, d2);
  }

  /** Returns true if the string contains the substring, ignoring case. */

  public static boolean containsIgnoreCase(String str, String searchStr) {
    if (str == null || searchStr == null) { return false; }
    if (str.isEmpty() || searchStr.isEmpty()) { return false; }
    int len = searchStr.length();
    int max = str.length() - len;
    for (int i = 0; i <= max; i++) {
        if (str.regionMatches(true, i, searchStr, 0, len)) { return true; }
    }
    return false;
  }

  /** Returns value with leading "#"; 7 characters are returned as is, longer ones get their first two hex digits
   * moved to the end (ARGB to RGBA). Null or shorter values give defaultValue. */

  public static String normalizeHexColor(String value, String defaultValue) {
    String retval = value;

    if (retval != null) {
      if (!retval.startsWith("#")) {
        retval = "#" + retval;
      }

      if (retval.length() >= 7) {
        if (retval.length() == 7) {
          return retval;
        }
        return "#" + retval.substring(3) + retval.substring(1, 3);
      }
    }

    return defaultValue;
  }

  /** Returns the number of lines (newlines + 1). */

  public static int countLines(String longText) {
    int count = 0;
    for (int i = 0; i < longText.length(); i++) {
      if (longText.charAt(i) == '\n') {
        count++;
      }
    }
    return count + 1; // starts at 1
  }

  /** Returns value with newlines as spaces, cut to maxWidth and ending in elisionEllipses if one is given. */

  public static String truncateText(int maxWidth, String value, String elisionEllipses) {
    String retval = value.replace("\n", " ");
    if (retval.length() <= maxWidth) {
      return retval;
    } else {
      if (elisionEllipses != null && !elisionEllipses.isEmpty()) {
        retval = retval.substring(0, maxWidth - elisionEllipses.length());
        retval = retval.trim() + elisionEllipses;
      } else {
        retval = retval.substring(0, maxWidth);
      }
      return retval;
    }
  }

  /** Decrypts the text produced by encryptAesString; returns null on empty input or failure. */

  public static String decryptAesString(String encryptedString, String keyString) {
    String retval = null;

    if (encryptedString == null || encryptedString.isEmpty()) return retval;
    if (keyString == null || keyString.isEmpty()) return retval;

    try {
      // convert the encryption key into a byte array
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      byte[] key = sha.digest(keyString.getBytes(UTF_8));
      key = Arrays.copyOf(key, 16); // use only first 128 bit

      // convert the byte array into a secret key
      SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

      // initialize the cipher for decryption using the secret key
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);

      // use the cipher to decrypt the string
      byte[] decryptedBytes = compressString(encryptedString, false);
      byte[] decryptedBytes2 = cipher.doFinal(decryptedBytes);
      retval = new String(decryptedBytes2, UTF_8);
    } catch (Exception e) {
      aavax.xml.stream.a_2.u(e, new StringBuilder("Utility.encryptStringSHA256 failed with "), " ", "Speedy");
    }
    return retval;
  }

  /** The hexadecimal form (upper case) of a whole number given in decimal, e.g. "255" gives "FF". */
  public static String decimalStringToHexString(String decimal) {
    return new java.math.BigInteger(decimal.trim()).toString(16).toUpperCase(Locale.ROOT);
  }

  public static String formatPeriodShort(vb.k_2 period) {
    return colonSeparatedShortFormat.print(new vb.u_2(period.e));
  }

  /** Encrypts plainString with AES using the SHA-1 derived key and returns its text form; null on failure. */

  public static String encryptAesString(String plainString, String keyString, boolean dynamicTree) {
    String retval = null;

    if (plainString == null || keyString == null) return retval;

    try {
      // convert the encryption key into a byte array
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      byte[] key = sha.digest(keyString.getBytes(UTF_8));
      key = Arrays.copyOf(key, 16); // use only first 128 bit

      // convert the byte array into a secret key
      SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

      // initialize the cipher for encryption using the secret key
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);

      // use the cipher to encrypt the string
      byte[] plainBytes = plainString.getBytes(UTF_8);
      byte[] cipherBytes = cipher.doFinal(plainBytes);
      // text form of the cipher bytes
      retval = decompressString(cipherBytes, dynamicTree);
    } catch (Exception e) {
      aavax.xml.stream.a_2.u(e, new StringBuilder("Utility.encryptStringSHA256 failed with "), " ", "Speedy");
    }
    return retval;
  }

  public static String formatPeriodLong(vb.k_2 timeBetween) {
    return colonSeparatedFormat.print(new vb.u_2(timeBetween.e));
  }

  /** Returns value formatted with the DecimalFormat pattern; a null, blank or invalid pattern gives
   * Long.toString(value). */

  public static String formatNumber(long value, String patterns) {
    try {
      if (patterns == null) {
        return Long.toString(value);
      }
      boolean isEmptyPattern = true;
      for (int i = 0, count = patterns.length(); i < count; ) {
        int cp = patterns.codePointAt(i);
        if (!Character.isWhitespace(cp)) {
          isEmptyPattern = false;
          break;
        }
        i += Character.charCount(cp);
      }
      if (isEmptyPattern) {
        return Long.toString(value);
      }
      DecimalFormat formatter = new DecimalFormat(patterns);
      return formatter.format(value);
    } catch (Exception e) {
      AppLogger.errorException("Utility.formatNumber: pattern '" + patterns + "' has errors!", e);
      return Long.toString(value);
    }
  }

  /** Returns color as upper-case hex: all digits if withAlpha, else the 6 RGB digits; prefixed by "#" if withHash. */

  public static String colorToHexString(int color, boolean withAlpha, boolean withHash) {
    String prefix = "";
    if (withAlpha) {
      return new StringBuilder().append(withHash ? "#" : prefix).append(Integer.toHexString(color).toUpperCase()).toString();
    }
    return new StringBuilder().append(withHash ? "#" : prefix)
        .append(String.format("%06X", color & 0xffffff).toUpperCase()).toString();
  }

  /** Returns a key event carrying text from the first input device, optionally followed by an ENTER press. */

  public static KeyEvent[] textKeyEvents(String text, boolean withEnter) {
    int[] deviceIds = InputDevice.getDeviceIds();
    int deviceId;
    if (deviceIds.length > 0) {
      deviceId = deviceIds[0];
    } else {
      deviceId = 0;
    }
    if (withEnter) {
      return new KeyEvent[]{new KeyEvent(SystemClock.uptimeMillis(), text, deviceId, 0),
          new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER),
          new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)};
    }
    return new KeyEvent[]{new KeyEvent(SystemClock.uptimeMillis(), text, deviceId, 0)};
  }

  /** Returns the down and up events of a key press. */

  public static KeyEvent[] keyPressEvents(int keyCode) {
    return new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), new KeyEvent(KeyEvent.ACTION_UP, keyCode)};
  }

  // ##########################################################################################################
  //  formats and helpers under the names the callers use
  // ##########################################################################################################

  public static final DecimalFormat amountFormat = twoDecimalFormat;
  public static final DecimalFormat priceFormat = twoDecimalFormat;
  public static final DecimalFormat PRICE_FORMAT = twoDecimalFormat;
  public static final DecimalFormat decimalPointFormat = twoDecimalFormatLocale;
  public static final DecimalFormat percentFormat = upToTwoDecimalsFormat;
  public static final DecimalFormat PERCENT_FORMAT = upToTwoDecimalsFormat;
  public static final DecimalFormat taxRateFormat = oneDecimalFormat;
  public static final DecimalFormat quantityFormat = upToSixDecimalsFormat;
  public static final DecimalFormat decimalFormat = upToSixDecimalsFormat;
  public static final DecimalFormat defaultNumberFormat = upToSixDecimalsFormat;
  public static final DecimalFormat DEFAULT_FORMAT = upToSixDecimalsFormat;
  public static final DecimalFormat usedDecimalFormat = sixDecimalFormat;
  /** Amount changes with their sign: "+1.50", "-0.25". */
  public static final DecimalFormat signedAmountFormat = new DecimalFormat("+0.00####;-0.00####");

  public static final DateTimeFormatter dateFormat = dotDate;
  public static final DateTimeFormatter dateFormatter = dotDate;
  public static final DateTimeFormatter validityDateFormat = dotDate;
  public static final DateTimeFormatter dateTimeFormat = dotDateTimeMinutes;
  public static final DateTimeFormatter dateTimeFormatter = dotDateTimeMinutes;
  public static final DateTimeFormatter displayDateTime = dotDateTimeMinutes;
  public static final DateTimeFormatter timeFormatter = timeMinutes;
  public static final DateTimeFormatter isoDateFlexible = isoDateTimeOrDateParser;
  public static final DateTimeFormatter iso_datetime_millis_format = isoDateTimeMillis;
  public static final DecimalFormat AMOUNT_FORMAT = amountFormat;
  public static final DecimalFormat QUANTITY_FORMAT = quantityFormat;
  public static final DateTimeFormatter DATE_FORMAT = dateFormat;
  public static final DateTimeFormatter DATE_TIME_FORMAT = dateTimeFormat;

  public static int compare(double d1, double d2) {
    return compareDoubles(d1, d2);
  }

  public static KeyEvent[] createKeyEvents(String text, boolean withEnter) {
    return textKeyEvents(text, withEnter);
  }

  public static KeyEvent[] createKeyPressEvents(int keyCode) {
    return keyPressEvents(keyCode);
  }

  public static String formatDTimeRounded(double value, int numDecimals, DecimalFormat format) {
    return formatRounded(value, numDecimals, format);
  }

  public static String getSoftwareVersionString() {
    return getSoftwareLabel();
  }

  public static byte[] hexToBytes(String s) {
    return hexStringToBytes(s);
  }

  public static String toHex(byte[] bytes) {
    return bytesToHex(bytes);
  }

  public static boolean parseBoolean(String s) {
    return isYes(s);
  }

  public static Integer parseColor(Integer defaultValue, String s) {
    return parseColorOrDefault(defaultValue, s);
  }

  public static Double parseDouble(String input, Double defaultValue) {
    return parseDoubleLocale(input, defaultValue);
  }

  public static Double parseDoubleOrDefault(String input, Double defaultValue) {
    return parseDoubleLocale(input, defaultValue);
  }

  public static Double parseNumber(String input, Double defaultValue) {
    return parseDoubleLocale(input, defaultValue);
  }

  public static long parseLong(long defaultValue, String s) {
    return parseLongOrDefault(defaultValue, s);
  }

  public static String readAssetText(Context context, String fileName) {
    return getAssetTextFile(context, fileName);
  }

  public static String formatNumber(double value, int numDecimals, DecimalFormat format) {
    return formatRounded(value, numDecimals, format);
  }

  public static String formatDate(DateTime dt, DateFormatter formatter, boolean returnNullForNull) {
    return formatDateTimeOrNull(dt, formatter, returnNullForNull);
  }

  public static String formatDateTime(DateTime dt, DateFormatter formatter, boolean returnNullForNull) {
    return formatDateTimeOrNull(dt, formatter, returnNullForNull);
  }

  public static DateTime parseDate(String value, DateFormatter formatter, boolean isNullable) {
    return parseDateTime(value, formatter, isNullable);
  }

  public static double round(double value, int numDecimals) {
    return roundTo(value, numDecimals);
  }

  public static String toSingleLine(String in) {
    return replaceNewlinesWithSpace(in);
  }

  /** The locale of numbers in printed payment texts: a dot before the decimals, no grouping. */
  public static final Locale numberLocale = Locale.US;

  /** value with exactly the given number of decimals, rounded half up, in the locale's digits. */
  public static String formatDecimal(double value, int decimals, Locale locale) {
    return String.format(locale, "%." + decimals + "f", value);
  }

  public static String toPrintableText(String in) {
    return replaceNewlinesWithSpace(in);
  }

  public static void sleep(long millis) {
    sleepMillis(millis);
  }
}  // end class
