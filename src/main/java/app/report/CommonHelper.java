/*
 * Static helpers for request dispatch and diagnostics: they build LogConfig rules from bit flags,
 * resolve Zone countries from codes, numbers or locales, delete whole emoji spans for an input
 * connection, turn any failure cause into an ActionResult, merge filters, and append named fields
 * to a FormatBuilder for several dispatch and report types. Instances differ only by the int kind,
 * which decides what create() builds as a ViewModel factory and what toString() returns. The
 * OrderProvider methods do no work of their own. Most methods after mergeTypeFilters delegate
 * unchanged to earlier helpers, so a change to a base helper reaches all of its aliases.
 */
package app.report;

import app.dispatch.PaymentClient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import androidx.emoji2.text.EmojiSpan;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.payment.ProcessingStatus;
import app.payment.Location;
import app.payment.ResultException;
import app.payment.TransactionType;
import app.payment.ValidationLevel;

import app.receipt.layout.Zone;

import app.dispatch.FilterExpression;
import app.dispatch.ErrorMessages;
import app.dispatch.RequestTimeWindow;
import app.dispatch.BaseRequestHandler;
import app.dispatch.ClientManager;
import app.dispatch.FailureReport;
import app.dispatch.TypeDescriptor;
import app.dispatch.ReadOnlyList;
import app.dispatch.AppSwitchInfo;
import app.dispatch.ConstantBoolFunction;
import app.dispatch.RequestKey;
import app.dispatch.LogConfig;
import app.dispatch.FormatBuilder;
import app.dispatch.MainDispatcher;
import app.dispatch.BoolPair;
import app.dispatch.ErrorMessages2;
import app.dispatch.ScheduledRequest;
import app.dispatch.ScheduledEvent;
import app.dispatch.Capabilities;
import app.dispatch.ActionResult;
import app.dispatch.CallbackStatistics;
import app.dispatch.NoPrivilege;
import app.dispatch.ErrorUtils;
import app.dispatch.PrivilegeCheck2;
import app.dispatch.RemoteIdentity;
import app.dispatch.CompositeFilter;
import app.ServiceDescriptor;

import app.report2.CashRegisterReportUtils;

import app.data.Version;

import app.InvalidMessageException;
import app.RequestException;
import app.ProtocolVersion;
import app.VersionNumber;
import app.RequestRejectedException;
import app.RequestFailedException;
import app.MessengerException;

import app.externalorder.OrderProvider;
import app.externalorder.ExternalOrderData;
import app.externalorder.OrderStatus;

import app.helper.CashboxUtils;

import app.tls.AbstractConverter;

import support.types.ObjectUtils;

import messages.Request;

import time.DateTime;

import base.LazyValue;
import base.Result2;

import collections.CollectionUtils;
import collections.DetailedCodeFactory;

import functions.Factory;

import billing.Store;

import text.TextUtils2;

import androidx.emoji2.text.SpannableBuilder;

import app.dispatch2.DispatchAction;

import app.dispatch.AbstractDispatcher;

import failures.FailureLookup;

import android.view.inputmethod.InputConnection;

import loader.LoaderViewModel;

import app.files2.Message2;

import java.io.BufferedReader;
import java.lang.reflect.Constructor;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Serves both as a ViewModelProvider factory and as an OrderProvider. No static helper reads
 * instance state; only create() and toString() look at kind.
 */
public class CommonHelper implements ViewModelProvider.Factory, OrderProvider {
   /**
    * Kinds 10, 14 and 26 match no case in create() or toString(), so these shared instances create
    * a LoaderViewModel and use the default object string.
    */
   public static final CommonHelper KIND_TEN = new CommonHelper(10);
   public static final CommonHelper KIND_FOURTEEN = new CommonHelper(14);
   public static final CommonHelper KIND_TWENTY_SIX = new CommonHelper(26);
   /** The first formatter of the error message table: the kind 26 helper. */
   public static final CommonHelper DEFAULT = KIND_TWENTY_SIX;
   /**
    * Volatile so that the double-checked locking in getInstance publishes a fully constructed
    * object to other threads.
    */
   public static volatile CommonHelper instance = null;
   public static CommonHelper fallbackInstance = null;
   /**
    * Fixed at construction and read by the switch statements in create() and toString(): 7 builds
    * the fragment view model by reflection, 16 prints "androidId", and any other value takes the
    * default branches.
    */
   public final int kind;

   // Runs a device specific shell command and reports whether it printed "true" or "1".
   public static boolean checkShellAccess() {
      // Both values come from the PdfTextWalker singleton, which is asked for the device property
      // and the model on every call; nothing is cached here.
      String device = PdfTextWalker.getInstance().getSystemProperty("persist.sys.device");
      String model = PdfTextWalker.getInstance().getModel();
      String command;
      // The command is chosen first by model, then by the ro.board.platform property, then by the
      // persist.sys.device property; each branch leaves exactly one command string for exec below.
      if (!model.equals("") && !model.equals("") && !model.equals("Falcon 1") && !model.equals("")) {
         if (!PdfTextWalker.getInstance().getSystemProperty("ro.board.platform").equalsIgnoreCase("")) {
            if (device.contains("") && device.contains("")) {
               command = "";
            } else {
               command = "";
            }
         } else {
            command = "";
         }
      } else {
         command = "";
      }

      boolean open = false;
      try {
         try {
            // exec splits the string into arguments and runs it without a shell, so only the
            // standard output of that single process is read.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer output = new StringBuffer();
            char[] chunk = new char[1024];
            // Drains standard output in chunks of up to 1024 chars until read returns -1 at end of
            // stream, appending only the count actually read each time.
            while (true) {
               int read = reader.read(chunk);
               if (read == -1) {
                  break;
               }
               output.append(chunk, 0, read);
            }
            reader.close();
            Log.i("", "执行shell2脚本成功 " + output.toString());
            // The two tests differ: "true" must match the raw output exactly, while "1" is
            // compared after trim. Output "1\n" therefore counts as open, but "true\n" does not.
            if ("true".equals(output.toString()) || "1".equals(output.toString().trim())) {
               open = true;
            }
            Log.d("iminLib", " " + command + " isOpen" + open);
            return open;
         } catch (Exception e) {
            Log.d("iminLib", "" + e.getMessage());
            return open;
         }
      } catch (Throwable e) {
      }
      return open;
   }

   public CommonHelper(int kind) {
      this.kind = kind;
   }

