/*
 * A mixed helper base class that keeps the process-wide Android context and resources, resolves
 * string resources with an optional name-keyed override table, and wraps single-value SQLite reads
 * and writes. It also holds free-standing helpers: Jpos error mapping, a per-character cost
 * lookahead that picks one of six encoding modes, HTTP status-line, header and Cache-Control
 * parsing, filter-tree walking, and deposit-product setup. init must run before getResourceString,
 * requireContext and ensureDepositProducts, because they read the static context and resources it
 * stores. loadStringOverrides replaces a global table that every later resolveResourceString call
 * consults. Subclasses supply the abstract state and import hooks.
 */
package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.Log;

import app.payment.AppIdentifier;
import app.payment.ClientOptions;
import app.payment.IntegrationKey;
import app.payment.IntegrationType;
import app.payment.OutputFormat;
import app.payment.ResultValue;

import app.async.ItemStatus;
import app.barcode.BarcodeEncoder;
import app.barcode.FieldMap;
import app.barcode.LocaleKey;
import app.barcode.LocaleKeys;
import app.ServiceDescriptor;
import app.ui.helpers.AppUtils;
import app.data.HexParser;
import app.dispatch.ByteList;
import app.dispatch.WorkerThread;
import app.dispatch.CompositeFilter;
import app.dispatch.DefaultProvider;
import app.dispatch.FilterExpression;
import app.dispatch.FilterTerm;
import app.dispatch.FormatBuilder;
import app.dispatch.PaymentClient;
import app.dispatch.ActionResult;
import app.payment.CallbackTarget;
import app.dispatch.CallbackStatistics;
import app.dispatch.CompositeFilter;
import app.dispatch.FilterExpression;
import app.files2.Message2;
import app.files2.Utility;
import app.barcode.FormatSettings;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.parse.ValueParser;
import app.product.Product;
import app.product.ProductGroup;
import app.receipt.layout.Acquirer;
import app.receipt.layout.CharSymbol;
import app.session.ContextRegistry;
import app.strings.StringFormat;
import text.util.StringUtils;
import billing.Receipt;
import app.settings3.SettingKey;
import jaldaza.control.JposException;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.helper.l;

