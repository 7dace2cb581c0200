/*
 * Turns arbitrary values into either JSON text or flat PersistableBundle entries, chosen by the
 * mode fixed at construction. valueToJson and putBundleEntry run parallel chains of instanceof
 * checks. Each composite type becomes a JSON object in the first and a set of dotted keys such as
 * key.alpha2 in the second, and nested fields go back through the same methods. apply sends each
 * entry to appendValue or putBundleValue, which retry once on ConcurrentModificationException, and
 * create finishes the result from the shared sink. Writer2 values are written into a fresh copy()
 * whose built result is embedded.
 */
package app.dispatch;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PersistableBundle;

import app.barcode.FieldValue;
import collect.ArrayUtil;
import collections.CollectionUtils;
import collect.PrimitiveArrayList;
import common.Helpers;
import app.payment.AppIdentifier;
import app.payment.Environment2;
import app.payment.IntegrationType;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.data.Named;
import app.data.ServerTimestamp;
import app.dispatch2.MultiListener;
import support.types.ObjectUtils;
import app.receipt.layout.CharSymbol;
import app.receipt.layout.CodeName;
import model.Entity;
import app.receipt.layout.Money2;
import app.receipt.layout.Labeled;
import app.receipt.layout.Zone;
import billing.Account;
import billing.CaseInsensitiveName;
import app.receipt.layout.Keyed;
import billing.OrderKey;
import billing.ProductKey;
import billing.ProviderKey;
import billing.TypedName;
import app.report2.CashRegisterReportUtils;
import util.pair.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class JsonWriter extends FormatBuilder {
  /**
   * Set from semantics. apply, copy, create and toString treat 0 as the bundle form and every
   * other value as JSON.
   */
  public final int mode;
  /**
   * Either a StringBuilder collecting JSON text or a MultiListener wrapping a PersistableBundle,
   * as chosen by the constructor. The other methods cast it by mode without checking, so mode and
   * sink must agree.
   */
  public final Object sink;

  // Mode 1 writes JSON text into a StringBuilder, any other mode fills a PersistableBundle.
  public JsonWriter(final @NotNull OutcomeSink source, final int flags, final int semantics) {
    // When bit 1 of flags is set, the helper constant replaces the caller's source as the second
    // super argument. copy() passes 2, whose bit 1 is clear, so copies keep the original source.
    // Example: flags 3 with semantics 1 passes Helpers.JSON twice.
    super(
      semantics == 1 ? Helpers.JSON : Helpers.BUNDLE,
      (flags & 1) != 0 ? (semantics == 1 ? Helpers.JSON : Helpers.BUNDLE) : source
    );
    this.mode = semantics;

    this.sink = semantics == 1 ? new StringBuilder() : new MultiListener(new PersistableBundle(), 0x6);
  }

  /**
   * Produces one JSON fragment: the prefix, then "key": when key is non-null, then the value's
   * JSON. Nested fields are rendered by calling back here with key null, prefix "" and flags 0x6c,
   * which sets bits 4, 8, 0x20 and 0x40. That turns retry off, drops the chunk index, quotes only
   * character data and writes null as null. Branch order matters because a value matching several
   * types takes the first match; an enum that implements Named, for example, is written through
   * getName().
   */
  @NotNull public static String valueToJson(
    final @NotNull JsonWriter builder,
    final @Nullable String key,
          @Nullable Object value,

    final boolean retry,
    final @Nullable Integer payloadChunk,
    final @NotNull String prefix,
    final boolean apply,
    final boolean quotify,
    final int flags
  ) {
    final String contents;

    // Flag bits: 4 drops retry, 8 drops payloadChunk, 0x20 quotes only character data, 0x40 always writes null and empty values.
    final boolean retryNow = (flags & 4) != 0 ? false : retry;
    final Integer payloadChunkNow = (flags & 8) != 0 ? null : payloadChunk;

    // With 0x20 set, applyNow is true only for CharSequence values, and those take their own
    // branch further down. Any other value reaching the final fallback is therefore written bare
    // through toString.
    final boolean applyNow = (flags & 0x20) != 0 ? value instanceof CharSequence : apply;
    final boolean quotifyNow = (flags & 0x40) != 0 || quotify;



    // Null returns "" before prefix and key are added when quotify is off, so the whole entry
    // disappears, separator included. Empty collections, arrays and maps do the same. With quotify
    // on, null becomes the literal null.
    if (value == null) {
      if (quotifyNow) {
        contents = "null";
      } else {
        return "";
      }

    } else if (value instanceof Writer2) {
      final Writer2 writer2 = (Writer2)value;

      // The nested writer receives a copy of this writer, so it writes in the same mode. Its built
      // result is inserted through String.valueOf without adding quotes.
      final FormatBuilder subFormat = builder.copy();

      writer2.writeTo(subFormat, retryNow, payloadChunkNow);

      value = subFormat.build();

      final String subContents = String.valueOf(value);

      contents = subContents;
    } else if (value instanceof FormatBuilder) {
      final FormatBuilder format = (FormatBuilder)value;

      // The FormatBuilder is built first and the result rendered again here with flags 0x60. A
      // built String is therefore quoted and escaped, and a null result becomes null.
      contents = valueToJson(
        builder,
        null,
        format.build(),
        retryNow,
        payloadChunkNow,
        "",
        false,
        false,
        0x60
      );
    } else if (value instanceof Outcome) {
      final Outcome outcome = (Outcome)value;

      // The Outcome is resolved against the inherited source with the effective retry and chunk
      // values. Its result is inserted as its String.valueOf form, unquoted.
      contents = String.valueOf(outcome.resolveWith(builder.source, retryNow, payloadChunkNow));

    } else if (value instanceof Zone) {
      final Zone cc = (Zone)value;

      final String alpha2 = cc.alpha2;
      final String alpha3 = cc.alpha3;
      final int numeric = cc.numeric;

      // Going through the nested call means a null language yields null and a String language is
      // quoted and escaped.
      final @NotNull String languageJson =
        (String)valueToJson(
          builder,
          null,
          cc.language,
          false,
          null,
          "",
          false,
          false,
          0x6c
        );

      // Example: alpha2 DE, alpha3 DEU, numeric 276 and language "de" give
      // {"alpha2":"DE","alpha3":"DEU","numeric":276,"language":"de" before the optional display
      // and the closing brace.
      String prefixed =
        "{\"alpha2\":\"" +alpha2+ "\"" +
          ",\"alpha3\":\"" +alpha3+ "\"" +
          ",\"numeric\":" +numeric+
          ",\"language\":" +languageJson;

      // The display entry is added only when formatCountry returns text. Both paths end with
      // exactly one closing brace.
      final @Nullable String countryDisplay = builder.formatCountry(cc);
      if (countryDisplay != null) {
        prefixed += ",\"display\":" + org.json.JSONObject.quote(countryDisplay);

        final @Nullable String suffixed = prefixed + "}";

        if (suffixed != null) {
          prefixed = suffixed;
        } else {
          prefixed += "}";
        }
      } else {
        prefixed += "}";
      }

      contents = prefixed;

    } else if (value instanceof Currency) {
      final Currency currency = (Currency)value;

      final String code = currency.getCurrencyCode();

      // Example: EUR with numeric code 978 and no options gives {"code":"EUR","numeric":978}. A
      // display name is added only when getOptions supplies a locale.
      String prefixed =
        "{\"code\":\"" +code+ "\"";

      final int numericCode = currency.getNumericCode();

      prefixed += ",\"numeric\":" + numericCode;

      final @Nullable LocalizedKey options = builder.getOptions();

      final String displayCurrency = options != null ? currency.getDisplayName(options.locale) : null;
      if (displayCurrency != null) {

        final String withDisplay =
          prefixed + ",\"display\":" + org.json.JSONObject.quote(displayCurrency) + "}";

        if (withDisplay != null) {
          prefixed = withDisplay;
        } else {
          prefixed += "}";
        }
      } else {
        prefixed += "}";
      }

      contents = prefixed;
    } else if (value instanceof Date) {
      final Date dt = (Date)value;

      // time is the epoch milliseconds written as a bare number. timeUtc comes from
      // CashRegisterReportUtils.formatDate. timeLocal is Date.toString, which uses the default
      // time zone, escaped through JSONObject.quote.
      final long utc = dt.getTime();

      final long time = utc;

      final SimpleDateFormat utcFormat = ServerTimestamp.DATE_FORMAT;

      final String timeUTC = CashRegisterReportUtils.formatDate(utc);

      final String timeLocal = dt.toString();
      final String timeLocalEscaped = org.json.JSONObject.quote(timeLocal);

      String prefixed =
        "{\"time\":" + time +
          ",\"timeUtc\":\"" + timeUTC  + "\"" +
          ",\"timeLocal\":" + timeLocalEscaped;

      // display appears only when formatDate returns text, so a writer without date formatting
      // yields three fields.
      final String displayDate = builder.formatDate(dt);
      if (displayDate != null) {

        final String withDisplay =
          prefixed + ",\"display\":" + org.json.JSONObject.quote(displayDate) + "}";

        if (withDisplay != null) {
          prefixed = withDisplay;
        } else {
          prefixed += "}";
        }
      } else {
        prefixed += "}";
      }

      contents = prefixed;
    } else if (value instanceof TimeZone) {
      final TimeZone timeZone = (TimeZone)value;

      final String id = timeZone.getID();

      String prefixed =
        "{\"id\":\"" +id+ "\"";

      // Written as a bare true or false between the id and the optional display name.
      final boolean observesDaylightTime = timeZone.observesDaylightTime();

      prefixed += ",\"observesDaylightTime\":" + observesDaylightTime;

      final @Nullable LocalizedKey options = builder.getOptions();

      final String displayTimeZone = options != null ? timeZone.getDisplayName(options.locale) : null;
      if (displayTimeZone != null) {

        final String withDisplay =
          prefixed + ",\"display\":" + org.json.JSONObject.quote(displayTimeZone) + "}";

        if (withDisplay != null) {
          prefixed = withDisplay;
        } else {
          prefixed += "}";
        }
      } else {
        prefixed += "}";
      }

      contents = prefixed;

    } else if (value instanceof Money2) {
      final Money2 amount = (Money2)value;

      final Object currency = amount.currency;

      final String currency_ =
        (String)valueToJson(builder, null, currency, false, null, "", false, false, 0x6c);

      // Example: amount 12.5 with a Currency of EUR gives
      // {"value":12.5,"currency":{"code":"EUR","numeric":978}} plus a display field when
      // formatCurrency returns text. The amount is concatenated as its string form.
      String prefixed =
        "{\"value\":" + amount.amount + ",\"currency\":" + currency_;

      final @Nullable String display = builder.formatCurrency(amount);
      if (display != null) {

        final String withDisplay =
          prefixed + ",\"display\":\"" + display + "\"}";

        if (withDisplay != null) {
          prefixed = withDisplay;
        } else {
          prefixed += "}";
        }
      } else {
        prefixed += "}";
      }

      contents = prefixed;

    } else if (value instanceof Account) {
      final Account account = (Account)value;

      final Object currency = account.currency;

      final String currency_ =
        (String)valueToJson(builder, null, currency, false, null, "", false, false, 0x6c);

      // The amount key carries the nested JSON of account.currency. employeeReference, taken from
      // holder, is escaped and added only when holder is non-null.
      String prefixed = "{\"amount\":" + currency_;

      final String employeeReference = account.holder;
      if (employeeReference != null) {

        final String employeeReferenceEscaped = org.json.JSONObject.quote(employeeReference);

        final String withEmployeeReference =
          prefixed + ",\"employeeReference\":" + employeeReferenceEscaped + "}";

        if (withEmployeeReference != null) {
          prefixed = withEmployeeReference;
        } else {
          prefixed += "}";
        }

      } else {
        prefixed += "}";
      }

      contents = prefixed;

    } else if (value instanceof TypedName) {
      final @NotNull TypedName typedName = (TypedName)value;


      final Labeled kind = typedName.type;

      final @Nullable String name = typedName.localName;

      final @Nullable String idsJson = Helpers.idsToString(typedName.namespace);


      // The id part carries its own trailing comma so processor can always follow it. The id part
      // is empty when idsToString returns null.
      String _idJson = idsJson != null ? "\"id\":\"" +idsJson+ "\"," : null;
      if (_idJson == null) {
        _idJson = "";
      }

      final String prefixed =
        "{"
          +_idJson
          + "\"processor\":\"" + kind.getName() + "\""
      ;

      // name is written only when it is non-empty and differs from the processor name. Example:
      // kind name "card" with localName "card" gives just {"id":...,"processor":"card"}.
      if (!Helpers.isNullOrEmpty(name) && !ObjectUtils.areEqual(name, kind.getName())) {

        final String sum =
          prefixed + ",\"name\":\"" + name +"\"}"
        ;

        contents = sum;
      } else {
        contents = prefixed + "}";
      }

    } else if (value instanceof CaseInsensitiveName) {
      final CaseInsensitiveName cin = (CaseInsensitiveName)value;

      final String name = cin.display;

      final String aid = cin.key;

      final String scheme = cin.detail;

      // scheme is added only when non-empty, so a null or "" detail yields the two-field form.
      if (Helpers.isNullOrEmpty(scheme)) {
        contents = "{\"aid\":\"" + aid + "\",\"name\":\"" + name + "\"}";
      } else {
        contents =
          "{\"aid\":\"" +aid+ "\"" +
            ",\"name\":\"" + name + "\"" +
            ",\"scheme\":\"" + scheme + "\"}"
        ;
      }

    } else if (value instanceof CharSymbol) {
      final CharSymbol symbol = (CharSymbol)value;

      // A CharSymbol is written as its toString wrapped in quotes.
      contents = "\"" + symbol + "\"";
    } else if (value instanceof PriorityKey) {
      final PriorityKey ui = (PriorityKey)value;

      // The fields are concatenated as bare values under renamed keys: tag to chunk, lower to
      // start, effectiveUpper to end, closed to last, unbounded to capped.
      contents =
        "{\"chunk\":" +ui.tag+
          ",\"start\":" +ui.lower+
          ",\"end\":" +ui.effectiveUpper+
          ",\"last\":" +ui.closed+
          ",\"capped\":" +ui.unbounded+ "}"
      ;

    } else if (value instanceof ThreadKey) {
      final ThreadKey threadInfo = (ThreadKey)value;

      // id is bare. name goes through the nested call, so a null thread name is written as null
      // and others are quoted.
      final String threadInfoPayload =
        "{\"id\":" + threadInfo.threadId +
          ",\"name\":" + valueToJson(builder, null, threadInfo.threadName, false,
            null, "", false, false, 0x6c)
      ;

      // unexpected and main appear only when true, never as false. Example: debug false on the
      // main thread gives {"id":1,"name":"main","main":true}.
      final String checkpointDescription =
        threadInfo.debug ?
          threadInfoPayload + ",\"unexpected\":true"
          :
          threadInfoPayload
      ;

      final String mainThread =
        threadInfo.isMainThread ?
          checkpointDescription + ",\"main\":true"
          :
          checkpointDescription
      ;

      contents = mainThread + "}";
    } else if (value instanceof CodeName) {
      final CodeName codeName = (CodeName)value;

      final @Nullable String name = codeName.name;

      // The code is concatenated bare after "id":, and name follows only when non-empty.
      final String prefix_ =
        "{\"id\":" +codeName.code
      ;

      if (!Helpers.isNullOrEmpty(name)) {

        final String prefix_2 =
          prefix_ + ",\"name\":\"" +name+ "\"}"
        ;

        contents = prefix_2;
      } else {
        final String prefix_2 =
          prefix_ + "}"
        ;

        contents = prefix_2;
      }

    } else if (value instanceof ServerTimestamp) {
      final ServerTimestamp ts = (ServerTimestamp)value;

      final long time = ts.localTime;

      final long serverTime = ts.time;

      // server and device are each rendered as full Date objects, with time, timeUtc, timeLocal
      // and an optional display, not as plain numbers.
      final String server =
        (String)valueToJson(builder, null, new Date(serverTime), false, null, "", false, false, 0x6c);

      final String device =
        (String)valueToJson(builder, null, new Date(time), false, null, "", false, false, 0x6c);

      // Example for the estimate below: server time 1,000,000, local time 400,000 and now 500,000
      // give 1,100,000. If now is before the local time, the elapsed part is clamped to 0 and the
      // estimate equals the server time. A server time of 0 falls back to now.
      final long currentTime = System.currentTimeMillis();

      // Server time moved on by the device time elapsed since it was taken.
      final long estimated = serverTime == 0L ? currentTime : serverTime + Math.max(currentTime - time, 0L);

      final String estimated_ =
        (String)valueToJson(builder, null, new Date(estimated), false, null, "", false, false, 0x6c);

      // The time zone is the device default at the moment of writing, not one stored in the
      // timestamp.
      final TimeZone timeZone = TimeZone.getDefault();

      final String timeZone_ =
        (String)valueToJson(builder, null, timeZone, false, null, "", false, false, 0x6c);

      // The skew comes from getSkew in milliseconds and is written as a bare number.
      final long skew = ts.getSkew(TimeUnit.MILLISECONDS);

      final StringBuilder prefix_ =
        new StringBuilder()
          .append("{");

      prefix_
        .append("\"server\":").append(server).append(",")
        .append("\"device\":").append(device).append(",")

        .append("\"estimated\":").append(estimated_).append(",")
        .append("\"timeZone\":").append(timeZone_).append(",")

        .append("\"skew\":").append(skew)
      ;

      final String prefix_2 =
        prefix_
          .append("}").toString()
      ;

      contents = prefix_2;
    } else if (value instanceof AppIdentifier) {
      final AppIdentifier ea = (AppIdentifier)value;

      final String environment = ea.variant;

      final String packageName = ea.fullName;

      final Environment2 target = ea.environment;

      final @NotNull IntegrationType type = ea.getIntegrationType();

      // target and app are written through their toString. name and variant are added together,
      // and only when variant is non-empty.
      final String prefix_ =
        "{" +
          "\"packageName\":\"" + packageName + "\"" +
          ",\"target\":\"" + target + "\"" +
          ",\"app\":\"" + type + "\"";

      if (Helpers.isNullOrEmpty(environment)) {
        final String prefix_2 =
          prefix_ + "}"
        ;

        contents = prefix_2;
      } else {
        final StringBuilder prefix_2 =
          new StringBuilder()
            .append(prefix_);

        prefix_2
          .append(",\"name\":\"").append(ea.name).append("\"")
          .append(",\"variant\":\"").append(environment).append("\"")
        ;

        final String prefix_3 =
          prefix_2
            .append("}").toString()
        ;

        contents = prefix_3;
      }

    } else if (value instanceof Locale) {
      final Locale locale = (Locale)value;

      // Locale returns "" for a missing part, so a locale built from just "en" gives
      // {"country":"","language":"en"}.
      final String country = locale.getCountry();
      final String language = locale.getLanguage();

      final String contents_ =
        "{\"country\":\"" +country+ "\"" +
          ",\"language\":\"" +language+ "\"}";

      contents = contents_;
    } else if (value instanceof FieldValue) {
      final FieldValue feature = (FieldValue)value;

      final String name = feature.getName();
      final String value_ = feature.getValue();

      // Four cases by which parts are present. When both are null the literal null is written even
      // with quotify off, unlike the value == null branch.
      if (name != null) {
        if (value_ != null) {
          final String contents_ =
            "{\"name\":\"" +name+ "\"" +
              ",\"value\":\"" +value_+ "\"}";

          contents = contents_;
        } else {
          final String contents_ =
            "{\"name\":\"" +name+ "\"}";

          contents = contents_;
        }
      } else {
        if (value_ != null) {
          final String contents_ =
            "{\"value\":\"" +value_+ "\"}";

          contents = contents_;
        } else {
          contents = "null";
        }
      }

    } else if (value instanceof OrderKey) {
      final OrderKey key_ = (OrderKey)value;

      final String token = key_.orderId;

      // Fields are renamed: orderId becomes token, amount becomes the nested scheme, reference
      // becomes partialPan (escaped, or null), and status becomes the nested aid.
      final Object scheme = key_.amount;

      final String scheme_ =
        (String)valueToJson(builder, null, scheme, false, null, "", false, false, 0x6c);

      final String partialPan = key_.reference;

      final @Nullable String partialPanEscaped;

      if (partialPan != null) {
        partialPanEscaped = org.json.JSONObject.quote(partialPan);
      } else {
        partialPanEscaped = "null";
      }

      final Object aid = key_.status;

      final String aid_ =
        (String)valueToJson(builder, null, aid, false, null, "", false, false, 0x6c);

      contents =
        "{\"token\":\"" +token+ "\"" +
          ",\"scheme\":" + scheme_ +
          ",\"partialPan\":" + partialPanEscaped +
          ",\"aid\":" +aid_+ "}"
      ;

    } else if (value instanceof Entity) {
      // Entity values are read through Keyed. id is always written and name only when non-empty.
      final Keyed value_ = (Keyed)value;

      final String id = value_.getId();


      final @Nullable String name = value_.getName();

      final String prefix_ = "{\"id\":\"" + id + "\"";

      if (!Helpers.isNullOrEmpty(name)) {
        final String prefix_2 =
          prefix_ + ",\"name\":\"" + name + "\"}";

        contents = prefix_2;
      } else {
        final String prefix_2 =
          prefix_ + "}";

        contents = prefix_2;
      }

    } else if (value instanceof ProductKey) {
      final ProductKey productKey = (ProductKey)value;

      // name becomes token, and store is rendered nested under provider.
      final String token = productKey.name;

      final Object pspProvider = productKey.store;

      final String pspProvider_ =
        (String)valueToJson(builder, null, pspProvider, false, null, "", false, false, 0x6c);

      contents =
        "{\"token\":\"" +token+ "\"" +
          ",\"provider\":" + pspProvider_ +
          "}";
    } else if (value instanceof ProviderKey) {
      final ProviderKey key_ = (ProviderKey)value;

      // name becomes token, and provider is rendered nested under scheme.
      final String token = key_.name;

      final Object scheme = key_.provider;

      final String scheme_ =
        (String)valueToJson(builder, null, scheme, false, null, "", false, false, 0x6c);

      contents =
        "{\"token\":\"" +token+ "\"" +
          ",\"scheme\":" + scheme_ +
          "}";

    } else if (value instanceof LocalizedName) {
      final LocalizedName localizedError = (LocalizedName)value;
      // group is written quoted as code. name goes nested under message, and locale goes nested
      // under locale, where a Locale becomes a country and language object.
      final String code = localizedError.group;

      final String message_ =
        (String)valueToJson(builder, null, localizedError.name, false, null, "", false, false, 0x6c);

      final Object messageLocale = localizedError.locale;

      final String messageLocale_ =
        (String)valueToJson(builder, null, messageLocale, false, null, "", false, false, 0x6c);


      final StringBuilder prefix_ =
        new StringBuilder()
          .append("{")
          .append("\"code\":\"").append(code).append("\"")
          .append(",\"message\":").append(message_)
          .append(",\"locale\":").append(messageLocale_)
      ;

      prefix_.append("}");

      contents = prefix_.toString();

    } else if (value instanceof Pair) {
      final Pair pair = (Pair)value;

      final Object first = pair.first;
      final Object second = pair.second;

      final @Nullable String firstString;

      // Each side is rendered only when non-null. Example: first "a" with second null gives
      // {"name":"a"}, and both null give the literal null.
      if (first != null) {

        final String firstString_ =
          (String)valueToJson(builder, null, first, false, null, "", false, false, 0x6c);

        firstString = "\"name\":" + firstString_;
      } else {
        firstString = null;
      }

      final @Nullable String secondString;

      if (second != null) {

        final String secondString_ =
          (String)valueToJson(builder, null, second, false, null, "", false, false, 0x6c);

        secondString = "\"value\":" + secondString_;
      } else {
        secondString = null;
      }

      if (first == null) {
        if (second == null) {
          contents = "null";
        } else {
          final String prefixed =
            "{" +secondString+ "}";

          contents = prefixed;
        }
      } else {
        if (second == null) {
          final String prefixed =
            "{" +firstString+ "}";

          contents = prefixed;
        } else {
          final String prefixed =
            "{" +firstString+ "," +secondString+ "}";

          contents = prefixed;
        }
      }

    } else if (value instanceof ComponentName) {
      final ComponentName componentName = (ComponentName)value;

      // Both names come from Android's ComponentName and are written as quoted strings.
      final String packageName = componentName.getPackageName();

      final String className = componentName.getClassName();

      contents =
        "{\"packageName\":\"" +packageName+ "\"" +
          ",\"className\":\"" +className+ "\"}";

    } else if (value instanceof Named) {
      final Named namedValue = (Named)value;

      final String name = namedValue.getName();

      // Named values are written as their quoted getName result.
      contents = "\"" +name+ "\"";
    } else if (value instanceof Enum) {
      final Enum value_ = (Enum)value;

      final String name = value_.name();

      // Enums use name(), so an overridden toString does not change the output.
      contents = "\"" +name+ "\"";
    } else if (value instanceof Class) {
      final Class clazz = (Class)value;

      final String name = clazz.getName();

      contents = "\"" +name+ "\"";
    } else if (value instanceof Collection) {
      final Collection col = (Collection)value;

      // formatList returns null only for an empty collection with quotify off. The entry is then
      // dropped by returning "".
      final StringBuilder sb = builder.formatList(col, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof Object[]) {
      final Object[] objectArray = (Object[])value;

      // Object arrays are wrapped as a list and follow the collection path, including the
      // empty-array rule.
      final List<Object> list = ArrayUtil.asList(objectArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof int[]) {
      final int[] intArray = (int[])value;

      // Primitive arrays are wrapped by PrimitiveArrayList so their boxed elements go through the
      // same list path.
      final List<Integer> list = new PrimitiveArrayList(2, intArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof long[]) {
      final long[] longArray = (long[])value;

      final List<Long> list = new PrimitiveArrayList(3, longArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof byte[]) {
      final byte[] byteArray = (byte[])value;

      final List<Byte> list = new PrimitiveArrayList(0, byteArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof short[]) {
      final short[] shortArray = (short[])value;

      final List<Short> list = new PrimitiveArrayList(1, shortArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof double[]) {
      final double[] doubleArray = (double[])value;

      final List<Double> list = new PrimitiveArrayList(4, doubleArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof char[]) {
      final char[] charArray = (char[])value;

      final List<Character> list = ArrayUtil.asCharList(charArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof boolean[]) {
      final boolean[] booleanArray = (boolean[])value;

      final List<Boolean> list = new PrimitiveArrayList(5, booleanArray);

      final StringBuilder sb = builder.formatList(list, quotifyNow, retryNow);

      if (sb != null) {
        contents = sb.toString();
      } else {
        return "";
      }
    } else if (value instanceof Map) {
      final Map map = (Map)value;

      final StringBuilder sb = new StringBuilder();
      int itemIndex = 0;
      // Keys pass through String.valueOf, so a null key becomes "null" and the number 1 becomes
      // "1". Each entry is rendered with 0x60, which forces quotify, so no entry comes back empty.
      // The first entry gets the "{" prefix, later ones ",", and each gets its zero-based position
      // as payloadChunk.
      for (final Object e0 : map.entrySet()) {
        // Stops the counter from silently wrapping past Integer.MAX_VALUE into negative positions.
        if (itemIndex < 0) {
          CollectionUtils.throwIndexOverflow();
          throw null;
        }
        itemIndex += 1;

        final Map.Entry e1 = (Map.Entry)e0;

        final Object key2 = e1.getKey();
        final Object value2 = e1.getValue();

        final Object key3 = String.valueOf(key2);
        final Object value3 = value2;

        final String valueJson =
          (String)valueToJson(
            builder,
            (String)key3,
            value3,
            retryNow,
            itemIndex - 1,
            itemIndex == 1 ? "{" : ",",
            false,
            false,
            0x60
          );

        sb.append(valueJson);
      }

      // sb stays empty only for an empty map. Example: {a=1, b=null} gives {"a":1,"b":null}. An
      // empty map gives "{}" with quotify, otherwise the entry is dropped.
      if (sb.length() != 0) {
        sb.append('}');
      } else {
        if (quotifyNow) {
          sb.append("{}");
        } else {
          return "";
        }
      }

      contents = sb.toString();
    } else if (value instanceof PersistableBundle) {
      final PersistableBundle bundle = (PersistableBundle)value;

      final StringBuilder sb = new StringBuilder();
      int itemIndex = 0;
      // Same rendering as for a Map, but keys come from keySet and values from get, so entry order
      // follows the bundle's key set.
      for (final Object e0 : bundle.keySet()) {
        if (itemIndex < 0) {
          CollectionUtils.throwIndexOverflow();
          throw null;
        }
        itemIndex += 1;

        final String key2 = (String)e0;

        final Object value2 = bundle.get(key2);

        final String key3 = key2;
        final Object value3 = value2;

        final String valueJson =
          (String)valueToJson(
            builder,
            (String)key3,
            value3,
            retryNow,
            itemIndex - 1,
            itemIndex == 1 ? "{" : ",",
            false,
            false,
            0x60
          );

        sb.append(valueJson);
      }

      if (sb.length() != 0) {
        sb.append('}');
      } else {
        if (quotifyNow) {
          sb.append("{}");
        } else {
          return "";
        }
      }

      contents = sb.toString();

    } else if (value instanceof CharSequence) {
      final CharSequence cs = (CharSequence)value;
      // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
      // characters.
      final String csEscaped = org.json.JSONObject.quote(cs.toString());

      contents = csEscaped;
    } else if (applyNow) {
      contents = "\"" +value+ "\"";

    } else {
      contents = value.toString();
    }

    // Assembly example: prefix ",", key "a" and contents 1 give ,"a":1.
    final StringBuilder sb = new StringBuilder().append(prefix);

    if (key != null) {
      sb.append("\"").append(key).append("\":");
    }

    sb.append(contents);

    final String sum = sb.toString();

    return sum;
  }

  /**
   * Bundle-side entry point. Flag bit 4 clears nullable, bit 8 clears retry, and payloadChunk is
   * always null. Callers here pass 0x10, which keeps both, or 0x1c, which clears both, so nested
   * fields written with 0x1c skip null values instead of storing "null".
   */
  public static void putValue(
    final @NotNull JsonWriter builder,
    final @NotNull MultiListener target,
    final @Nullable String key,
          @Nullable Object value,

    final boolean nullable,
    final boolean retry,
    final int flags
  ) {
    builder.putBundleEntry(
      target, key, value,
      (flags & 4) != 0 ? false : nullable,
      (flags & 8) != 0 ? false : retry,
      null
    );
  }

  /**
   * Mode 0 copies into a new bundle writer and any other mode into a JSON writer. Flags 2 keeps
   * the source, and the new sink keeps nested output apart from this writer's.
   */
  @Override public final FormatBuilder copy() {
    switch (mode) {
      case 0:
        return new JsonWriter(source, 2, 0);
      default:
        return new JsonWriter(source, 2, 1);
    }
  }

  /**
   * The arguments are positional. In bundle mode, applyNow reaches putBundleEntry as nullable and
   * quotifyNow as retry. In JSON mode, the inherited state being 0 selects "{" and otherwise ",";
   * the CharSequence test fills the apply slot, applyNow the quotify slot and quotifyNow the retry
   * slot.
   */
  @Override public final void apply(final @Nullable String key, final @Nullable Object value, final boolean applyNow, final boolean quotifyNow) {
    switch (mode) {
      case 0:
        putBundleValue(key, value, applyNow, quotifyNow, false);
        break;

      default:
        appendValue(key, value, state == 0 ? "{" : ",", value instanceof CharSequence, applyNow, quotifyNow, false);
        break;
    }
  }

  /**
   * The bundle form returns the wrapped bundle as it stands. The JSON form appends '}' to the
   * shared sink and returns the whole text, so each call adds another brace and it belongs after
   * the last apply.
   */
  @NotNull @Override public final Object create() {
    switch (mode) {
      case 0: {
        final Object droplet = (PersistableBundle) (BaseBundle) ((MultiListener)sink).target;
        return droplet;
      }

      default: {
        final String contents = ((StringBuilder)sink).append('}').toString();
        return contents;
      }
    }
  }

  /**
   * Wraps elements in brackets, rendering each with flags 0x60 and its zero-based index as
   * payloadChunk. The elements 1, "x" and null give [1,"x",null]. An empty input gives "[]" with
   * quotify, otherwise null.
   */
  @Nullable public StringBuilder formatList(final @NotNull Iterable aggregate, final boolean quotifyNow, final boolean retryNow) {
    final StringBuilder sb = new StringBuilder("[");
    int itemIndex = 0;
    for (final Object anObject : aggregate) {
      if (itemIndex < 0) {
        CollectionUtils.throwIndexOverflow();
        throw null;
      }
      itemIndex += 1;

      final Object value2 = anObject;

      final int chunk = itemIndex - 1;

      final String valueJson =
        (String) valueToJson(
          this,
          null,
          value2,
          retryNow,
          chunk,
          itemIndex == 1 ? "" : ",",
          false,
          false,
          0x60
        );

      sb.append(valueJson);
    }

    // A length above 1 means at least one element was appended. With 0x60, every element
    // contributes text, so this reduces to the input not being empty.
    if (sb.length() > 1 || quotifyNow) {
      sb.append(']');
    } else {
      return null;
    }

    return sb;
  }

  // A concurrent modification while writing gets one more attempt before it is rethrown.
  public void appendValue(final @Nullable String key, final @Nullable Object value, final @NotNull String infix, final boolean applyInfix, final boolean quotify, final boolean retry, final boolean force) {
    try {
      final StringBuilder w = (StringBuilder)sink;

      // The whole fragment is built before the append, so an exception leaves the sink untouched
      // and the second attempt cannot duplicate text. Flag 8 drops the chunk index.
      final String contents = valueToJson(this, key, value, retry, null, infix, applyInfix, quotify, 0x8);

      w.append(contents);
    } catch (final ConcurrentModificationException e) {
      // The first call passes force false and the retry passes true, so there are at most two
      // attempts before the exception propagates.
      if (!force) {
        appendValue(key, value, infix, applyInfix, quotify, retry, true);
      } else {
        throw e;
      }
    }
  }

  public void putBundleValue(final @Nullable String key, final @Nullable Object value, final boolean putOrAdd, final boolean nullable, final boolean force) {
    try {
      final MultiListener w = (MultiListener)sink;

      // Flag 0x10 clears neither bit, so putOrAdd arrives as putBundleEntry's nullable and
      // nullable as its retry.
      putValue(this, w, key, value, putOrAdd, nullable, 0x10);
    } catch (final ConcurrentModificationException e) {
      // Same single retry as appendValue, with force marking the second attempt.
      if (!force) {
        putBundleValue(key, value, putOrAdd, nullable, true);
      } else {
        throw e;
      }
    }
  }

  /**
   * Writes the items into a new nested bundle keyed by their index as a string, then stores that
   * bundle under key on the outer builder. An empty list is kept only when keep is set, and
   * otherwise null is handed on.
   */
  public void putList(final @NotNull MultiListener builder, final @Nullable String key, final @NotNull Iterable list2, final boolean keep, final boolean force) {
    final MultiListener collector = new MultiListener(null, 0x7);
    int i = 0;
    for (final Object item : list2) {
      if (i < 0) {
        CollectionUtils.throwIndexOverflow();
        throw null;
      }

      // nullable false means a null item writes nothing, but the index still advances. The items
      // a, null, b therefore produce keys "0" and "2". force carries the caller's retry.
      putValue(this, collector, String.valueOf(i), item, false, force, 0x10);

      i += 1;
    }
    final PersistableBundle bundle = (PersistableBundle)(BaseBundle) collector.target;
    final PersistableBundle result = keep || !bundle.isEmpty() ? bundle : null;
    builder.putBundleValue(result, key);
  }

  /**
   * Flattens a composite value into several entries on the same target, named key plus a dotted
   * suffix. Because the names are built by string concatenation, a null key yields names such as
   * null.alpha2. Collections, arrays and maps instead store one nested bundle under key.
   */
  public void putBundleEntry(
    final @NotNull MultiListener builder,

    final @Nullable String key,
          @Nullable Object value,

    final boolean nullable,

    final boolean retry,
    final @Nullable Integer payloadChunk
  ) {

    if (value == null) {
      if (nullable) {
        // With nullable, a null value is stored as the string "null", not left absent. Without it,
        // nothing is stored.
        builder.putBundleValue("null", key);
      }
    } else if (value instanceof Writer2) {
      final Writer2 writer2 = (Writer2)value;

      final FormatBuilder subFormat = copy();

      writer2.writeTo(subFormat, retry, payloadChunk);

      value = subFormat.build();

      // The value built by the copy is stored unchanged. Its type follows the mode copy() chose.
      builder.putBundleValue(value, key);
    } else if (value instanceof FormatBuilder) {
      final FormatBuilder format = (FormatBuilder)value;

      putBundleEntry(
        builder,
        key,
        format.build(),
        nullable,
        retry,
        payloadChunk
      );
    } else if (value instanceof Outcome) {
      final Outcome outcome = (Outcome)value;

      builder.putBundleValue(outcome.resolveWith(source, retry, payloadChunk), key);
    } else if (value instanceof Zone) {
      final Zone cc = (Zone)value;

      final String alpha2 = cc.alpha2;
      builder.putBundleValue(alpha2, key + ".alpha2");

      final String alpha3 = cc.alpha3;
      builder.putBundleValue(alpha3, key + ".alpha3");

      final int numeric = cc.numeric;
      builder.putBundleValue(numeric, key + ".numeric");

      // language goes through putValue with 0x1c, so a null language is skipped and a composite
      // one is flattened further under key.language.
      putValue(this, builder, key + ".language", cc.language, false, false, 0x1c);

      final String display = formatCountry(cc);
      if (display != null) {
        builder.putBundleValue(display, key + ".display");
      }

    } else if (value instanceof Currency) {
      final Currency currency = (Currency)value;

      final String code = currency.getCurrencyCode();
      builder.putBundleValue(code, key + ".code");

      final int numeric = currency.getNumericCode();
      builder.putBundleValue(numeric, key + ".numeric");

      final LocalizedKey options = getOptions();

      // display is stored only when getOptions supplies a locale and the name lookup returns text.
      final Object display = options != null ? currency.getDisplayName(options.locale) : null;
      if (display != null) {
        builder.putBundleValue(display, key + ".display");
      }

    } else if (value instanceof Date) {
      final Date date = (Date)value;

      final long utc = date.getTime();

      // The Date is split into time as a long, timeUtc from CashRegisterReportUtils.formatDate,
      // timeLocal from Date.toString, and an optional display.
      builder.putBundleValue(utc, key + ".time");

      final SimpleDateFormat utcFormat = ServerTimestamp.DATE_FORMAT;

      builder.putBundleValue(CashRegisterReportUtils.formatDate(utc), key + ".timeUtc");

      final String timeLocal = date.toString();
      builder.putBundleValue(timeLocal, key + ".timeLocal");

      final String display = formatDate(date);
      if (display != null) {
        builder.putBundleValue(display, key + ".display");
      }

    } else if (value instanceof TimeZone) {
      final TimeZone timeZone = (TimeZone)value;

      final String id = timeZone.getID();
      builder.putBundleValue(id, key + ".id");

      // observesDaylightTime is stored only when SDK_INT is above 24; on API 24 and below the key
      // is absent.
      if (Build.VERSION.SDK_INT > 24) {
        final boolean observesDaylightTime = timeZone.observesDaylightTime();
        builder.putBundleValue(observesDaylightTime, key + ".observesDaylightTime");
      }

      final LocalizedKey options = getOptions();

      final Object display = options != null ? timeZone.getDisplayName(options.locale) : null;
      if (display != null) {
        builder.putBundleValue(display, key + ".display");
      }

    } else if (value instanceof Money2) {
      final Money2 amount = (Money2)value;

      builder.putBundleValue(amount.amount, key + ".value");

      final Object currency = amount.currency;
      // The currency is flattened under key.currency, so a Currency adds key.currency.code and
      // key.currency.numeric.
      putValue(this, builder, key + ".currency", currency, false, false, 0x1c);

      final String display = formatCurrency(amount);
      if (display != null) {
        builder.putBundleValue(display, key + ".display");
      }

    } else if (value instanceof Account) {
      final Account account = (Account)value;

      final Object amount_ = account.currency;
      putValue(this, builder, key + ".amount", amount_, false, false, 0x1c);

      final String employeeReference = account.holder;
      // holder is passed on even when null, where the JSON branch leaves employeeReference out.
      builder.putBundleValue(employeeReference, key + ".employeeReference");

    } else if (value instanceof TypedName) {
      final @NotNull TypedName typedName = (TypedName)value;

      // id and name are passed on even when null, and name is not compared with the processor.
      // processor receives the Labeled object itself, where JSON writes its getName().
      builder.putBundleValue(Helpers.idsToString(typedName.namespace), key + ".id");


      final @Nullable String name = typedName.localName;
      builder.putBundleValue(name, key + ".name");

      final @NotNull Labeled kind = typedName.type;
      builder.putBundleValue(kind, key + ".processor");

    } else if (value instanceof Entity) {
      final Keyed productKey = (Keyed)value;

      final String id = productKey.getId();
      builder.putBundleValue(id, key + ".id");

      // id and name are both passed on whatever their values; there is no emptiness check here.
      final String name = productKey.getName();
      builder.putBundleValue(name, key + ".name");

    } else if (value instanceof CaseInsensitiveName) {
      final CaseInsensitiveName cin = (CaseInsensitiveName)value;

      final String aid = cin.key;

      builder.putBundleValue(aid, key + ".aid");

      final String name = cin.display;

      builder.putBundleValue(name, key + ".name");

      final String scheme = cin.detail;

      // scheme is passed on even when empty, where JSON leaves it out.
      builder.putBundleValue(scheme, key + ".scheme");

    } else if (value instanceof PriorityKey) {
      final PriorityKey ui = (PriorityKey)value;

      // The same five renamed keys as the JSON form, each stored as its own entry.
      builder.putBundleValue(ui.tag, key + ".chunk");

      builder.putBundleValue(ui.lower, key + ".start");

      builder.putBundleValue(ui.effectiveUpper, key + ".end");

      builder.putBundleValue(ui.closed, key + ".last");

      builder.putBundleValue(ui.unbounded, key + ".capped");

    } else if (value instanceof ThreadKey) {
      final ThreadKey threadInfo = (ThreadKey)value;

      builder.putBundleValue(threadInfo.threadId, key + ".id");

      builder.putBundleValue(threadInfo.threadName, key + ".name");

      // As in JSON, these flags are stored only when true, so their absence means false.
      if (threadInfo.debug) {
        builder.putBundleValue(Boolean.TRUE, key + ".unexpected");
      }
      if (threadInfo.isMainThread) {
        builder.putBundleValue(Boolean.TRUE, key + ".main");
      }

    } else if (value instanceof Locale) {
      final Locale locale = (Locale)value;

      final String country = locale.getCountry();

      builder.putBundleValue(country, key + ".country");

      final String language = locale.getLanguage();

      builder.putBundleValue(language, key + ".language");

    } else if (value instanceof FieldValue) {
      final FieldValue feature = (FieldValue)value;

      final String name = feature.getName();
      builder.putBundleValue(name, key + ".name");

      final String value_ = feature.getValue();
      builder.putBundleValue(value_, key + ".value");


    } else if (value instanceof OrderKey) {
      final OrderKey orderKey = (OrderKey)value;

      final String token = orderKey.orderId;
      builder.putBundleValue(token, key + ".token");

      final String partialPan = orderKey.reference;
      builder.putBundleValue(partialPan, key + ".partialPan");

      final Object scheme = orderKey.amount;
      // scheme and aid are flattened under their own dotted keys; null parts are skipped because
      // of flag 0x1c.
      putValue(this, builder, key + ".scheme", scheme, false, false, 0x1c);

      final Object aid = orderKey.status;
      putValue(this, builder, key + ".aid", aid, false, false, 0x1c);

    } else if (value instanceof ProviderKey) {
      final ProviderKey productKey = (ProviderKey)value;

      final String token = productKey.name;
      builder.putBundleValue(token, key + ".token");

      final Object scheme = productKey.provider;
      putValue(this, builder, key + ".scheme", scheme, false, false, 0x1c);

    } else if (value instanceof ProductKey) {
      final ProductKey productKey = (ProductKey)value;

      final String token = productKey.name;
      builder.putBundleValue(token, key + ".token");

      final Object scheme = productKey.store;
      // The store is flattened under key.paymentServiceProvider, while the JSON form names it
      // provider.
      putValue(this, builder, key + ".paymentServiceProvider", scheme, false, false, 0x1c);

    } else if (value instanceof CodeName) {
      final CodeName codeName = (CodeName)value;

      builder.putBundleValue(codeName.code, key + ".id");

      final String name = codeName.name;
      builder.putBundleValue(name, key + ".name");

    } else if (value instanceof ServerTimestamp) {
      final ServerTimestamp ts = (ServerTimestamp)value;

      final long time = ts.localTime;

      final long serverTime = ts.time;

      final String serverKey = key + ".server";

      // Each Date is flattened again. With key "ts" this stores ts.server.time, ts.server.timeUtc,
      // ts.server.timeLocal, and likewise for device and estimated.
      putValue(this, builder, serverKey, new Date(serverTime), false, false, 0x1c);

      final String deviceKey = key + ".device";

      putValue(this, builder, deviceKey, new Date(time), false, false, 0x1c);

      final String estimatedKey = key + ".estimated";

      final long currentTime = System.currentTimeMillis();

      // Same estimate as the JSON branch. Each call reads the clock anew, so two writes of one
      // timestamp can differ.
      final long estimated = serverTime == 0L ? currentTime : serverTime + Math.max(currentTime - time, 0L);

      putValue(this, builder, estimatedKey, new Date(estimated), false, false, 0x1c);

      final String timeZoneKey = key + ".timeZone";

      final TimeZone timeZone = TimeZone.getDefault();

      putValue(this, builder, timeZoneKey, timeZone, false, false, 0x1c);

      final String skewKey = key + ".skew";

      final long skew = ts.getSkew(TimeUnit.MILLISECONDS);

      // The skew is stored as a long in milliseconds.
      builder.putBundleValue(skew, skewKey);

    } else if (value instanceof AppIdentifier) {
      final AppIdentifier ea = (AppIdentifier)value;

      // All five parts are passed on regardless of variant, where JSON adds name and variant only
      // for a non-empty variant.
      final String packageName = ea.fullName;

      final String packageName_ = key + ".packageName";

      builder.putBundleValue(packageName, packageName_);

      final String name = ea.name;

      final String name_ = key + ".name";

      builder.putBundleValue(name, name_);

      final String environment = ea.variant;

      final String environment_ = key + ".variant";

      builder.putBundleValue(environment, environment_);

      final Environment2 target = ea.environment;

      final String target_ = key + ".target";

      builder.putBundleValue(target, target_);

      final IntegrationType type = ea.getIntegrationType();

      final String type_ = key + ".app";

      builder.putBundleValue(type, type_);

    } else if (value instanceof LocalizedName) {
      final LocalizedName localizedError = (LocalizedName)value;
      final String code = localizedError.group;

      final String code_ = key + ".code";

      builder.putBundleValue(code, code_);

      final String message_ = key + ".message";

      // message is stored directly, while locale is flattened further under key.locale.
      builder.putBundleValue(localizedError.name, message_);

      final Object messageLocale = localizedError.locale;

      final String messageLocale_ = key + ".locale";

      putValue(this, builder, messageLocale_, messageLocale, false, false, 0x1c);

    } else if (value instanceof Pair) {
      final Pair pair = (Pair)value;

      final Object first = pair.first;
      final String first_ = key + ".name";
      // Each side is flattened under .name or .value, and a null side is skipped because of flag
      // 0x1c.
      putValue(this, builder, first_, first, false, false, 0x1c);

      final Object second = pair.second;
      final String second_ = key + ".value";
      putValue(this, builder, second_, second, false, false, 0x1c);

    } else if (value instanceof ComponentName) {
      final ComponentName componentName = (ComponentName)value;

      final String packageName = componentName.getPackageName();

      final String packageName_ = key + ".packageName";

      builder.putBundleValue(packageName, packageName_);

      final String className = componentName.getClassName();

      final String className_ = key + ".className";

      builder.putBundleValue(className, className_);

    } else if (value instanceof Named) {
      final Named namedValue = (Named)value;

      final String name = namedValue.getName();

      // Named, Enum and Class values store only their name string, directly under key.
      builder.putBundleValue(name, key);

    } else if (value instanceof Enum) {
      final Enum value_ = (Enum)value;

      final String name = value_.name();

      builder.putBundleValue(name, key);

    } else if (value instanceof Class) {
      final Class clazz = (Class)value;

      final String name = clazz.getName();

      builder.putBundleValue(name, key);

    } else if (value instanceof Collection) {
      final Collection col = (Collection)value;
      // Collections and every array kind go through putList, with nullable serving as keep, so an
      // empty one is stored only when nullable.
      putList(builder, key, col, nullable, retry);

    } else if (value instanceof Object[]) {
      final Object[] objectArray = (Object[])value;

      final List<Object> list = ArrayUtil.asList(objectArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof int[]) {
      final int[] intArray = (int[])value;

      final List<Integer> list = new PrimitiveArrayList(2, intArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof long[]) {
      final long[] longArray = (long[])value;

      final List<Long> list = new PrimitiveArrayList(3, longArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof byte[]) {
      final byte[] byteArray = (byte[])value;

      final List<Byte> list = new PrimitiveArrayList(0, byteArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof short[]) {
      final short[] shortArray = (short[])value;

      final List<Short> list = new PrimitiveArrayList(1, shortArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof double[]) {
      final double[] doubleArray = (double[])value;

      final List<Double> list = new PrimitiveArrayList(4, doubleArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof char[]) {
      final char[] charArray = (char[])value;

      final List<Character> list = ArrayUtil.asCharList(charArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof boolean[]) {
      final boolean[] booleanArray = (boolean[])value;

      final List<Boolean> list = new PrimitiveArrayList(5, booleanArray);

      putList(builder, key, list, nullable, retry);

    } else if (value instanceof Map) {
      final Map map = (Map)value;

      // Each entry is written straight into a nested bundle through putBundleEntry with nullable
      // false, so null values are skipped and each entry's index becomes payloadChunk. Composite
      // values are flattened inside that bundle. Example: under key m, {"a"=Locale("en")} stores a
      // nested bundle with a.country "" and a.language "en".
      final MultiListener collector = new MultiListener(null, 0x7);
      int i = 0;
      for (final Object item : map.entrySet()) {
        if (i < 0) {
          CollectionUtils.throwIndexOverflow();
          throw null;
        }

        final Map.Entry pair = (Map.Entry)item;

        final Object itemKey = pair.getKey();
        final Object itemValue = pair.getValue();

        final Object itemKey_ = String.valueOf(itemKey);

        putBundleEntry(collector, (String)itemKey_, itemValue, false, retry, i);

        i += 1;
      }
      final PersistableBundle bundle = (PersistableBundle)(BaseBundle) collector.target;
      // An empty map's bundle is stored only when nullable; otherwise null is handed on.
      final Object result = nullable || !bundle.isEmpty() ? bundle : null;
      builder.putBundleValue(result, key);
    } else {
      // Any other value is stored unchanged, and MultiListener decides how it is kept.
      builder.putBundleValue(value, key);
    }
  }

  /**
   * Shows the source, "=", and the sink's text. In JSON mode the closing brace appears only after
   * create has run.
   */
  @NotNull @Override public final String toString() {
    switch (mode) {
      case 0:
        return source + "=" + (MultiListener) sink;
      default:
        return source + "=" + (StringBuilder) sink;
    }
  }
}