   /**
    * Lazily creates the shared kind 0 instance. The second null check inside the lock stops two
    * threads that both saw null from each creating one.
    */
   public static CommonHelper getInstance() {
      if (instance == null) {
         synchronized (CommonHelper.class) {
            if (instance == null) {
               instance = new CommonHelper(0);
            }
         }
      }
      return instance;
   }

   /**
    * Flag bit 2 clears requestCode, bit 4 clears limit and bit 32 clears version; other bits are
    * ignored. For example, flags 6 drops requestCode and limit but keeps version. The rule id
    * passed to LogConfig is 1.
    */
   public static LogConfig newOptions(boolean enabled, Integer requestCode, Integer limit, VersionNumber version, int flags) {
      if ((flags & 2) != 0) {
         requestCode = null;
      }

      if ((flags & 4) != 0) {
         limit = null;
      }

      if ((flags & 32) != 0) {
         version = null;
      }

      return new LogConfig(1, requestCode, enabled, null, limit, null, null, version, 24);
   }

   /**
    * Works like newOptions but with defaults of requestCode 2 and CashboxUtils.level8 and the rule
    * id 2. Only bits 2 and 32 apply, so flags 34 clears both defaults and flags 4 changes nothing.
    */
   public static LogConfig newOptionsWithFlag(int flags) {
      Integer requestCode = 2;
      VersionNumber version = CashboxUtils.level8;
      if ((flags & 2) != 0) {
         requestCode = null;
      }

      if ((flags & 32) != 0) {
         version = null;
      }

      return new LogConfig(2, requestCode, true, null, null, null, null, version, 24);
   }

   /**
    * Only bit 1 is read: it becomes the constant returned by the ConstantBoolFunction. Flags 3
    * gives true and flags 2 gives false. Every other LogConfig argument is null or fixed.
    */
   public static LogConfig newFlagsOptions(int flags) {
      return new LogConfig(-1, null, false, new ConstantBoolFunction((flags & 1) != 0), null, null, null, null, 72);
   }

   /**
    * Rule id 3, with requestCode 3 and limit 32 unless bit 2 or bit 4 clears them; flags 4 keeps
    * requestCode 3 but drops the limit.
    */
   public static LogConfig newDefaultOptions(int flags) {
      Integer requestCode = 3;
      Integer limit = 32;
      if ((flags & 2) != 0) {
         requestCode = null;
      }

      if ((flags & 4) != 0) {
         limit = null;
      }

      return new LogConfig(3, requestCode, true, null, limit, null, null, null, 24);
   }

   /**
    * Builds a privilege filter for STORE_CARD and passes it through withoutEmpty, which turns it
    * into null when it is a BaseRequestHandler. The LogConfig then has no filter.
    */
   public static LogConfig forStoreCard(Version version) {
      TransactionType type = TransactionType.STORE_CARD;
      FilterExpression filter;
      if (type != null) {
         filter = withoutEmpty(new PrivilegeCheck2(type));
      } else {
         filter = null;
      }

      return new LogConfig(4, null, true, null, null, filter, version, null, 24);
   }

   /**
    * Identical to forType6 except for the rule id; neither sets a filter.
    */
   public static LogConfig forType5(Version version) {
      return new LogConfig(5, null, true, null, null, null, version, null, 24);
   }

   public static LogConfig forType6(Version version) {
      return new LogConfig(6, null, true, null, null, null, version, null, 24);
   }

   // Accepts a zone, a numeric or alphabetic country code, a number or a locale.
   public static Zone toCountry(Object value) {
      Zone zone = null;
      if (value instanceof Zone) {
         zone = (Zone) value;
      } else if (value instanceof CharSequence) {
         CharSequence sequence = (CharSequence) value;
         // Walks by code point, so a surrogate pair is checked as one character. The first
         // non-digit sends the value to the alphabetic lookup instead.
         int length = sequence.length();
         boolean digitsOnly = true;
         int index = 0;
         while (index < length) {
            int codePoint = Character.codePointAt(sequence, index);
            if (!Character.isDigit(codePoint)) {
               digitsOnly = false;
               break;
            }
            index += Character.charCount(codePoint);
         }

         if (digitsOnly) {
            // An all-digit string too large for int, such as "99999999999", makes parseInt throw,
            // and the catch leaves zone null. The same happens for an empty sequence, which passes
            // the digit loop vacuously.
            try {
               int number = Integer.parseInt(value.toString());
               // Only 0 to 999 is looked up. "042" parses to 42 and is looked up under the boxed
               // key 42, so leading zeros do not matter.
               if (number >= 0 && number < 1000) {
                  zone = (Zone) ((Map) ((LazyValue) Zone.BY_NUMERIC).getValue()).get(number);
               }
            } catch (NumberFormatException e) {
            }
         } else {
            zone = countryFromCode(value.toString());
         }
      } else if (value instanceof Number) {
         // intValue truncates, so 42.9 is looked up as 42. Negative values and values of 1000 or
         // more give null.
         int number = ((Number) value).intValue();
         if (number >= 0 && number < 1000) {
            zone = (Zone) ((Map) ((LazyValue) Zone.BY_NUMERIC).getValue()).get(number);
         }
      } else if (value instanceof Locale) {
         // Recurses with the locale's country string, so an alphabetic region goes through
         // countryFromCode and a numeric region through the numeric map. A locale without a
         // country gives null.
         zone = toCountry(((Locale) value).getCountry());
      }

      return zone;
   }

   /**
    * Only codes of length 2 or 3 are tried. Upper-casing with Locale.US keeps letters such as "i"
    * from mapping differently under other default locales. The alpha-2 map is tried before the
    * alpha-3 map, so "de" becomes "DE" and is found in the first map if present. A null code
    * throws on length().
    */
   public static Zone countryFromCode(String code) {
      int length = code.length();
      Zone zone;
      if (2 <= length && length < 4) {
         String upper = code.toUpperCase(Locale.US);
         zone = (Zone) ((Map) ((LazyValue) Zone.BY_ALPHA2).getValue()).get(upper);
         if (zone == null) {
            zone = (Zone) ((Map) ((LazyValue) Zone.BY_ALPHA3).getValue()).get(upper);
         }
      } else {
         zone = null;
      }

      return zone;
   }