import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class DbUtility {

   /**
    * Entry-name to replacement-text table built by loadStringOverrides; null means there are no
    * overrides, so resolveResourceString can skip the entry-name lookup and go straight to
    * Resources.getString.
    */
   public static HashMap resourceOverrides;
   /**
    * Replaced on every init call; requireContext turns a null here into an Error.
    */
   public static Context context;
   /**
    * Set only by the first init call that finds it null, so later init calls with other contexts
    * keep the first application context.
    */
   public static Context appContext;
   /**
    * Replaced on every init call; while it is still null, getResourceString and the other static
    * lookups that use it return an empty string instead of throwing.
    */
   public static Resources resources;
   public static Field emojiSetField;
   public static boolean emojiLookupDone;
   public static Class emojiClass;
   public static boolean emojiClassLoaded;
   public static Field fieldCacheA;
   public static boolean fieldCacheFlag;
   public static Field fieldCacheB;
   public static boolean fieldCacheFlagB;

   /**
    * The phase names createRequestRecord understands: "wait" gets a 1000 timeout, "exec" 2000, and
    * any other phase, "resp" included, 10000.
    */
   public static final String[] priorityNames = new String[]{"wait", "exec", "resp"};
   /**
    * Five shared OutputFormat instances built with kinds 0 to 4; the named constants below are
    * aliases of these, so for example displayFormat == describeSink holds and both are the kind-4
    * instance.
    */
   public static final OutputFormat pool2 = new OutputFormat(2);
   public static final OutputFormat pool1 = new OutputFormat(1);
   public static final OutputFormat pool0 = new OutputFormat(0);
   public static final OutputFormat pool4 = new OutputFormat(4);
   public static final OutputFormat pool3 = new OutputFormat(3);
   // the formats and sinks by what they put out (see OutputFormat.toString)
   public static final OutputFormat displayFormat = pool4;
   public static final OutputFormat describeSink = pool4;
   public static final OutputFormat idFormat = pool3;
   public static final OutputFormat summarySink = pool3;
   public static final OutputFormat textSink = pool2;
   public static final OutputFormat csvFormat = pool1;
   public static final OutputFormat indexedTextSink = pool1;
   public static final OutputFormat bundleFormat = pool0;
   public static final OutputFormat bundleSink = pool0;

   public DbUtility() {
      new ConcurrentHashMap<>();
   }

   public DbUtility(int kind) {
   }

   public static JposException controlNotOpenedError() {
      // The third constructor argument is 0 here and in every other JposException this class
      // builds.
      return new JposException(101, "Control not opened", 0);
   }

   public static JposException deviceServiceError() {
      return new JposException(111, "Unhandled exception from Device Service", 0);
   }

   public static double getDoubleOrZero(Cursor cursor, int columnIndex) {
      // Testing isNull first makes an SQL NULL read as 0.0, whatever getDouble itself would do for
      // a null column.
      return !cursor.isNull(columnIndex)?cursor.getDouble(columnIndex):0.0D;
   }

   public static long getLongOrDefault(Cursor cursor, int columnIndex, long defaultValue) {
      return !cursor.isNull(columnIndex)?cursor.getLong(columnIndex):defaultValue;
   }

   public static String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue) {
      return !cursor.isNull(columnIndex)?cursor.getString(columnIndex):defaultValue;
   }

   /**
    * Reads one column of the first matching row through querySingleString, which yields "" for no
    * row or NULL, then parses it. An empty or all-whitespace value returns defaultValue without
    * logging. A value that fails to parse is logged and also returns defaultValue. Examples: "42"
    * gives 42, "" and "  " give the default, and "4x" logs an error and gives the default.
    */
   public static long querySingleLong(SQLiteDatabase db, String table, String column, String selection, String orderBy, long defaultValue) {
      String value = querySingleString(db, table, column, selection, orderBy);
      int index = 0;
      int codePoint;

      // Steps by Character.charCount so a supplementary code point is tested whole rather than as
      // two surrogates.
      for(int length = value.length(); index < length; index += Character.charCount(codePoint)) {
         codePoint = value.codePointAt(index);
         if(!Character.isWhitespace(codePoint)) {
            try {
               // The whole string is parsed, not the trimmed rest; Long.parseLong rejects
               // whitespace, so " 7" lands in the catch and returns the default.
               return Long.parseLong(value);
            } catch (Exception e) {
               AppLogger.errorException("DBUtility.querySingleLongValue: failed parsing field \'" + column + "\' of table \'" + table + "\' with value " + value + "\'.", e);
               return defaultValue;
            }
         }
      }

      return defaultValue;
   }

   /**
    * Returns the single column of the first row that selection and orderBy give, with the query
    * limited to one row; no row or an SQL NULL both give "". The cursor is closed on both paths:
    * on failure it is closed and the original error is rethrown with any close error attached as
    * suppressed, otherwise it is closed before returning.
    */
   public static String querySingleString(SQLiteDatabase db, String table, String column, String selection, String orderBy) {
      // selection is raw SQL with no bound arguments, so callers must escape any literal they
      // embed, as querySettingValue does.
      Cursor cursor = db.query(table, new String[]{column}, selection, null, null, null, orderBy, "1");
      String value = "";
      try {
         if (cursor.moveToFirst()) {
            value = cursor.isNull(0) ? "" : cursor.getString(0);
         }
      } catch (Throwable e) {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }
         throw e;
      }

      cursor.close();
      return value;
   }

   /**
    * ifnull replaces a NULL ChangedDateTimeUTC with a fixed timestamp inside SQL, so the result is
    * null only when no row matches selection. The cursor handling is the same as in
    * querySingleString.
    */
   public static String queryChangedDateTime(SQLiteDatabase db, String table, String selection) {
      Cursor cursor = db.query(table, new String[]{"ifnull(ChangedDateTimeUTC, '1970-01-01 01:00:00.000')"}, selection,
              null, null, null, null, "1");
      String value = null;
      try {
         if (cursor.moveToFirst()) {
            value = !cursor.isNull(0) ? cursor.getString(0) : null;
         }
      } catch (Throwable e) {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }
         throw e;
      }

      cursor.close();
      return value;
   }

   public static String querySettingValue(SQLiteDatabase db, String name) {
      // Doubles each single quote so the name stays inside the SQL literal: O'Brien becomes
      // Name='O''Brien'.
      String escapedName = name == null ? null : name.replace("'", "''");
      return querySingleString(db, "Settings", "Value", StringUtils.concat("Name='", escapedName, "'"), null);
   }

   /**
    * Writes the Name/Value pair into Settings with insertWithOnConflict and conflict constant 5.
    * Any exception is only logged, so a caller cannot tell a failed write from a successful one.
    */
   public static void updateSettingValue(SQLiteDatabase db, String name, String value) {
      try {
         ContentValues values = new ContentValues();
         values.put("Name", name);
         values.put("Value", value);
         db.insertWithOnConflict("Settings", null, values, 5);
      } catch (Exception e) {
         AppLogger.errorException(StringFormat.concatParts("DBUtility.updateSettingsStringValue: failed writing '", name, " with value '", value, "'."), e);
      }
   }

   public static String getResourceStringFor(Context context, int id) {
      // Uses the given context's own Resources, not the static field set by init, but still
      // applies the global override table.
      return resolveResourceString(context.getResources(), id);
   }

   public static String getResourceString(int id) {
      // Depends on init having stored resources; before that it returns "".
      return resolveResourceString(resources, id);
   }

   /**
    * Stores the context for the static lookups and passes the same context to the AppContextHolder
    * and ContextRegistry singletons, so all three see one context. Call it again to replace
    * context and resources; appContext keeps its first value.
    */
   public static void init(Context context) {
      DbUtility.context = context;
      if(appContext == null) {
         appContext = context.getApplicationContext();
      }

      resources = context.getResources();
      AppContextHolder holder = AppContextHolder.instance;
      ContextRegistry.instance.context = context;
      holder.context = context;
   }

   /**
    * Parses one "name;text" entry per line into a fresh table, replacing any earlier one rather
    * than merging. Each line is split at its first semicolon only, so the text may contain more:
    * "title;Hello;World\nbad" gives {title=Hello;World}, and "bad" is dropped. Lines with an empty
    * name are dropped. Lines are split on "\n" alone, so a trailing "\r" stays in the text. Null
    * or empty input, or input with no valid line, leaves the table null.
    */
   public static void loadStringOverrides(String resourceText) {
      if(resourceText == null || resourceText.length() <= 0) {
         resourceOverrides = null;
      } else {
         resourceOverrides = new HashMap();
         String[] lines = resourceText.split("\n");
         int count = lines.length;

         for(int index = 0; index < count; ++index) {
            String line = lines[index];
            String[] parts = line.split(";", 2);
            if(parts.length == 2 && parts[0] != null && parts[0].length() > 0 && parts[1] != null) {
               resourceOverrides.put(parts[0], parts[1]);
            }
         }

         if(resourceOverrides.size() == 0) {
            resourceOverrides = null;
         }
      }

   }

   /**
    * With overrides active, the id is turned into its entry name through getResourceEntryName, so
    * table keys must be resource names, not numeric ids. Ids with no entry in the table fall back
    * to res.getString.
    */
   public static String resolveResourceString(Resources res, int id) {
      if(res == null) {
         return "";
      } else {
         if(resourceOverrides == null) {
            return res.getString(id);
         } else {
            String entryName = res.getResourceEntryName(id);
            String override = (String)resourceOverrides.get(entryName);
            if(override == null) {
               return res.getString(id);
            }

            return override;
         }
      }
   }

   /**
    * Throws Error, not an Exception, after logging the current stack, so ordinary catch
    * (Exception) blocks above a call made before init do not absorb it.
    */
   public static Context requireContext() {
      Context current = context;
      if(current == null) {
         AppLogger.wtfTagged("Speedy", "ContextManager has no context!!! Cannot proceed, kill app! Call stack: " + Log.getStackTraceString(new Throwable()));
         throw new Error("ContextManager has no context!!! Cannot proceed, kill app!");
      } else {
         return current;
      }
   }

   /**
    * A SecurityException message is parsed as a numeric code starting at offset 15 and ending at
    * the next comma, optionally followed by ", ErrorCodeExt:" with a number and then ", Msg:" with
    * the text to keep. For example, if the characters from offset 15 are "7, ErrorCodeExt:3,
    * Msg:Denied", the result has code 7 and message "Denied". A non-numeric code makes
    * Integer.parseInt throw NumberFormatException out of this method.
    */
   public static JposException toErrorResult(Exception e) {
      if(e instanceof SecurityException) {
         String message = e.getMessage();
         int codeEnd;
         int code;
         int detailIndex;
         if(message.startsWith("") && (codeEnd = message.indexOf(",", 15)) != -1) {
            code = Integer.parseInt(message.substring(15, codeEnd));
            detailIndex = message.indexOf(", ErrorCodeExt:", codeEnd);
            if(detailIndex != -1) {
               int extStart = detailIndex + 15;
               int extEnd = message.indexOf(",", extStart);
               if(extEnd != -1) {
                  Integer.parseInt(message.substring(extStart, extEnd));
                  detailIndex = message.indexOf(", Msg:", extEnd);
               }
            }
         } else {
            code = 0;
            detailIndex = -1;
         }

         // When no ", ErrorCodeExt:" part is found, detailIndex is -1 and the full message is
         // kept; the 6 skipped characters are the length of ", Msg:".
         if(detailIndex != -1) {
            detailIndex += 6;
            message = message.substring(detailIndex);
         }

         return new JposException(code, message, 0);
      } else if(e instanceof RemoteException) {
         return new JposException(104, "Could not connect to service", 0);
      } else {
         return new JposException(100, "Unknown Error", 0);
      }
   }

   public static void throwIllegalCharacter(char c) {
      String hex = Integer.toHexString(c);
      // Left-pads the hex code to four digits: for code 0xe9 the padded text is "00e9". The method
      // always throws.
      String padded = "0000".substring(0, 4 - hex.length()) + hex;
      throw new IllegalArgumentException("Illegal character: " + c + "" + padded + ")");
   }

   /**
    * Calls the static getEmojiConsistencySet of android.text.EmojiConsistency through reflection,
    * so the class need not exist when this is compiled. The set is returned only if every element
    * is an int[]. A null result, any other element type, or any Throwable, a missing class
    * included, gives an empty set.
    */
   public static Set emojiConsistencySet() {
      try {
         Method getter = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]);
         Object result = getter.invoke((Object)null, new Object[0]);
         if(result != null) {
            Set set = (Set)result;
            Iterator iterator = set.iterator();

            while(iterator.hasNext()) {
               if(!(iterator.next() instanceof int[])) {
                  return Collections.emptySet();
               }
            }

            return set;
         } else {
            return Collections.emptySet();
         }
      } catch (Throwable e) {
         return Collections.emptySet();
      }
   }

   public static int getIntOrZero(Cursor cursor, int columnIndex) {
      return !cursor.isNull(columnIndex)?cursor.getInt(columnIndex):0;
   }

   public static int queryCount(SQLiteDatabase db, String table, String selection) {
      // count(*) is read from the first row; 0 is returned only if the cursor has no row, and the
      // cursor is closed the same way as in querySingleString.
      Cursor cursor = db.query(table, new String[]{"count(*)"}, selection, null, null, null, null);
      int count = 0;

      try {
         if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
         }
      } catch (Throwable e) {
         if(cursor != null) {
            try {
               cursor.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }
         throw e;
      }

      cursor.close();
      return count;
   }

   /**
    * Scales v to thousands, millions or billions and rounds half away from zero; Java division
    * truncates toward zero, so the offset of half a unit does the rounding. The thresholds sit at
    * 999.5 of the smaller unit, so a result never reaches 1000 of that unit: 1499 gives 1, 1500
    * gives 2, 999499 gives 999, and 999500 moves up to the millions branch and gives 1. Negatives
    * mirror this: -1500 gives (-1500-500)/1000 = -2.
    */
   public static String formatRounded(long v) {
      long rounded;
      if(v <= -999500000L) {
         rounded = (v - 500000000L) / 1000000000L;
      } else if(v <= -999500L) {
         rounded = (v - 500000L) / 1000000L;
      } else if(v <= 0L) {
         rounded = (v - 500L) / 1000L;
      } else if(v < 999500L) {
         rounded = (v + 500L) / 1000L;
      } else if(v < 999500000L) {
         rounded = (v + 500000L) / 1000000L;
      } else {
         rounded = (v + 500000000L) / 1000000000L;
      }

      String formatted = String.format("", new Object[]{rounded + ""});
      return formatted;
   }

   public static Set singletonSet(Object element) {
      // Collections.singleton gives an immutable one-element set.
      Set set = Collections.singleton(element);
      return set;
   }

   /**
    * Rounds each of the first six costs up into rounded, returns the smallest rounded value, and
    * marks with a 1 in minCounts each index that holds it; finding a new smaller value clears the
    * earlier marks. All three arrays need at least six slots. Example: costs {1.2, 2, 2, 3, 1.9,
    * 2.25} give rounded {2, 2, 2, 3, 2, 3}, return 2, and minCounts {1, 1, 1, 0, 1, 0}.
    */
   public static int minCeilCost(float[] costs, int[] rounded, byte[] minCounts) {
      Arrays.fill(minCounts, (byte)0);
      int min = Integer.MAX_VALUE;

      for(int index = 0; index < 6; ++index) {
         int value = (int)Math.ceil((double)costs[index]);
         rounded[index] = value;
         if(min > value) {
            Arrays.fill(minCounts, (byte)0);
            min = value;
         }

         if(min == value) {
            ++minCounts[index];
         }
      }

      return min;
   }

   /**
    * Combines each pair of characters into one value, high * 16 + low, using the digit values
    * HexParser.hexValue returns; digits 1 and 15 give 31. Input of odd length is rejected before
    * any conversion, and empty input gives an empty array.
    */
   public static int[] hexToBytes(char[] input) {
      int zero = HexParser.ZERO;
      int length = input.length;
      if(length % 2 != 0) {
         throw new IllegalArgumentException("!" + HexParser.contextAround(input, 0) + " (" + length + ")");
      } else {
         int[] result = new int[length / 2];
         int index = 0;

         for(int end = length; index < end; index += 2) {
            int high = HexParser.hexValue(input, index);
            int low = HexParser.hexValue(input, index + 1);
            result[index / 2] = high * 16 + low;
         }

         return result;
      }
   }

   public static boolean isAsciiDigit(char c) {
      // True only for '0' to '9'.
      if(c >= 48 && c <= 57) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isLatin1(char c) {
      // Only the upper half 128 to 255 counts; ASCII characters below 128 return false.
      if(c >= 128 && c <= 255) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isSafeChar(char c) {
      // Accepts carriage return, '*', '>', space, '0' to '9' and 'A' to 'Z'; computeLineBreak
      // charges mode 3 its low cost only for these.
      if(c == 13 || c == 42 || c == 62 || c == 32 || c >= 48 && c <= 57 || c >= 65 && c <= 90) {
         return true;
      } else {
         return false;
      }
   }

   // Looks ahead from the given position and returns the encoding mode with the lowest accumulated cost.
   public static int computeLineBreak(CharSequence input, int cursor, int currentMode) {
      // At the end of the input there is nothing to weigh, so the current mode is kept.
      if(cursor >= input.length()) {
         return currentMode;
      }
      float[] costs;
      // Starting costs charge one unit for leaving the current mode, 1.25 for mode 5; from mode 0
      // that mode is free, from any other mode that mode is set to 0 and the rest pay one more.
      // Example: currentMode 3 gives {1, 2, 2, 0, 2, 2.25}.
      if(currentMode == 0) {
         costs = new float[]{0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.25F};
      } else {
         costs = new float[]{1.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.25F};
         costs[currentMode] = 0.0F;
      }

      int consumed = 0;
      while(true) {
         int position = cursor + consumed;
         // Input ran out before an early decision: mode 0 wins whenever its rounded cost is among
         // the minima. Otherwise a sole minimum held by mode 5, 4, 2 or 3 wins, checked in that
         // order, and any tie not involving mode 0 falls to mode 1.
         if(position == input.length()) {
            byte[] minCounts = new byte[6];
            int[] rounded = new int[6];
            int minCost = minCeilCost(costs, rounded, minCounts);
            int minTotal = 0;
            for(int index = 0; index < 6; ++index) {
               minTotal += minCounts[index];
            }

            if(rounded[0] != minCost) {
               if(minTotal == 1 && minCounts[5] > 0) {
                  return 5;
               }

               if(minTotal == 1 && minCounts[4] > 0) {
                  return 4;
               }

               if(minTotal == 1 && minCounts[2] > 0) {
                  return 2;
               }

               if(minTotal == 1 && minCounts[3] > 0) {
                  return 3;
               }

               return 1;
            }

            return 0;
         }

         char ch = input.charAt(position);
         ++consumed;
         // Mode 0 charges half a unit per digit, so two digits share one unit. Any other character
         // first rounds the running cost up to a whole unit, then adds 2 for 128 to 255 or 1
         // otherwise. Example from 0: "1a" costs 0.5, then ceil(0.5) + 1 = 2.
         if(isAsciiDigit(ch)) {
            costs[0] += 0.5F;
         } else if(isLatin1(ch)) {
            costs[0] = (float)Math.ceil((double)costs[0]) + 2.0F;
         } else {
            costs[0] = (float)Math.ceil((double)costs[0]) + 1.0F;
         }

         // Mode 1 charges 2/3 for space, digits and 'A' to 'Z', so three such characters cost two
         // units; other characters cost 4/3, and 128 to 255 cost 8/3.
         if(ch != 32 && (ch < 48 || ch > 57) && (ch < 65 || ch > 90)) {
            if(isLatin1(ch)) {
               costs[1] += 2.6666667F;
            } else {
               costs[1] += 1.3333334F;
            }
         } else {
            costs[1] += 0.6666667F;
         }

         // Mode 2 uses the same rates as mode 1, with 'a' to 'z' taking the place of 'A' to 'Z' in
         // the cheap class.
         if(ch != 32 && (ch < 48 || ch > 57) && (ch < 97 || ch > 122)) {
            if(isLatin1(ch)) {
               costs[2] += 2.6666667F;
            } else {
               costs[2] += 1.3333334F;
            }
         } else {
            costs[2] += 0.6666667F;
         }

         // Mode 3 is cheap, 2/3, only for isSafeChar characters; anything else costs 10/3, or 13/3
         // in the 128 to 255 range.
         if(isSafeChar(ch)) {
            costs[3] += 0.6666667F;
         } else if(isLatin1(ch)) {
            costs[3] += 4.3333335F;
         } else {
            costs[3] += 3.3333333F;
         }

         // Mode 4 charges 3/4 for characters 32 to 94, so four of them cost three units; others
         // cost 13/4, or 17/4 in the 128 to 255 range. Mode 5 simply costs one unit per character.
         if(ch >= 32 && ch <= 94) {
            costs[4] += 0.75F;
         } else if(isLatin1(ch)) {
            costs[4] += 4.25F;
         } else {
            costs[4] += 3.25F;
         }

         costs[5] += 1.0F;
         // The first three characters only add to the costs; from the fourth onward, after every
         // character, the rounded costs are compared and the loop may decide.
         if(consumed < 4) {
            continue;
         }

         int[] rounded = new int[6];
         byte[] minCounts = new byte[6];
         minCeilCost(costs, rounded, minCounts);
         int minTotal = 0;
         for(int index = 0; index < 6; ++index) {
            minTotal += minCounts[index];
         }

         int firstCost = rounded[0];
         int lastCost = rounded[5];
         // Mode 0 is chosen as soon as its rounded cost is strictly below every other mode.
         if(firstCost < lastCost && firstCost < rounded[1] && firstCost < rounded[2] && firstCost < rounded[3] && firstCost < rounded[4]) {
            return 0;
         }

         // Mode 5 strictly cheaper than mode 0 leaves the loop, and the method returns 5 after it.
         if(lastCost < firstCost) {
            break;
         }

         byte count1 = minCounts[1];
         byte count2 = minCounts[2];
         byte count3 = minCounts[3];
         byte count4 = minCounts[4];
         // None of modes 1 to 4 holds the minimum, so it is held by mode 0, mode 5 or both, and
         // mode 5 is chosen; a tie between those two also lands here.
         if(count1 + count2 + count3 + count4 == 0) {
            return 5;
         }

         // A minimum held by mode 4, 2 or 3 alone wins at once, tested in that order.
         if(minTotal == 1 && count4 > 0) {
            return 4;
         }

         if(minTotal == 1 && count2 > 0) {
            return 2;
         }

         if(minTotal == 1 && count3 > 0) {
            return 3;
         }

         // Mode 1 is taken only if it beats modes 0, 2, 4 and 5 by at least one whole unit, cost1
         // + 1 < each. If it is also below mode 3 it wins. If it ties mode 3, the scan below
         // decides: a carriage return, '*' or '>' favours 3, any other non-safe character favours
         // 1. The scan starts at cursor + consumed + 1, so the character at cursor + consumed is
         // not examined. Running out also gives 1. Failing every test continues with the next
         // character.
         int cost1 = rounded[1];
         int cost1Next = cost1 + 1;
         if(cost1Next < firstCost && cost1Next < lastCost && cost1Next < rounded[4] && cost1Next < rounded[2]) {
            int cost3 = rounded[3];
            if(cost1 < cost3) {
               return 1;
            }

            if(cost1 == cost3) {
               for(int index = cursor + consumed + 1; index < input.length(); ++index) {
                  char next = input.charAt(index);
                  if(next == 13 || next == 42 || next == 62) {
                     return 3;
                  }

                  if(!isSafeChar(next)) {
                     return 1;
                  }
               }

               return 1;
            }
         }
      }

      // Reached only through the break above, when mode 5 has become strictly cheaper than mode 0.
      return 5;
   }

   /**
    * Writes the receipt into the given builder under fixed keys and returns that same builder for
    * chaining. includeSensitive is passed only for acquirer, store and posData; every other field
    * is written with false. Each key of receipt.fields goes into a nested builder that is then
    * stored under "fields". templateId is read through its lazy getValue at write time.
    */
   public static FormatBuilder writeReceiptRequest(FormatBuilder builder, Receipt receipt, boolean includeSensitive) {
      FormatBuilder.putWithDefaults(builder, "requestId", receipt.requestId, false, false, 12);
      FormatBuilder.putWithDefaults(builder, "entity", receipt.entity, false, false, 12);
      FormatBuilder.putWithDefaults(builder, "templateId", (String) ((base.LazyValue) receipt.templateId).getValue(), false, false, 12);
      FormatBuilder.putWithDefaults(builder, "rows", receipt.rows, false, false, 12);
      FormatBuilder.putWithDefaults(builder, "minWidthInChars", receipt.minWidthInChars, false, false, 12);
      builder.put("acquirer", receipt.acquirer, false, includeSensitive);
      FormatBuilder.putWithDefaults(builder, "locale", receipt.locale, false, false, 12);
      FormatBuilder.putWithDefaults(builder, "store", receipt.store, false, includeSensitive, 4);
      FormatBuilder.putWithDefaults(builder, "scheme", receipt.scheme, false, false, 12);
      FormatBuilder.putWithDefaults(builder, "receiptToken", receipt.receiptToken, false, false, 8);
      builder.put("posData", receipt.posData, false, includeSensitive);
      FormatBuilder fieldsBuilder = builder.newNested();
      FieldMap fields = receipt.fields;
      for (String key : (Iterable<String>) fields) {
         FormatBuilder.putWithDefaults(fieldsBuilder, key, fields.get(key), false, false, 12);
      }
      FormatBuilder.putWithDefaults(builder, "fields", fieldsBuilder, false, false, 12);
      return builder;
   }

   public static final boolean isNullOrBlank(String s) {
      // A null string returns true at once, before either of the two checks that follow could run
      // on it.
      return s == null || rb.e_2.V(s) || kb.c_2.a(s, "");
   }

   public static final String trimToNull(String s) {
      if (isNullOrBlank(s) || s == null) {
         return null;
      }
      return rb.e_2.g0(s).toString();
   }

   public static final CallbackStatistics createRequestRecord(PaymentClient requestContext, String phase, ServiceDescriptor callback, boolean withSnapshot) {
      if (requestContext != null) {
         ClientOptions options = requestContext.config;
      }
      // A null phase throws NullPointerException from equals. The logger is attached only when
      // withSnapshot is set and a client is given.
      long timeout = phase.equals("wait") ? 1000L : phase.equals("exec") ? 2000L : 10000L;
      return new CallbackStatistics(phase, timeout, callback, withSnapshot && requestContext != null ? requestContext.getLogger() : null);
   }

   public static LocaleKey localeKey(String key, String variant, Locale locale, int mask) {
      LocaleKey defaultKey = LocaleKeys.DEFAULT;
      // Bit value 2 of mask drops the variant and bit value 4 drops the locale: mask 6 passes both
      // as null, mask 0 keeps both.
      return LocaleKeys.create(key, (mask & 2) != 0 ? null : variant, (mask & 4) != 0 ? null : locale);
   }

   /**
    * Takes names and values alternating, name first. An odd count or any null entry throws
    * IllegalArgumentException. Entries are processed in a clone, so the caller's array is left
    * unchanged. Each name/value pair is then validated with checkHeaderName and checkHeaderValue
    * before the clone is wrapped.
    */
   public static d9.n_2 headersOf(String... namesAndValues) {
      if (namesAndValues.length % 2 != 0) {
         throw new IllegalArgumentException("Expected alternating header names and values");
      }
      String[] copy = (String[]) namesAndValues.clone();
      int length = copy.length;
      for (int index = 0; index < length; index++) {
         String entry = copy[index];
         if (entry == null) {
            throw new IllegalArgumentException("Headers cannot be null");
         }
         copy[index] = c9.d_2.q0(entry).toString();
      }
      int last = p6.e_2.r(0, copy.length - 1, 2);
      int index = 0;
      // The loop visits even indices 0, 2, 4 and so on, stops once it has handled index last, and
      // is skipped when last is negative.
      if (last >= 0) {
         while (true) {
            String name = copy[index];
            String value = copy[index + 1];
            checkHeaderName(name);
            checkHeaderValue(value, name);
            if (index == last) {
               break;
            }
            index += 2;
         }
      }
      return new d9.n_2(copy);
   }

   /**
    * Leaf terms add their value, and composites are walked left side first, so the LinkedHashSet
    * keeps left-to-right order and a repeated value is kept once. Any other expression is
    * normalized with (true, false) and the result is walked only when the test on the next line
    * passes.
    */
   public static final void collectTerms(FilterExpression expression, LinkedHashSet terms) {
      if (expression instanceof FilterTerm) {
         terms.add(((FilterTerm) expression).value);
         return;
      }
      if (expression instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter) expression;
         collectTerms(composite.left, terms);
         collectTerms(composite.right, terms);
         return;
      }
      FilterExpression normalized = expression.normalize(true, false);
      if (!kb.c_2.a(normalized, expression)) {
         collectTerms(normalized, terms);
      }
   }

   /**
    * A non-null value must be an instance of type or of the second class AppUtils.getBoxedClass
    * returns for it, so for example int.class accepts an Integer; anything else throws
    * ClassCastException. A null value is replaced by provider.defaultFor(type) when a provider is
    * given and otherwise stays null.
    */
   public static final ResultValue wrapResult(Class type, Object value, DefaultProvider provider) {
      if (value != null) {
         util.pair.Pair types = AppUtils.getBoxedClass(type);
         Class primary = (Class) types.first;
         Class boxed = (Class) types.second;
         if (!primary.isInstance(value) && (boxed == null || !boxed.isInstance(value))) {
            String message = "" + type + ": " + value;
            throw new ClassCastException(message);
         }
      }
      Object empty = ResultValue.EMPTY;
      if (value == null) {
         if (provider != null) {
            value = provider.defaultFor(type);
         } else {
            value = null;
         }
      }
      return new ResultValue(value, provider);
   }

   /**
    * Collects the non-composite nodes in left-to-right order: (a AND b) AND c yields [a, b, c].
    * Unlike collectTerms it adds whole expressions, keeps duplicates and never normalizes.
    */
   public static void flatten(FilterExpression expression, ArrayList list) {
      if (expression instanceof CompositeFilter) {
         CompositeFilter binary = (CompositeFilter) expression;
         flatten(binary.left, list);
         flatten(binary.right, list);
         return;
      }
      list.add(expression);
   }

   public static d8.a_2 parseStatusLine(String statusLine) throws ProtocolException {
      boolean isHttp1 = c9.l.d0(statusLine, "HTTP/1.", false);
      d9.u_2 protocol = d9.u_2.HTTP_1_0;
      int codeStart;
      if (isHttp1) {
         codeStart = 9;
         // In the first branch, character 8 must be a space and character 7 a minor version digit
         // of 0 or 1, which selects HTTP_1_0 or HTTP_1_1; the code then starts at offset 9.
         if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
         }
         int minorVersion = statusLine.charAt(7) - 48;
         if (minorVersion != 0) {
            if (minorVersion != 1) {
               throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            protocol = d9.u_2.HTTP_1_1;
         }
      } else {
         if (!c9.l.d0(statusLine, "", false)) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
         }
         codeStart = 4;
      }
      // The three code digits run from codeStart to codeEnd, and any text after them must follow a
      // single space. Example with codeStart 9: "HTTP/1.1 404 Not Found" gives substring(9, 12) =
      // "404", a space at 12, and message "Not Found" from 13. "HTTP/1.1 200" has nothing after
      // the code and gives message "".
      int codeEnd = codeStart + 3;
      if (statusLine.length() < codeEnd) {
         throw new ProtocolException("Unexpected status line: ".concat(statusLine));
      }
      int code;
      try {
         code = Integer.parseInt(statusLine.substring(codeStart, codeEnd));
      } catch (NumberFormatException e) {
         throw new ProtocolException("Unexpected status line: ".concat(statusLine));
      }
      String message;
      if (statusLine.length() > codeEnd) {
         if (statusLine.charAt(codeEnd) != ' ') {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
         }
         message = statusLine.substring(codeStart + 4);
      } else {
         message = "";
      }
      return new d8.a_2(protocol, code, message);
   }

   public static final void logTask(g9.a_2 task, g9.c_2 queue, String message) {
      g9.d_2.i.fine(queue.b + " " + String.format("", new Object[]{message}) + ": " + task.a);
   }

   public static d9.c_2 parseCacheControl(d9.n_2 headers) {
      int size = headers.size();
      boolean canUseHeaderValue = true;
      String headerValue = null;
      boolean noCache = false;
      boolean noStore = false;
      int maxAgeSeconds = -1;
      int sMaxAgeSeconds = -1;
      boolean isPrivate = false;
      boolean isPublic = false;
      boolean mustRevalidate = false;
      int maxStaleSeconds = -1;
      int minFreshSeconds = -1;
      boolean onlyIfCached = false;
      boolean noTransform = false;
      boolean immutable = false;
      for (int headerIndex = 0; headerIndex < size; headerIndex++) {
         String name = headers.b(headerIndex);
         String value = headers.d(headerIndex);
         if (c9.l.Y(name, "Cache-Control")) {
            if (headerValue == null) {
               headerValue = value;
            } else {
               canUseHeaderValue = false;
            }
         } else {
            if (!c9.l.Y(name, "Pragma")) {
               continue;
            }
            canUseHeaderValue = false;
         }
         // Each pass reads one directive name up to '=', ',' or ';' or the end of the value, then
         // its optional parameter, and leaves pos at the start of the next directive.
         int pos = 0;
         while (pos < value.length()) {
            int length = value.length();
            int tokenEnd = pos;
            while (true) {
               if (tokenEnd >= length) {
                  tokenEnd = value.length();
                  break;
               }
               if (c9.d_2.e0("=,;", value.charAt(tokenEnd))) {
                  break;
               }
               tokenEnd++;
            }
            String directive = c9.d_2.q0(value.substring(pos, tokenEnd)).toString();
            String parameter;
            // A name that stopped at '=' has a parameter: spaces and tabs after it are skipped,
            // then either a quoted string up to the closing quote is taken without the quotes,
            // with pos just past that quote, or the text up to the next ',' or ';' is taken.
            if (tokenEnd != value.length() && value.charAt(tokenEnd) != ',' && value.charAt(tokenEnd) != ';') {
               tokenEnd++;
               byte[] emptyBytes = e9.b_2.a;
               int length1 = value.length();
               while (true) {
                  if (tokenEnd >= length1) {
                     tokenEnd = value.length();
                     break;
                  }
                  char ch = value.charAt(tokenEnd);
                  if (ch != ' ' && ch != '\t') {
                     break;
                  }
                  tokenEnd++;
               }
               if (tokenEnd < value.length() && value.charAt(tokenEnd) == '"') {
                  tokenEnd++;
                  int closingQuote = c9.d_2.j0(value, '"', tokenEnd, 4);
                  parameter = value.substring(tokenEnd, closingQuote);
                  pos = closingQuote + 1;
               } else {
                  int length2 = value.length();
                  pos = tokenEnd;
                  while (true) {
                     if (pos >= length2) {
                        pos = value.length();
                        break;
                     }
                     if (c9.d_2.e0(",;", value.charAt(pos))) {
                        break;
                     }
                     pos++;
                  }
                  parameter = c9.d_2.q0(value.substring(tokenEnd, pos)).toString();
               }
            } else {
               // A name that ended at ',' or ';', or at the end of the value, has no parameter;
               // pos moves past the delimiter.
               tokenEnd++;
               pos = tokenEnd;
               parameter = null;
            }
            // Names match case-insensitively, and any name not listed is ignored without error.
            // max-stale is the only numeric directive whose conversion is given Integer.MAX_VALUE
            // instead of -1 as its first argument.
            if ("no-cache".equalsIgnoreCase(directive)) {
               noCache = true;
            } else if ("no-store".equalsIgnoreCase(directive)) {
               noStore = true;
            } else if ("max-age".equalsIgnoreCase(directive)) {
               maxAgeSeconds = e9.b_2.w(-1, parameter);
            } else if ("s-maxage".equalsIgnoreCase(directive)) {
               sMaxAgeSeconds = e9.b_2.w(-1, parameter);
            } else if ("private".equalsIgnoreCase(directive)) {
               isPrivate = true;
            } else if ("public".equalsIgnoreCase(directive)) {
               isPublic = true;
            } else if ("must-revalidate".equalsIgnoreCase(directive)) {
               mustRevalidate = true;
            } else if ("max-stale".equalsIgnoreCase(directive)) {
               maxStaleSeconds = e9.b_2.w(Integer.MAX_VALUE, parameter);
            } else if ("min-fresh".equalsIgnoreCase(directive)) {
               minFreshSeconds = e9.b_2.w(-1, parameter);
            } else if ("only-if-cached".equalsIgnoreCase(directive)) {
               onlyIfCached = true;
            } else if ("no-transform".equalsIgnoreCase(directive)) {
               noTransform = true;
            } else if ("immutable".equalsIgnoreCase(directive)) {
               immutable = true;
            }
         }
      }
      // Header counts are only known once all headers are read, so the choice of whether to keep
      // the raw text waits until after the loop.
      String directives = canUseHeaderValue ? headerValue : null;
      return new d9.c_2(noCache, noStore, maxAgeSeconds, sMaxAgeSeconds, isPrivate, isPublic, mustRevalidate,
              maxStaleSeconds, minFreshSeconds, onlyIfCached, noTransform, immutable, directives);
   }

   public static final boolean isRightToLeft(Locale locale) {
      if (locale != null) {
         try {
            // Only the first character of the locale's display name is tested; 1 and 2 are
            // Character.DIRECTIONALITY_RIGHT_TO_LEFT and DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC. An
            // empty display name throws inside the try and gives false.
            byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
            if (directionality == 1 || directionality == 2) {
               return true;
            }
         } catch (Exception e) {
         }
      }
      return false;
   }

   public static void parseFieldList(String raw) {
      ArrayList entries = new ArrayList<>();
      String cleaned = raw.replace("&quot;", "\"").replace("\"", "").trim();
      try {
         if (cleaned.startsWith("") && cleaned.length() > 13) {
            String body = cleaned.substring(7, cleaned.length() - 3);
            for (String record : body.substring(0, body.length()).replaceAll("", "").split("")) {
               BarcodeEncoder entry = new BarcodeEncoder(2);
               String[] pairs = record.split(",");
               for (String pair : pairs) {
                  String[] parts = pair.split(":");
                  String key = parts[0].trim().toUpperCase();
                  int hashCode = key.hashCode();
                  if (hashCode != 2143) {
                     if (hashCode != 2144) {
                        if (hashCode != 2161) {
                           if (hashCode != 2173) {
                              if (hashCode != 2175) {
                                 if (hashCode != 2192) {
                                    if (hashCode == 2669 && key.equals("")) {
                                       ValueParser.parse(parts[1]);
                                    }
                                 } else if (key.equals("")) {
                                    ValueParser.parse(parts[1]);
                                 }
                              } else if (key.equals("")) {
                                 Integer.parseInt(parts[1]);
                              }
                           } else if (key.equals("")) {
                              ValueParser.parse(parts[1]);
                           }
                        } else if (key.equals("")) {
                           ValueParser.parse(parts[1]);
                        }
                     } else if (key.equals("CC")) {
                        Integer.parseInt(parts[1]);
                     }
                  } else if (key.equals("")) {
                     String value = parts[1];
                  }
               }
               entries.add(entry);
            }
         }
      } catch (Exception e) {
         new ArrayList<>();
      }
   }

   /**
    * Only the first character counts: '0' to '9' and 'A' to 'F' are used as they are, 'a' to 'f'
    * are uppercased, and anything else throws IllegalArgumentException; "b7" maps to 'B'. One
    * instance per character is kept in the shared cache. putIfAbsent makes concurrent first calls
    * agree on the same instance, the loser discarding its own.
    */
   public static final CharSymbol symbolOf(String s) {
      ConcurrentHashMap cache = CharSymbol.CACHE;
      if (s != null && !rb.e_2.V(s)) {
         char ch = s.charAt(0);
         if (('0' > ch || ch >= ':') && ('A' > ch || ch >= 'G')) {
            if ('a' > ch || ch >= 'g') {
               throw new IllegalArgumentException("!" + ch);
            }
            ch = Character.toUpperCase(ch);
         }
         ConcurrentHashMap symbols = CharSymbol.CACHE;
         Character key = ch;
         Object symbol = symbols.get(key);
         if (symbol == null) {
            symbol = new CharSymbol(ch);
            Object existing = symbols.putIfAbsent(key, symbol);
            if (existing != null) {
               symbol = existing;
            }
         }
         return (CharSymbol) symbol;
      }
      return null;
   }

   /**
    * Walks Acquirer.values() in declaration order and returns the first acquirer whose test on the
    * next lines passes; acquirers whose code trimToNull turns into null are skipped, and a null
    * argument returns null.
    */
   public static final Acquirer findAcquirer(String s) {
      if (s != null) {
         for (Acquirer acquirer : Acquirer.values()) {
            String prefix = trimToNull(acquirer.code);
            Boolean matches;
            if (prefix != null) {
               matches = rb.m_2.L(s, prefix, true);
            } else {
               matches = null;
            }
            if (matches != null ? matches.booleanValue() : false) {
               return acquirer;
            }
         }
      }
      return null;
   }

   /**
    * Returns a label only when every identifier is of type WHITE_LABEL and all of them give the
    * same normalized label. Any other type, or one differing label, gives null, and an empty or
    * null iterable also gives null. normalizeLabel may throw IllegalArgumentException out of this
    * method.
    */
   public static final String commonWhiteLabel(Iterable identifiers) {
      if (identifiers != null) {
         String label = null;
         for (AppIdentifier identifier : (Iterable<AppIdentifier>) identifiers) {
            String current;
            if (identifier.type() == IntegrationType.WHITE_LABEL) {
               current = normalizeLabel(rb.e_2.N(11, identifier.id), identifier);
            } else {
               current = null;
            }
            if (current == null) {
               return null;
            }
            if (label == null) {
               label = current;
               continue;
            }
            if (!label.equals(current)) {
               return null;
            }
         }
         return label;
      }
      return null;
   }

   public static final String normalizeLabel(String label, AppIdentifier identifier) {
      // Locale.ROOT keeps lowercasing independent of the device locale, where a Turkish locale for
      // example would map 'I' to a dotless i.
      String normalized = label.toLowerCase(Locale.ROOT);
      if (rb.m_2.L(normalized, "io.softpay.", false)) {
         normalized = rb.e_2.N(11, normalized);
      }
      Pattern pattern = Pattern.compile("");
      if (!pattern.matcher(normalized).matches()) {
         String detail = identifier != null ? " != '" + identifier + "'" : "";
         throw new IllegalArgumentException("invalid label: '" + normalized + "'" + detail);
      }
      return normalized;
   }

   public static final LinkedHashMap groupByKey(Set set) {
      int capacity = cb.v.W(cb.m_2.o0(set));
      // The capacity passed to the first map is never below 16.
      int initialCapacity = capacity < 16 ? 16 : capacity;
      LinkedHashMap byKey = new LinkedHashMap<>(initialCapacity);
      Iterator iterator = set.iterator();
      // The first map keeps one entry per distinct app in the set's iteration order, so later
      // grouping sees each app once.
      while (iterator.hasNext()) {
         // The set holds the route's target apps; each is grouped under its app's key.
         app.payment.AppIdentifier item = ((app.payment.TargetApp) iterator.next()).app;
         byKey.put(item, item);
      }
      LinkedHashMap grouped = new LinkedHashMap<>();
      for (Map.Entry entry : (Iterable<Map.Entry>) byKey.entrySet()) {
         IntegrationKey key = (IntegrationKey) entry.getKey();
         Object list = grouped.get(key);
         if (list == null) {
            list = new ArrayList<>();
            grouped.put(key, list);
         }
         ((List) list).add((AppIdentifier) entry.getValue());
      }
      return grouped;
   }

   // Creates the deposit product group and a matching negative-price deposit product for every priced product.
   public static boolean ensureDepositProducts() {
      // Nothing is changed when deposit handling is switched off; the result reports whether
      // anything was created or moved.
      if (!SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
         return false;
      }
      boolean changed;
      // With no product groups at all, a default group is created and every product still at group
      // id -1 is moved into it.
      if (ProductGroup.getAll().size() == 0) {
         ProductGroup group = ProductGroup.createNew();
         group.setText(resolveResourceString(resources, R.string.lbl_products));
         group.setDescription("");
         group.setColor("ffffffff");
         for (Product product : (ArrayList<Product>) Product.getAll()) {
            if (product.groupId == -1L) {
               product.setGroupId(group.id);
            }
         }
         changed = true;
      } else {
         changed = false;
      }
      // A group whose id comes back as -1 is treated as missing, and the deposit group is then
      // inserted with id -100 and sort value 999000000.
      if (ProductGroup.getById(-100L).id == -1L) {
         ProductGroup.insert(999000000, -100L, resolveResourceString(resources, R.string.lbl_depositProductGroupText));
         changed = true;
      }
      ArrayList depositProducts = new ArrayList<>();
      for (Product product : (ArrayList<Product>) Product.getAll()) {
         if (product.groupId == -100L) {
            depositProducts.add(product);
         }
      }
      // Iterates over a copy of the product list, so the loop is unaffected if creating products
      // below changes the list Product.getAll returns.
      for (Product product : new ArrayList<Product>(Product.getAll())) {
         if (product.salesPrice > 0.0) {
            ItemStatus status = product.status;
            ItemStatus invisible = ItemStatus.INVISIBLE;
            // Only positive-priced products that are not invisible, in a group that is not
            // invisible, get a deposit counterpart.
            if (status != invisible && ProductGroup.getById(product.groupId).getStatus() != invisible) {
               boolean found = false;
               for (Product deposit : (ArrayList<Product>) depositProducts) {
                  // A match needs the exact negated price and both tax percentages equal, compared
                  // with ==.
                  if (deposit.salesPrice == -product.salesPrice && deposit.taxPercentage == product.taxPercentage && deposit.taxPercentage2 == product.taxPercentage2) {
                     found = true;
                  }
               }
               // The new deposit is added to depositProducts, so a second product with the same
               // price and taxes finds it and creates none. Example: price 2.5 with tax 19 gives a
               // deposit at -2.5 with tax 19, whose short text ends with the formatted price, the
               // currency and, when tax handling mode is not 0, " (" + tax + "%)".
               if (!found) {
                  Product deposit = Product.createNew();
                  StringBuilder builder = new StringBuilder();
                  k9.b_2.s(resources, R.string.lbl_depositProductText, builder, "\n");
                  deposit.setTextShort(builder.append(Utility.formatNumber(product.salesPrice, 6, Utility.defaultNumberFormat)).append(" ").append(SettingKey.CURRENCY.getString())
                          .append(AppUtils.getTaxHandlingMode() != 0 ? " (" + product.taxPercentage + "%)" : "").toString());
                  deposit.setGroupId(-100L);
                  deposit.setSalesPrice(-product.salesPrice);
                  deposit.setTaxPercentage(product.taxPercentage);
                  deposit.setTaxPercentage2(product.taxPercentage2);
                  deposit.setStatus(ItemStatus.ACTIVE);
                  depositProducts.add(deposit);
                  changed = true;
               }
            }
         }
      }
      return changed;
   }

   public static void checkHeaderName(String name) {
      // An empty name is rejected, and each character must be '!' to '~', so space, control
      // characters, DEL and anything above ASCII throw with the character's hex code and position.
      if (name.length() <= 0) {
         throw new IllegalArgumentException("name is empty");
      }
      int length = name.length();
      for (int index = 0; index < length; index++) {
         char ch = name.charAt(index);
         if ('!' > ch || ch >= '\u007f') {
            String message = e9.b_2.h("Unexpected char %#04x at %d in header name: %s", (int) ch, index, name);
            throw new IllegalArgumentException(message.toString());
         }
      }
   }

   public static void checkHeaderValue(String value, String name) {
      int length = value.length();
      for (int index = 0; index < length; index++) {
         char ch = value.charAt(index);
         // Values allow tab plus ' ' to '~'; any other character throws, and whether the value
         // itself is added to the message depends on the e9.b_2.p(name) test.
         if (ch != '\t' && (' ' > ch || ch >= '\u007f')) {
            String message = new StringBuilder()
                    .append(e9.b_2.h("Unexpected char %#04x at %d in %s value", Integer.valueOf(ch),
                    Integer.valueOf(index), name)).append(e9.b_2.p(name) ? "" : ": ".concat(value)).toString();
            throw new IllegalArgumentException(message.toString());
         }
      }
   }

   /**
    * Always writes to the same relative path "sdcard/d1_screen_00.jpg", overwriting the previous
    * image, as a quality-100 JPEG. A null bitmap returns "" and writes nothing. IO errors are
    * printed, not thrown, so the absolute path is returned even when writing failed.
    */
   public static String saveBitmapToSdcard(Bitmap bitmap) {
      if (bitmap == null) {
         return "";
      }
      File file = new File("sdcard/", "d1_screen_00.jpg");
      if (!file.exists()) {
         try {
            file.createNewFile();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      String absolutePath = file.getAbsolutePath();
      FileOutputStream stream = null;
      try {
         stream = new FileOutputStream(file);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
         stream.flush();
         stream.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return absolutePath;
   }

   /**
    * Checks run bounds first: (2, 5, 4) throws IndexOutOfBoundsException, (3, 1, 4) throws
    * IllegalArgumentException, and (2, 2, 4) passes as an empty range.
    */
   public static void checkRange(int fromIndex, int toIndex, int size) {
      if (fromIndex < 0 || toIndex > size) {
         throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
      }
      if (fromIndex > toIndex) {
         throw new IllegalArgumentException(StringFormat.formatPair(fromIndex, toIndex, "fromIndex: ", " > toIndex: "));
      }
   }

   public static final void closeIfOpen(WorkerThread channel) {
      try {
         if (!channel.isClosed()) {
            channel.close();
         }
      } catch (Throwable e) {
         // Whatever close throws, checked exceptions included, is rethrown unchanged through
         // rethrow without being wrapped.
         throw rethrow(e);
      }
   }

   public static a9.a_2 stepBy(a9.c_2 range, int step) {
      boolean positive = step > 0;
      Integer boxedStep = step;
      if (!positive) {
         // Only a positive step is accepted; the new range keeps the first and last ends of the
         // given one, and the step is negated when range.r is zero or negative, so step 2 with r =
         // -1 gives -2.
         throw new IllegalArgumentException("Step must be positive, was: " + boxedStep + ".");
      }
      int first = range.e;
      int last = range.i;
      int newStep = range.r <= 0 ? -step : step;
      return new a9.a_2(first, last, newStep);
   }

   public static a9.c_2 until(int from, int to) {
      // Subtracting 1 from Integer.MIN_VALUE would wrap, so that case returns the shared a9.c_2.s;
      // otherwise until(0, 3) gives (0, 2, 1).
      if (to <= Integer.MIN_VALUE) {
         a9.c_2 empty = a9.c_2.s;
         return a9.c_2.s;
      }
      return new a9.c_2(from, to - 1, 1);
   }

   public static void assertMainThread() {
      // Compares loopers, so any thread without the main looper fails, including threads with no
      // looper at all.
      if (Looper.getMainLooper() != Looper.myLooper()) {
         throw new IllegalStateException("Must be called from the main thread.");
      }
   }

   /**
    * Non-primitive classes are returned as they are; each primitive, void included, is mapped to
    * its wrapper class. The argument must be a kb.b_2, or the cast throws.
    */
   public static final Class javaObjectType(pb.a_2 type) {
      Class jClass = ((kb.b_2) type).a;
      if (!jClass.isPrimitive()) {
         return jClass;
      }
      switch (jClass.getName()) {
         case "double":
            jClass = Double.class;
            break;
         case "int":
            jClass = Integer.class;
            break;
         case "byte":
            jClass = Byte.class;
            break;
         case "char":
            jClass = Character.class;
            break;
         case "long":
            jClass = Long.class;
            break;
         case "void":
            jClass = Void.class;
            break;
         case "boolean":
            jClass = Boolean.class;
            break;
         case "float":
            jClass = Float.class;
            break;
         case "short":
            jClass = Short.class;
            break;
         default:
            break;
      }
      return jClass;
   }

   public s0.h pickFontVariant(s0.h[] fonts, int style) {
      new ByteList(27);
      // Bit value 1 of style asks for weight 700 instead of 400, and bit value 2 asks for italic.
      int weight = (style & 1) == 0 ? 400 : 700;
      boolean italic = (style & 2) != 0;
      s0.h best = null;
      int bestCost = Integer.MAX_VALUE;
      int count = fonts.length;

      for(int index = 0; index < count; ++index) {
         s0.h font = fonts[index];
         // A weight gap costs twice its size and an italic mismatch one point, so weight
         // dominates. Ties keep the earlier font. Example for style 3 (700, italic): a font with c
         // = 400 and d = true costs 600, one with c = 700 and d = false costs 1 and is picked. An
         // empty array gives null.
         int cost = Math.abs(font.c - weight) * 2 + (font.d == italic?0:1);
         if(best == null || bestCost > cost) {
            bestCost = cost;
            best = font;
         }
      }

      return best;
   }

   // The helpers below are not needed by every subclass (the country handlers use none of them):
   // by default the transformation and the filters stay as they are, no typeface is made, and
   // the helper is not enabled.
   public TransformationMethod wrapTransformation(TransformationMethod method) {
      return method;
   }

   public InputFilter[] filterInputs(InputFilter[] filters) {
      return filters;
   }

   public Typeface createFontFromFamily(Context context, n0.e_2 entry, Resources resources, int style) {
      return null;
   }

   public Typeface createFontWithFallback(Context context, List fontInfoList, int style) {
      // Always throws; subclasses that support this path must override it.
      throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
   }

   public Typeface createFontFromVariants(Context context, s0.h[] fonts, int style) {
      return null;
   }

   /**
    * Copies the stream into a temporary file, loads the typeface from that file, and deletes the
    * file in finally whether loading succeeded or not. A failed copy or a RuntimeException while
    * loading gives null rather than an exception.
    */
   public Typeface createFontFromStream(Context context, InputStream inputStream) {
      File tempFile = l.L(context);
      if(tempFile == null) {
         return null;
      }
      try {
         if(!l.r(inputStream, tempFile)) {
            return null;
         }
         return Typeface.createFromFile(tempFile.getPath());
      } catch (RuntimeException e) {
         return null;
      } finally {
         tempFile.delete();
      }
   }

   /**
    * Same temporary-file scheme as createFontFromStream, with the file filled from the resource
    * id; path and style are not used.
    */
   public Typeface createFontFromResource(Context context, Resources resources, int id, String path, int style) {
      File tempFile = l.L(context);
      if(tempFile == null) {
         return null;
      }
      try {
         if(!l.q(tempFile, resources, id)) {
            return null;
         }
         return Typeface.createFromFile(tempFile.getPath());
      } catch (RuntimeException e) {
         return null;
      } finally {
         tempFile.delete();
      }
   }

   public abstract Message2 getCurrentState();

   public abstract Message2 getDefaultState();

   public Message2 getRegistrationState() {
      // Subclasses that do not override this report their current state as the registration state.
      return getCurrentState();
   }

   /** The settings side of the country handler, which is the handler itself. */
   public DbUtility getSettings() {
      return this;
   }

   /** The handler reports an error state while receipts exist that no closing run has taken in. */
   public boolean hasNonClosedReceipts() {
      return getCurrentState().isError();
   }

   /**
    * Subclasses must override this to report themselves enabled.
    */
   public boolean isEnabled() {
      return false;
   }

   public abstract void onReset();

   public void setActive(boolean active) {
   }

   public void setVisible(boolean visible) {
   }

   public abstract List listImports(ExImportActivity activity);

   /**
    * The cast to T is erased at run time, so thrown leaves unchanged even when checked and
    * undeclared; the RuntimeException return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // ##########################################################################################################
   //  under the names the callers use
   // ##########################################################################################################

   public static Context getAppContext() {
      return appContext;
   }

   public static Resources getResources() {
      return resources;
   }

   /**
    * Unlike resolveResourceString(Resources, int), this overload takes the Resources from the
    * given context, not from the static field.
    */
   public static String resolveResourceString(Context context, int id) {
      return getResourceStringFor(context, id);
   }

   public static String getString(Context context, int id) {
      return getResourceStringFor(context, id);
   }

   /**
    * Same as resolveResourceString: a null Resources gives "" and the override table still
    * applies.
    */
   public static String getString(Resources res, int id) {
      return resolveResourceString(res, id);
   }

   public static String getResourceText(Resources res, int id) {
      return resolveResourceString(res, id);
   }

   public static String getStringFromResources(Resources res, int id) {
      return resolveResourceString(res, id);
   }

   public static String getLocalizedString(int id) {
      // Reads the static resources, so it depends on init having run.
      return getResourceString(id);
   }

   public static String resolveString(int id) {
      return getResourceString(id);
   }

   public static String getSettingsValue(SQLiteDatabase db, String name) {
      return querySettingValue(db, name);
   }

   public static void writeSettingsString(SQLiteDatabase db, String name, String value) {
      updateSettingValue(db, name, value);
   }

   public static String queryChangedDate(SQLiteDatabase db, String table, String selection) {
      return queryChangedDateTime(db, table, selection);
   }

   public static boolean setupDepositProducts() {
      return ensureDepositProducts();
   }

   public static final boolean isBlank(String s) {
      return isNullOrBlank(s);
   }

   public static final String normalizeTrim(String s) {
      return trimToNull(s);
   }

   public static final CharSymbol charInstance(String s) {
      return symbolOf(s);
   }

   public static final String checkLabel(String label, AppIdentifier identifier) {
      return normalizeLabel(label, identifier);
   }

   public static final void collectLeaves(FilterExpression expression, LinkedHashSet terms) {
      collectTerms(expression, terms);
   }

   public static final void collectPrivileges(FilterExpression expression, LinkedHashSet terms) {
      // Same walk as collectTerms; terms collect in left-to-right order without duplicates.
      collectTerms(expression, terms);
   }

   public static LocaleKey createLocaleSource(String key, String variant, Locale locale, int mask) {
      return localeKey(key, variant, locale, mask);
   }

   public static final LinkedHashMap indexByApp(Set set) {
      return groupByKey(set);
   }

   public static final String whiteLabelName(List identifiers) {
      return commonWhiteLabel(identifiers);
   }

   /**
    * Set order does not affect the result, since every identifier must give the same label anyway.
    */
   public static final String developerDiscoveryArea(Set identifiers) {
      return commonWhiteLabel(identifiers);
   }

   public static final CallbackStatistics createTask(PaymentClient client, String phase, ServiceDescriptor owner, boolean withLogger) {
      return createRequestRecord(client, phase, owner, withLogger);
   }

   public static final void closeQuietly(WorkerThread channel) {
      closeIfOpen(channel);
   }

   // the checked value with the error record of a call, as its callback gets it
   public static final CallbackTarget toResult(Class type, Object value, ActionResult error) {
      // No provider is passed, so a null value stays null, and only the value of the wrapped
      // result is kept. A value of the wrong type throws ClassCastException to the caller.
      return new CallbackTarget(wrapResult(type, value, null).value, error);
   }

   public static final CallbackTarget castOrNull(Class type, Object value, ActionResult error) {
      // A value of the wrong type throws ClassCastException through toResult rather than giving
      // null; only a null value yields null.
      return toResult(type, value, error);
   }
}