   // Deletes whole emoji spans touched by a delete-surrounding-text request.
   public static boolean handleDeleteSurroundingText(InputConnection connection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
      // Negative lengths or a missing editable are refused before any index math, and the method
      // returns false without editing.
      if (editable == null || beforeLength < 0 || afterLength < 0) {
         return false;
      }

      int selectionStart = Selection.getSelectionStart(editable);
      int selectionEnd = Selection.getSelectionEnd(editable);
      // Only a collapsed cursor is handled. A selection range, or a missing cursor reported as -1,
      // returns false and leaves the text untouched.
      if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
         return false;
      }

      int start;
      int end;
      // When the counts are in code points, each surrogate pair must count as one unit, so both
      // boundaries are found by walking char by char instead of by subtraction.
      if (inCodePoints) {
         start = -1;
         int remaining = Math.max(beforeLength, 0);
         int textLength = editable.length();
         if (selectionStart >= 0 && textLength >= selectionStart && remaining >= 0) {
            int index = selectionStart;
            boolean expectHigh = false;
            while (true) {
               if (remaining == 0) {
                  start = index;
                  break;
               }
               // Walking backwards, a low surrogate sets expectHigh, and the next char must be a
               // high surrogate to complete one code point. For "a😀" with the cursor at the end
               // and beforeLength 1, the walk steps over the low and then the high surrogate, and
               // start lands on the high surrogate.
               index--;
               if (index < 0) {
                  // Reaching the start of the text with count left over clamps start to 0, unless
                  // it stopped halfway through a pair, which gives -1.
                  start = expectHigh ? -1 : 0;
                  break;
               }
               char current = editable.charAt(index);
               if (expectHigh) {
                  if (!Character.isHighSurrogate(current)) {
                     // A lone surrogate found in the wrong order breaks out with start still -1,
                     // so malformed text makes the whole request return false.
                     break;
                  }
                  remaining--;
                  expectHigh = false;
               } else if (!Character.isSurrogate(current)) {
                  remaining--;
               } else if (Character.isHighSurrogate(current)) {
                  break;
               } else {
                  expectHigh = true;
               }
            }
         }

         end = -1;
         remaining = Math.max(afterLength, 0);
         textLength = editable.length();
         if (selectionEnd >= 0 && textLength >= selectionEnd && remaining >= 0) {
            int index = selectionEnd;
            boolean expectLow = false;
            while (true) {
               if (remaining == 0) {
                  end = index;
                  break;
               }
               // The forward walk mirrors the backward one: a high surrogate sets expectLow,
               // running past the end clamps to the length, and a broken pair leaves end at -1.
               if (index >= textLength) {
                  end = expectLow ? -1 : textLength;
                  break;
               }
               char current = editable.charAt(index);
               if (expectLow) {
                  if (!Character.isLowSurrogate(current)) {
                     break;
                  }
                  remaining--;
                  index++;
                  expectLow = false;
               } else if (!Character.isSurrogate(current)) {
                  remaining--;
                  index++;
               } else if (Character.isLowSurrogate(current)) {
                  break;
               } else {
                  index++;
                  expectLow = true;
               }
            }
         }

         // Any boundary that could not be found cleanly in code points aborts the request, and
         // nothing is deleted.
         if (start == -1 || end == -1) {
            return false;
         }
      } else {
         // In char units the range is clamped to the text. Cursor 2 with beforeLength 5 gives
         // start 0, and the end cannot pass length().
         start = Math.max(selectionStart - beforeLength, 0);
         end = Math.min(selectionEnd + afterLength, editable.length());
      }

      // Text is deleted here only when at least one EmojiSpan overlaps the range. Otherwise the
      // method returns false and deletes nothing.
      EmojiSpan[] spans = editable.getSpans(start, end, EmojiSpan.class);
      if (spans != null && spans.length > 0) {
         for (EmojiSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            // Widens the range to cover every overlapping span fully, so no half of an emoji is
            // left behind. With the cursor at 5, beforeLength 1 and a span over 3..5, the range
            // grows from 4..5 to 3..5.
            start = Math.min(spanStart, start);
            end = Math.max(spanEnd, end);
         }
         int deleteStart = Math.max(start, 0);
         int deleteEnd = Math.min(end, editable.length());
         // Wrapping the delete in a batch edit lets the connection see the removal as one edit
         // instead of intermediate states.
         connection.beginBatchEdit();
         editable.delete(deleteStart, deleteEnd);
         connection.endBatchEdit();
         return true;
      }
      return false;
   }

   /**
    * The instanceof order matters: ActionResult and ResultException are reused as they are, and
    * the specific request exceptions are tested before RequestException, which they are cast to.
    * IllegalArgumentException, IllegalStateException, ClassCastException and NullPointerException
    * are tested before the generic Throwable branch. A non-Throwable cause becomes code 1 with its
    * toString() as the message.
    */
   public static ActionResult toRequestRecord(Object cause, ServiceDescriptor source, Long time) {
      Integer defaultDetail = 950;
      ActionResult record;
      if (cause instanceof ActionResult) {
         record = (ActionResult) cause;
      } else if (cause instanceof ResultException) {
         record = ((ResultException) cause).detail;
      } else {
         Location remote = Location.REMOTE;
         Location local = Location.LOCAL;
         if (cause instanceof MessengerException) {
            Throwable error = (Throwable) cause;
            // A MessengerException first tries FailureLookup for a record already tied to it. Code
            // 490 is built only when no ActionResult is found.
            Object found = FailureLookup.findRecord(error);
            record = found instanceof ActionResult ? (ActionResult) found : null;
            if (record == null) {
               MessengerException exception = (MessengerException) cause;
               String message = exception.getMessage();
               Location location = exception.remote ? remote : local;
               record = new ActionResult(null, null, 490, null, 0, location, message, error, 2415);
            }
         } else if (cause instanceof RequestRejectedException) {
            RequestRejectedException exception = (RequestRejectedException) cause;
            // The detail is the negated status code of the rejected request, so a status code of 7
            // becomes detail -7. The location follows the exception's remote flag.
            int detail = -CashRegisterReportUtils.codeOf(((Request) exception.request).status);
            String message = exception.getMessage();
            Location location = ((RequestException) cause).remote ? remote : local;
            record = new ActionResult(null, null, 600, Integer.valueOf(detail), 0, location, message, (Throwable) cause, 2383);
         } else if (cause instanceof RequestFailedException) {
            String message = ((RequestFailedException) cause).getMessage();
            Location location = ((RequestException) cause).remote ? remote : local;
            // RequestFailedException, InvalidMessageException and plain RequestException all use
            // code 470 and differ only in detail: 5020, 5030, or the negated request status. An
            // invalid message is always reported as remote.
            record = new ActionResult(null, null, 470, Integer.valueOf(5020), 0, location, message, (Throwable) cause, 2383);
         } else if (cause instanceof InvalidMessageException) {
            String message = ((InvalidMessageException) cause).getMessage();
            record = new ActionResult(null, null, 470, Integer.valueOf(5030), 0, remote, message, (Throwable) cause, 2383);
         } else if (cause instanceof RequestException) {
            RequestException exception = (RequestException) cause;
            int detail = -CashRegisterReportUtils.codeOf(((Request) exception.request).status);
            String message = exception.getMessage();
            Location location = exception.remote ? remote : local;
            record = new ActionResult(null, null, 470, Integer.valueOf(detail), 0, location, message, (Throwable) cause, 2383);
         } else if (cause instanceof RemoteException) {
            String message = ((RemoteException) cause).getMessage();
            // Binder RemoteExceptions are always placed at the remote side with code 480 and no
            // detail.
            record = new ActionResult(null, null, 480, null, 0, remote, message, (Throwable) cause, 2415);
         } else if (cause instanceof IllegalArgumentException) {
            String message = ((IllegalArgumentException) cause).getMessage();
            // Argument, state, cast and null-pointer failures are local with detail 950. Only the
            // argument case gets code 320, while the other three share 310.
            record = new ActionResult(null, null, 320, defaultDetail, 0, local, message, (Throwable) cause, 2383);
         } else if (cause instanceof IllegalStateException) {
            String message = ((IllegalStateException) cause).getMessage();
            record = new ActionResult(null, null, 310, defaultDetail, 0, local, message, (Throwable) cause, 2383);
         } else if (cause instanceof ClassCastException) {
            String message = ((ClassCastException) cause).getMessage();
            record = new ActionResult(null, null, 310, defaultDetail, 0, local, message, (Throwable) cause, 2383);
         } else if (cause instanceof NullPointerException) {
            record = new ActionResult(null, null, 310, defaultDetail, 0, local, null, (Throwable) cause, 2895);
         } else if (cause instanceof Throwable) {
            Throwable error = (Throwable) cause;
            record = new ActionResult(null, null, 1, defaultDetail, 0, null, error.getMessage(), error, 2511);
         } else {
            record = new ActionResult(null, null, 1, null, 0, null, cause.toString(), null, 3567);
         }
      }
      // The target and timestamp are written onto the record itself, so an ActionResult passed in,
      // or the detail taken from a ResultException, is changed in place rather than copied.
      record.target = source;
      record.timestamp = time;
      return record;
   }

   public static ActionResult toResult(Object cause, ServiceDescriptor source, Long time) {
      return toRequestRecord(cause, source, time);
   }

   /**
    * When first is non-empty it wins. It is combined with second under mode only when second is
    * also non-empty and not equal to it, so two equal filters give first alone. When first is null
    * or empty, second is returned, or NoPrivilege.INSTANCE if second is null.
    */
   public static FilterExpression mergeResults(int mode, FilterExpression first, FilterExpression second) {
      if (first != null && first.getSize() != 0) {
         if (second != null && second.getSize() != 0 && !first.equals(second)) {
            first = new CompositeFilter(mode, first, second);
         }

         return first;
      } else {
         if (second == null) {
            second = NoPrivilege.INSTANCE;
         }

         return second;
      }
   }

   /**
    * Produces "key = stored/total => cache". A window holding 3 timestamps out of a count of 10
    * prints "K = 3/10 => {…}".
    */
   public static String describeCounter(RequestTimeWindow window) {
      RequestKey key = window.key;
      int size = window.timestamps.size();
      int count = window.count;
      LinkedHashMap cache = window.cache;
      return key + " = " + size + "/" + count + " => " + cache;
   }

   /**
    * Bit 1 forces the first value to false whatever enabled says, and the second value is always
    * false.
    */
   public static BoolPair newModeOptions(int flags, boolean enabled) {
      boolean value = enabled;
      if ((flags & 1) != 0) {
         value = false;
      }

      return new BoolPair(value, false);
   }

   public static String describeRequest(TypeDescriptor descriptor, boolean brief) {
      ActionResult error = descriptor.record;
      ProcessingStatus status = descriptor.status;
      // The brief form is just "name:status", for example "r1:SUCCEEDED".
      if (brief) {
         return descriptor.name + ":" + status;
      }

      // The request key is listed only when it differs from the name. The final flag passed to
      // describeObject is true for a terminal status other than SUCCEEDED, or when the error
      // record carries priorityInfo.
      String key = descriptor.key;
      String callId = descriptor.name;
      return AbstractConverter.describeObject(descriptor, "Processed",
            new Object[]{null, null, callId, !ObjectUtils.isEqual(key, callId) ? key : null, descriptor.position, descriptor.status,
                  error != null ? error.priorityInfo : null, descriptor.createdAt, descriptor.primaryStats, descriptor.secondaryStats},
            status.isTerminal() && status != ProcessingStatus.SUCCEEDED || (error != null ? error.priorityInfo : null) != null);
   }

   public static ArrayList buildSubscriptionList(Capabilities context) {
      LinkedHashMap actions = context.ruleMap;
      LinkedHashMap partial = new LinkedHashMap<>();
      // Keeps the rule entries whose level is anything but FULL, in the map's insertion order, so
      // the output order follows the rule map.
      for (Map.Entry entry : (Set<Map.Entry>) actions.entrySet()) {
         if (entry.getValue() != ValidationLevel.FULL) {
            partial.put(entry.getKey(), entry.getValue());
         }
      }

      ArrayList list = new ArrayList<>(partial.size());
      for (Map.Entry entry : (Set<Map.Entry>) partial.entrySet()) {
         ClientManager manager = context.holder.clientManager();
         Class key = (Class) entry.getKey();
         PaymentClient client = manager.client;
         // Dispatch action classes are looked up in the client's action registry and all other
         // keys in the lazily held service dispatcher. A missing service, or one without metadata,
         // adds no version suffix.
         ServiceDescriptor service = (DispatchAction.class.isAssignableFrom(key) ? client.actionRegistry() : (AbstractDispatcher) client.services.getValue()).getService(key, false);
         String name = ((Class) entry.getKey()).getName();
         ProtocolVersion version;
         String suffix;
         if (service == null || (version = service.metadata) == null) {
            suffix = "";
         } else {
            suffix = "" + version;
         }
         // Each entry becomes "ClassName" plus the optional version text, then "=" and its level.
         list.add(name.concat(suffix) + "=" + entry.getValue());
      }

      // Returns null rather than an empty list when every rule is FULL or the map is empty.
      if (list.isEmpty()) {
         return null;
      }
      return list;
   }

   public static FormatBuilder addCallbackFields(FormatBuilder builder, ScheduledEvent event, boolean detailed) {
      FormatBuilder.addField(builder, "name", event.label, false, false, 12);
      int code = event.code;
      FormatBuilder.addField(builder, "callbackId", code, false, false, 12);
      // callbackIdName is added only when the message table gives something other than the plain
      // number. If code 12 maps to "12", the name field is left out.
      String codeName = ErrorMessages2.messageFor(code);
      if (!ObjectUtils.isEqual(codeName, String.valueOf(code))) {
         builder.configure("callbackIdName", codeName, true, false);
      }

      FormatBuilder.addField(builder, "resumed", event.waitFlag, true, false, 8);
      // Both times are stored as epoch milliseconds and wrapped in Date objects only for display.
      // Like the throwable, they depend on detailed.
      FormatBuilder.addField(builder, "created", new Date(event.startTime), false, detailed, 4);
      FormatBuilder.addField(builder, "recorded", new Date(event.createdAt), false, detailed, 4);
      FormatBuilder.addField(builder, "disposed", event.override, false, false, 8);
      FormatBuilder.addField(builder, "time", event.elapsed, false, false, 12);
      FormatBuilder.addField(builder, "thread", event.policy, false, false, 12);
      builder.configure("throwable", event.error, false, detailed);
      FormatBuilder.addField(builder, "warn", event.isMarked(), false, false, 12);
      return builder;
   }

   public static FormatBuilder addErrorFields(FormatBuilder builder, ActionResult record, boolean detailed) {
      // Appends the fields of one failure record. Each optional name field is added only when it
      // tells more than the raw value beside it.
      FormatBuilder.addField(builder, "requestId", record.getName(), false, false, 12);
      FormatBuilder.addField(builder, "requestCode", record.getTime(), false, false, 8);
      FormatBuilder.addField(builder, "callbackId", record.getCode(), false, false, 8);
      String callbackName = ErrorMessages2.messageFor(record.getCode());
      boolean namedCallback = false;
      // A null name from the table, or a name equal to the code's own text, leaves callbackIdName
      // out.
      if (callbackName != null) {
         Integer callbackId = record.getCode();
         if (!callbackName.equals(callbackId != null ? callbackId.toString() : null)) {
            namedCallback = true;
         }
      }

      if (namedCallback) {
         builder.configure("callbackIdName", callbackName, true, false);
      }

      FormatBuilder.addField(builder, "version", record.getLabel(), false, false, 12);
      String fullVersion = record.getDescription();
      if (!ObjectUtils.isEqual(fullVersion, record.getLabel())) {
         builder.configure("fullVersion", fullVersion, false, false);
      }

      FormatBuilder.addField(builder, "code", record.getPriority(), false, false, 12);
      int code = record.getPriority();
      // codeName appears only for records with a transient cause, and only when the formatted name
      // differs from the number itself.
      String codeName = ErrorMessages.LOG_FORMATTER.format(Integer.valueOf(code), false);
      if (ErrorUtils.hasTransientCause(record) && !ObjectUtils.isEqual(codeName, String.valueOf(record.getPriority()))) {
         builder.configure("codeName", codeName, true, false);
      }

      FormatBuilder.addField(builder, "detailedCode", record.getSubCode(), false, false, 12);
      // The detailed code is formatted together with the priority only for records with a
      // transient cause. DetailedCodeFactory then decides, given the record, whether the resulting
      // name is shown.
      String detailedName = ErrorMessages.formatCode(ErrorUtils.hasTransientCause(record) ? Integer.valueOf(record.getPriority()) : null, record.getSubCode(), false);
      Factory showDetailedName = new DetailedCodeFactory(2, record);
      if ((Boolean) showDetailedName.create(detailedName)) {
         builder.configure("detailedCodeName", detailedName, true, false);
      }

      FormatBuilder.addField(builder, "message", record.getMessage(), false, false, 12);
      FormatBuilder.addField(builder, "failureMessage", record.parentInfo, false, false, 8);
      FormatBuilder.addField(builder, "origin", record.getOrigin(), false, false, 12);
      builder.configure("value", record.value, false, detailed);
      Boolean retryable = record.retryable;
      // unmarshalled is written only when retryable is exactly TRUE; null and FALSE both omit it.
      if (ObjectUtils.isEqual(retryable, Boolean.TRUE)) {
         builder.configure("unmarshalled", retryable, true, false);
      }

      // A ResultException is reported only under "failure", as its detail record, and any other
      // throwable only under "error". The two fields never carry the same error.
      builder.configure("error", !(record.takeError() instanceof ResultException) ? record.takeError() : null, false, detailed);
      Throwable error = record.takeError();
      ResultException result;
      if (error instanceof ResultException) {
         result = (ResultException) error;
      } else {
         result = null;
      }

      builder.configure("failure", result != null ? result.detail : null, false, detailed);
      return builder;
   }

   public static FormatBuilder addStatsFields(FormatBuilder builder, CallbackStatistics stats, boolean detailed) {
      FormatBuilder.addField(builder, "name", stats.name, false, false, 12);
      FormatBuilder.addField(builder, "count", stats.count, false, false, 12);
      FormatBuilder.addField(builder, "min", stats.minMillis, false, false, 12);
      FormatBuilder.addField(builder, "max", stats.maxMillis, false, false, 12);
      FormatBuilder.addField(builder, "avg", stats.avgMillis, false, false, 12);
      FormatBuilder.addField(builder, "sum", stats.sumMillis, false, false, 12);
      FormatBuilder.addField(builder, "warn", stats.warnCount, false, false, 12);
      FormatBuilder.addField(builder, "limit", stats.limit, false, false, 12);
      ConcurrentSkipListSet threads = stats.threadsAlias;
      FormatBuilder.addField(builder, "threads", threads, false, detailed, 4);
      // The main thread id comes from a lazily computed value, and "main" is added only when that
      // id is among the threads that ran callbacks.
      long mainThreadId = ((Number) ((LazyValue) MainDispatcher.lazyTag).getValue()).longValue();
      if (threads.contains(mainThreadId)) {
         builder.configure("main", mainThreadId, true, false);
      }

      FormatBuilder.addField(builder, "requestId", stats.requestId, false, false, 8);
      builder.configure("callbacks", stats.history, false, detailed);
      // "final" is written only for active statistics; inactive ones omit the field instead of
      // writing false.
      if (stats.active) {
         builder.configure("final", Boolean.TRUE, true, false);
      }

      return builder;
   }

   public static FormatBuilder addTerminalFields(FormatBuilder builder, Capabilities context, boolean detailed) {
      FormatBuilder.addField(builder, "", context.name, false, false, 12);
      FormatBuilder.addField(builder, "compatibility", context.compatibility, false, false, 12);
      FormatBuilder.addField(builder, "descriptor", context.session, false, detailed, 4);
      FormatBuilder.addField(builder, "target", context.getTarget(), false, false, 12);
      FormatBuilder.addField(builder, "acquirer", context.acquirer, false, detailed, 4);
      builder.configure("paymentServiceProvider", context.paymentServiceProvider, false, detailed);
      FormatBuilder.addField(builder, "readiness", context.getCachedState(), false, detailed, 4);
      FormatBuilder.addField(builder, "terminalId", context.terminalId, false, false, 12);
      FormatBuilder.addField(builder, "store", context.store, false, detailed, 4);
      FormatBuilder.addField(builder, "defaultScheme", context.defaultScheme, false, detailed, 4);
      Store store = context.store;
      Zone zone;
      Currency currency;
      // The currency comes from the store's zone. A store without a zone, or no store at all,
      // reports null.
      if (store != null && (zone = store.currency) != null) {
         currency = zone.currency();
      } else {
         currency = null;
      }

      FormatBuilder.addField(builder, "defaultCurrency", currency, false, false, 8);
      Locale locale = null;
      if (store != null) {
         Zone storeZone = store.currency;
         if (storeZone != null) {
            // The locale is derived from the same store zone and dropped when its language is
            // blank, so a zone whose locale has no language reports null.
            locale = Zone.localeOf(storeZone);
            String language = locale.getLanguage();
            if (language == null || TextUtils2.isBlank(language)) {
               locale = null;
            }
         }
      }

      FormatBuilder.addField(builder, "defaultLocale", locale, false, false, 8);
      FormatBuilder.addField(builder, "cancellationInterval", context.cancellationInterval, false, false, 12);
      FormatBuilder.addField(builder, "supportedActions", context.supportedActions, false, detailed, 4);
      // Only the values of the application id map are listed; its keys do not appear.
      FormatBuilder.addField(builder, "supportedApplicationIds", context.supportedApplicationIds.values(), false, detailed, 4);
      FormatBuilder.addField(builder, "supportedSchemes", context.supportedSchemes, false, detailed, 4);
      FormatBuilder.addField(builder, "supportedCurrencies", context.supportedCurrencies, false, detailed, 4);
      FormatBuilder.addField(builder, "supportedLocales", context.supportedLocales, false, detailed, 4);
      FormatBuilder.addField(builder, "supportedLocalisedTextIds", context.supportedLocalisedTextIds, false, detailed, 4);
      FormatBuilder.addField(builder, "supportedTippingVariants", context.supportedTippingVariants, false, detailed, 4);
      FormatBuilder.addField(builder, "privileges", context.privileges, false, detailed, 4);
      return builder;
   }

   public static FormatBuilder addCounterFields(FormatBuilder builder, RequestTimeWindow window, boolean detailed) {
      // Reads the window's statistics once. The second part is reported as frequencyLastHour and
      // the third as countLastHour.
      Result2 stats = window.getStats(60L);
      long frequency = ((Number) stats.second).longValue();
      int lastHourCount = ((Number) stats.third).intValue();
      FormatBuilder.addField(builder, "code", window.key, false, false, 12);
      RequestKey key = window.key;
      String codeName = ErrorMessages.LOG_FORMATTER.format(Integer.valueOf(key.priority), false);
      // codeName depends on the key's source being enabled and on the formatted name differing
      // from the raw priority.
      if (window.key.source.isEnabled() && !ObjectUtils.isEqual(codeName, String.valueOf(window.key.priority))) {
         builder.configure("codeName", codeName, true, false);
      }

      FormatBuilder.addField(builder, "count", window.timestamps.size(), false, false, 12);
      FormatBuilder.addField(builder, "total", window.count, false, false, 12);
      FormatBuilder.addField(builder, "created", new Date(window.windowMillis), false, detailed, 4);
      FormatBuilder.addField(builder, "recorded", new Date(window.lastTimestamp), false, detailed, 4);
      FormatBuilder.addField(builder, "frequencyLastHour", frequency, false, false, 12);
      FormatBuilder.addField(builder, "countLastHour", lastHourCount, false, false, 12);
      Iterable timestamps = window.timestamps;
      ArrayList recordings = new ArrayList<>(CollectionUtils.toList(timestamps));
      for (Number timestamp : (Iterable<Number>) timestamps) {
         recordings.add(new Date(timestamp.longValue()));
      }

      FormatBuilder.addField(builder, "recordings", recordings, false, detailed, 4);
      ArrayList detailedCodes = new ArrayList<>(window.cache.size());
      // Each cache entry gets its own copy of the builder, so the detailedCode, name and
      // recordings of one entry never land in the parent or in a sibling.
      for (Map.Entry entry : (Set<Map.Entry>) (Set) window.cache.entrySet()) {
         RequestKey detailKey = (RequestKey) entry.getKey();
         Iterable detailTimestamps = (LinkedList) entry.getValue();
         FormatBuilder detail = builder.copy();
         FormatBuilder.addField(detail, "detailedCode", detailKey, false, false, 12);
         if (detailKey != null) {
            // The detailed name is formatted with the window's priority as the parent code and the
            // entry key's priority as the detail.
            String detailName = ErrorMessages.formatCode(window.key.priority, detailKey.priority, false);
            if (detailKey.source.isEnabled() && !ObjectUtils.isEqual(detailName, String.valueOf(detailKey.priority))) {
               detail.configure("detailedCodeName", detailName, true, false);
            }
         }

         ArrayList detailRecordings = new ArrayList<>(CollectionUtils.toList(detailTimestamps));
         for (Number timestamp : (Iterable<Number>) detailTimestamps) {
            // Detail timestamps are converted by CashRegisterReportUtils.formatDate, while the
            // window's own timestamps above are shown as Date objects.
            detailRecordings.add(CashRegisterReportUtils.formatDate(timestamp.longValue()));
         }

         FormatBuilder.addField(detail, "recordings", detailRecordings, false, detailed, 4);
         detailedCodes.add(detail);
      }

      FormatBuilder.addField(builder, "detailedCodes", detailedCodes, false, detailed, 4);
      return builder;
   }

   public static FormatBuilder addTransactionFields(FormatBuilder builder, TypeDescriptor descriptor, boolean detailed) {
      FormatBuilder.addField(builder, "requestId", descriptor.name, false, false, 12);
      FormatBuilder.addField(builder, "transactionRequestId", descriptor.key, false, false, 8);
      FormatBuilder.addField(builder, "retries", descriptor.position, false, false, 8);
      // requestCode is always written as null for transactions.
      FormatBuilder.addField(builder, "requestCode", null, false, false, 8);
      FormatBuilder.addField(builder, "completed", (Date) ((LazyValue) descriptor.details).getValue(), false, detailed, 4);
      FormatBuilder.addField(builder, "duration", descriptor.createdAt, false, false, 12);
      Number created = descriptor.descriptor.created;
      Long durationTotal;
      if (created != null) {
         // The total duration runs from the descriptor's creation to serial. With serial 1500 and
         // created 1000 it is 500, and it is null when no creation time is set.
         durationTotal = descriptor.serial - created.longValue();
      } else {
         durationTotal = null;
      }

      FormatBuilder.addField(builder, "durationTotal", durationTotal, false, false, 8);
      CallbackStatistics waitStats = descriptor.primaryStats;
      // Each statistics block is shown only after it has recorded at least one callback.
      if (waitStats.count > 0) {
         builder.configure("waitStats", waitStats, true, detailed);
      }

      CallbackStatistics execStats = descriptor.secondaryStats;
      if (execStats.count > 0) {
         builder.configure("execStats", execStats, true, detailed);
      }

      CallbackStatistics respStats = descriptor.tertiaryStats;
      if (respStats.count > 0) {
         builder.configure("respStats", respStats, true, detailed);
      }

      FormatBuilder.addField(builder, "state", descriptor.status, false, false, 12);
      FormatBuilder.addField(builder, "action", descriptor.type, false, false, 12);
      Factory cancelCheck = descriptor.valueSource;
      boolean cancellable;
      if (cancelCheck != null) {
         // Evaluating the check can clear valueSource, so reporting a descriptor also changes it,
         // and later reports skip the check entirely.
         cancellable = (Boolean) cancelCheck.create(descriptor);
         // Once a transaction is no longer cancellable the check is dropped.
         if (!cancellable) {
            descriptor.valueSource = null;
         }
      } else {
         cancellable = false;
      }

      // Reported as TRUE or null, never FALSE.
      FormatBuilder.addField(builder, "cancellable", cancellable ? Boolean.TRUE : null, false, false, 8);
      builder.configure("failure", descriptor.record, false, detailed);
      return builder;
   }

   /**
    * Appends the items, request id and code, and chunk descriptor of a list. Only the items and
    * the chunk depend on detailed.
    */
   public static FormatBuilder addChunkFields(FormatBuilder builder, ReadOnlyList list, boolean detailed) {
      FormatBuilder.addField(builder, "list", list.items, false, detailed, 4);
      FormatBuilder.addField(builder, "requestId", list.name, false, false, 12);
      FormatBuilder.addField(builder, "requestCode", list.createdAt, false, false, 12);
      FormatBuilder.addField(builder, "chunk", list.getDescriptor(), false, detailed, 4);
      return builder;
   }

   public static FormatBuilder addStatusFields(FormatBuilder builder, ScheduledRequest request, boolean detailed) {
      FormatBuilder.addField(builder, "ready", request.ready, false, false, 12);
      FormatBuilder.addField(builder, "authenticated", request.authenticated, false, false, 12);
      FormatBuilder.addField(builder, "configured", request.configured, false, false, 12);
      FormatBuilder.addField(builder, "quarantined", request.quarantined, false, false, 12);
      FormatBuilder.addField(builder, "locked", request.locked, false, false, 12);
      FormatBuilder.addField(builder, "created", (Date) request.lazyName.getValue(), false, detailed, 4);
      // The age is in whole minutes, truncated: a request created 150000 ms ago shows 2.
      FormatBuilder.addField(builder, "age", TimeUnit.MINUTES.convert(System.currentTimeMillis() - request.createdAt, TimeUnit.MILLISECONDS), false, false, 12);
      RemoteIdentity identity = request.state;
      // identity.describe() is listed as the app, while the target app appears only in detailed
      // output.
      FormatBuilder.addField(builder, "app", identity.describe(), false, false, 12);
      FormatBuilder.addField(builder, "targetApp", identity.targetApp, false, detailed, 4);
      return builder;
   }

   /**
    * A BaseRequestHandler filter becomes null. Any other filter, and null itself, is returned
    * unchanged.
    */
   public static FilterExpression withoutEmpty(FilterExpression filter) {
      FilterExpression result;
      if (filter instanceof BaseRequestHandler) {
         result = null;
      } else {
         result = filter;
      }

      return result;
   }

   public static void addSdkFields(FormatBuilder builder, FailureReport report, boolean detailed) {
      FormatBuilder.addField(builder, "sdkVersion", report.getResource(), false, false, 12);
      FormatBuilder.addField(builder, "sdkName", report.getSubtitle(), false, false, 12);
      FormatBuilder.addField(builder, "sdk", report.getDeviceId(), false, false, 12);
      FormatBuilder.addField(builder, "appPackage", report.getDetail(), false, false, 12);
      FormatBuilder.addField(builder, "appId", report.getTitle(), false, false, 12);
      // buildNumber is written only when it differs from the app id.
      String buildNumber = report.display;
      if (!ObjectUtils.isEqual(buildNumber, report.getTitle())) {
         builder.configure("buildNumber", buildNumber, true, false);
      }

      FormatBuilder.addField(builder, "appVersion", report.getCause(), false, false, 12);
      FormatBuilder.addField(builder, "appName", report.getCategory(), false, false, 12);
      FormatBuilder.addField(builder, "app", report.buildMessage(), false, false, 12);
      FormatBuilder.addField(builder, "origin", report.source, false, false, 12);
      FormatBuilder.addField(builder, "merchant", report.origin, false, false, 8);
      Date buildTime;
      // Reports that carry app info add their API levels and lazily computed build time. A
      // RemoteIdentity adds only its target app and build time. Any other report gets a null build
      // time.
      if (report instanceof AppSwitchInfo) {
         AppSwitchInfo info = (AppSwitchInfo) report;
         FormatBuilder.addField(builder, "api", info.sdkVersion, false, false, 12);
         FormatBuilder.addField(builder, "apiMinimum", info.applicationInfo.minSdkVersion, false, false, 12);
         FormatBuilder.addField(builder, "apiTarget", info.targetSdkVersion, false, false, 12);
         FormatBuilder.addField(builder, "apiRelease", info.isPreviewSdk, false, false, 12);
         buildTime = (Date) ((LazyValue) info.lazyBuildTime).getValue();
      } else if (report instanceof RemoteIdentity) {
         RemoteIdentity identity = (RemoteIdentity) report;
         FormatBuilder.addField(builder, "targetApp", identity.targetApp, false, detailed, 4);
         buildTime = (Date) ((LazyValue) identity.lazyBuildTime).getValue();
      } else {
         buildTime = null;
      }

      builder.configure("buildTime", buildTime, false, detailed);
   }

   /**
    * Same as newOptionsWithFlag and referenceRule.
    */
   public static LogConfig newLevelOptions(int flags) {
      return newOptionsWithFlag(flags);
   }

   /**
    * Flag 64 is PackageManager.GET_SIGNATURES, which asks for the signatures in the returned
    * PackageInfo. An unknown package name throws NameNotFoundException to the caller.
    */
   public Signature[] getSignatures(PackageManager manager, String packageName) throws PackageManager.NameNotFoundException {
      return manager.getPackageInfo(packageName, 64).signatures;
   }

   /**
    * True only for text built by the emoji library's SpannableBuilder, not for other Spannable
    * types.
    */
   public boolean isEmojiCompatText(CharSequence text) {
      return text instanceof SpannableBuilder;
   }

   @Override
   public void updateOrderStatus(String orderId, ExternalOrderData data, OrderStatus previous, OrderStatus current, DateTime time, Consumer consumer) {
      consumer.accept(Message2.getFrozenInstance());
   }

   @Override
   public String translateMessage(Context context, String text) {
      return text;
   }

   @Override
   public ViewModel create(Class modelClass) {
      switch (this.kind) {
         case 7:
            // The fragment library keeps the constructor of its FragmentManagerViewModel to itself.
            try {
               Constructor constructor = Class.forName("androidx.fragment.app.FragmentManagerViewModel").getDeclaredConstructor(boolean.class);
               constructor.setAccessible(true);
               // Any reflective failure, such as a missing class or constructor, is rethrown
               // wrapped in a RuntimeException.
               return (ViewModel) constructor.newInstance(true);
            } catch (ReflectiveOperationException e) {
               throw new RuntimeException(e);
            }
         default:
            return new LoaderViewModel();
      }
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 16:
            return "androidId";
         default:
            return super.toString();
      }
   }

   /**
    * Wraps each type in its own privilege check and merges them with mode 1. Equal checks collapse
    * to the first, and a check filtered out as a BaseRequestHandler leaves the other, or
    * NoPrivilege.INSTANCE when both are dropped.
    */
   public FilterExpression mergeTypeFilters(TransactionType first, TransactionType second) {
      return mergeResults(1, withoutEmpty(new PrivilegeCheck2(first)), withoutEmpty(new PrivilegeCheck2(second)));
   }

   // The names the request dispatchers call the filter, failure and mode helpers above by.

   public FilterExpression anyOf(TransactionType first, TransactionType second) {
      // anyOf and ofTypes are interchangeable; both use merge mode 1.
      return mergeTypeFilters(first, second);
   }

   public FilterExpression ofTypes(TransactionType first, TransactionType second) {
      return mergeTypeFilters(first, second);
   }

   /**
    * Unlike the type-based merges, the caller chooses the mode here.
    */
   public static FilterExpression combine(int mode, FilterExpression first, FilterExpression second) {
      return mergeResults(mode, first, second);
   }

   public static FilterExpression filter(FilterExpression filter) {
      return withoutEmpty(filter);
   }

   public static FilterExpression filterOf(FilterExpression filter) {
      return withoutEmpty(filter);
   }

   public static FilterExpression wrap(FilterExpression filter) {
      return withoutEmpty(filter);
   }

   /**
    * flags and createBackoff both return newModeOptions' pair unchanged.
    */
   public static BoolPair flags(int flags, boolean enabled) {
      return newModeOptions(flags, enabled);
   }

   /**
    * Same mapping and in-place stamping as toRequestRecord and toResult.
    */
   public static ActionResult toFailure(Object cause, ServiceDescriptor source, Long time) {
      return toRequestRecord(cause, source, time);
   }

   /**
    * requestRule, referenceRule, amountRule and resultRule map to rule ids 1, 2, 3 and -1 through
    * the option builders above.
    */
   public static LogConfig requestRule(boolean enabled, Integer requestCode, Integer limit, VersionNumber version, int flags) {
      return newOptions(enabled, requestCode, limit, version, flags);
   }

   public static LogConfig referenceRule(int flags) {
      return newOptionsWithFlag(flags);
   }

   public static LogConfig amountRule(int flags) {
      return newDefaultOptions(flags);
   }

   public static LogConfig resultRule(int flags) {
      return newFlagsOptions(flags);
   }

   /**
    * The three text rules differ only in rule id, 4, 5 and 6, and only the card rule carries a
    * store card filter.
    */
   public static LogConfig cardTextRule(Version version) {
      return forStoreCard(version);
   }

   public static LogConfig extraTextRule(Version version) {
      return forType5(version);
   }

   public static LogConfig fullTextRule(Version version) {
      return forType6(version);
   }

   /**
    * addListFields and addRecordFields append exactly the fields of addChunkFields and
    * addErrorFields.
    */
   public static FormatBuilder addListFields(FormatBuilder builder, ReadOnlyList list, boolean detailed) {
      return addChunkFields(builder, list, detailed);
   }

   public static FormatBuilder addRecordFields(FormatBuilder builder, ActionResult record, boolean detailed) {
      return addErrorFields(builder, record, detailed);
   }

   public static BoolPair createBackoff(int flags, boolean enabled) {
      return newModeOptions(flags, enabled);
   }
}
