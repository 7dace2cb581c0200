/*
 * Serializes values into a CSV record. Cells build up in a shared buffer while their column names
 * build up, in the same order, in a keys list. create() can then put a "sep=" hint line and the
 * header row in front. Callers go through apply(), which snapshots the key count and buffer length
 * so writeWithRollback can undo a half-written field and retry once after a
 * ConcurrentModificationException. writeObject dispatches on the runtime type: composite values
 * expand into several dotted sub-columns, iterables into one cell joined by the collection
 * separator, and nested writers into prefixed columns built through createChild$default.
 */
package app.dispatch;

import app.Interval;
import android.content.ComponentName;
import android.os.Build;
import android.os.PersistableBundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.barcode.FieldValue;
import billing.Account;
import billing.CaseInsensitiveName;
import billing.OrderKey;
import billing.ProductKey;
import billing.ProviderKey;
import billing.TypedName;
import collect.ArrayUtil;
import support.collections.Collections2;
import collect.IndexChecks;
import collect.MathUtil;
import collect.PrimitiveArrayIterable;
import collect.SetUtils;
import app.data.Named;
import app.data.ServerTimestamp;
import app.report2.CashRegisterReportUtils;
import app.helper.DbUtility;
import app.receipt.layout.CodeName;
import app.receipt.layout.Money2;
import app.receipt.layout.Zone;
import app.payment.AppIdentifier;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import text.StringHelper;
import text.util.StringUtils;
import textutil.Replacements;
import text.TextUtils2;
import util.pair.Pair;

public final class CsvWriter extends FormatBuilder {
	/**
	 * Holds the cell text written so far. Each cell is its leading separator followed by the
	 * quoted value, or by nothing when the value is null.
	 */
	public final StringBuilder buffer;
	public final String collectionSeparator;
	/**
	 * Holds column names in the order their cells were written, already carrying this writer's
	 * prefix. A cell written with a null key adds output but no entry here, as the later elements
	 * of an iterable do.
	 */
	public final ArrayList keys;
	/**
	 * Prefix applied to every key this writer records. It is null for a writer built by the public
	 * constructors with a null prefix and for copies made by copy().
	 */
	public final String prefix;
	/**
	 * Goes between cells, while collectionSeparator goes between the elements of one iterable
	 * cell; the constructor refuses to let the two be equal.
	 */
	public final String separator;
	/**
	 * Decides whether create() puts the sep line and header row in front; children built by
	 * createChild$default always have it off.
	 */
	public final boolean writeSepHeader;

	/**
	 * Builds a writer with comma cells and pipe-joined elements. Bit 1 of flags replaces the given
	 * source with DbUtility.pool1. The header is written when option is null or 0, so any other
	 * value suppresses it.
	 */
	public CsvWriter(OutcomeSink source, Integer option, int flags) {
		this((1 & flags) != 0 ? DbUtility.pool1 : source, String.valueOf(','), String.valueOf('|'),
				option == null || option.intValue() == 0, null);
	}

	/**
	 * Checks both separators before use and requires them to differ, since equal ones would make
	 * collection elements indistinguishable from cells. For example "," and "," record the fault
	 * through ErrorUtils and then throw IllegalArgumentException.
	 */
	public CsvWriter(OutcomeSink source, String separator, String collectionSeparator, boolean writeSepHeader,
			String prefix) {
		super(DbUtility.pool1, source);
		this.separator = separator;
		this.collectionSeparator = collectionSeparator;
		this.writeSepHeader = writeSepHeader;
		this.prefix = prefix;
		this.buffer = new StringBuilder();
		this.keys = new ArrayList();
		checkSeparator("sep", separator);
		checkSeparator("coll", collectionSeparator);
		if (separator.equals(collectionSeparator)) {
			String message = StringUtils.concatFive("sep = <", separator, "> != coll: <", collectionSeparator, ">");
			ErrorKind kind = ErrorKind.INVALID_ARGUMENT;
			IllegalArgumentException exception = new IllegalArgumentException(message, null);
			ErrorUtils.recordFault(exception, AppFaults.reporter);
			throw exception;
		}
	}

	@Override
	public final void apply(String key, Object value, boolean forceQuote, boolean recursive) {
		String separator;
		// With the inherited state at 0 the field gets no leading separator; any other state puts
		// this writer's separator before it.
		if (this.state == 0) {
			separator = "";
		} else {
			separator = this.separator;
		}
		// The pair snapshots key count and buffer length before anything is written, for example
		// (3, 40), so a failed attempt can be cut back to exactly this point.
		writeWithRollback(key, value, separator, forceQuote, recursive, false, new Pair(Integer.valueOf(this.keys.size()),
				Integer.valueOf(this.buffer.length())));
	}

	// Quotes, '#' and '=' cannot serve as separators.
	public static void checkSeparator(String key, String separator) {
		// A one-character string's hashCode is its char code, so 34, 35 and 61 select the quote,
		// '#' and '='. The equals checks let longer strings that happen to share those hash codes
		// through.
		switch (separator.hashCode()) {
			case 34:
				if (!separator.equals("\"")) {
					return;
				}
				break;
			case 35:
				if (!separator.equals("#")) {
					return;
				}
				break;
			case 61:
				if (!separator.equals("=")) {
					return;
				}
				break;
			default:
				return;
		}
		// Reached only for the three rejected strings; the fault is recorded before the exception
		// is thrown.
		String message = StringHelper.concat(key, " != <", separator, ">");
		ErrorKind kind = ErrorKind.INVALID_ARGUMENT;
		IllegalArgumentException exception = new IllegalArgumentException(message, null);
		ErrorUtils.recordFault(exception, AppFaults.reporter);
		throw exception;
	}

	@Override
	public final FormatBuilder copy() {
		// Mask 14 clears the writer and maxDepth arguments and the key is null. The copy is
		// therefore an empty writer with the same source and separators, no prefix and no header.
		return createChild$default(this, null, null, null, 14);
	}

	@Override
	public final Object create() {
		if (this.writeSepHeader) {
			// Prepend the separator hint and the column names.
			StringBuilder buffer = this.buffer;
			// The column names are inserted at position 0 first and the sep line is inserted at 0
			// afterwards, so the result reads: sep line, then names, then cells.
			buffer.insert(0, Collections2.joinToString(this.keys, this.separator, null, "\n", null, 58));
			buffer.insert(0, "\nsep=" + this.separator + "\n");
		}
		return this.buffer.toString();
	}

	public final void writeIterable(String key, Iterable iterable, String separator, boolean recursive) {
		int index = 0;
		// Example: key "k", separator "," and the list [a, b, c] give ,"a"|"b"|"c" and add only
		// the column k, because later elements pass a null key. The element index travels in the
		// maxDepth argument, and mask 8 clears forceQuote.
		for (Object item : iterable) {
			int nextIndex = index + 1;
			// The index goes negative only after int overflow, past Integer.MAX_VALUE elements,
			// which IndexChecks.throwIndexOverflow handles.
			if (index < 0) {
				IndexChecks.throwIndexOverflow();
			}
			// Only the first element carries the key and the leading separator.
			writeField$default(this, index == 0 ? key : null, item, index == 0 ? separator : this.collectionSeparator,
					false, recursive, Integer.valueOf(index), 8);
			index = nextIndex;
		}
	}

	/**
	 * Branch order matters. Writer2 and CsvWriter are tested before any value type, and Named,
	 * Enum and Class only after the specific types, so a value matching several takes the earliest
	 * branch. Composite branches either return or leave displayKey and displayValue for the final
	 * writeCell.
	 */
	public final void writeObject(String key, Object value, String separator, boolean forceQuote,
			boolean recursive, Integer maxDepth) {
		// A null value leaves no trace, not even a separator, unless forceQuote is set, in which
		// case a literal "null" cell is written.
		if (value == null) {
			if (forceQuote) {
				writeCell(key, separator, "null");
			}
			return;
		}
		if (value instanceof Writer2) {
			// Mask 4 keeps both the writer and maxDepth, so the Writer2 fills a child whose keys
			// already carry the prefix. The child is then merged through the CsvWriter branch with
			// a null key, so those keys are added unchanged.
			CsvWriter child = createChild$default(this, key, (Writer2) value, maxDepth, 4);
			writeObject(null, child, separator, false, recursive, maxDepth);
			return;
		}
		if (value instanceof CsvWriter) {
			StringBuilder sb = this.buffer;
			sb.append(separator);
			CsvWriter csvWriter = (CsvWriter) value;
			ArrayList childKeys = csvWriter.keys;
			// The child's whole output, from build() inherited through FormatBuilder, follows a
			// single separator as one block.
			sb.append((String) csvWriter.build());
			String childPrefix = key;
			if (key != null) {
				String prefix = this.prefix;
				if (prefix != null) {
					childPrefix = aavax.xml.stream.a_2.y(prefix, ".", key);
				}
			}
			// With no key the child's keys are copied as they are. Otherwise each gets childPrefix
			// and a dot, for example key "a" and child key "x" give "a.x" when this writer has no
			// prefix.
			if (childPrefix == null) {
				this.keys.addAll(childKeys);
				return;
			}
			for (Object childKey : childKeys) {
				this.keys.add(childPrefix + "." + (String) childKey);
			}
			return;
		}
		if (value instanceof Outcome) {
			// The Outcome resolves itself against this writer's source and the recursion
			// arguments, and the result becomes one cell.
			writeCell(key, separator, ((Outcome) value).resolveWith(this.source, recursive, maxDepth));
			return;
		}
		// Only the first sub-cell of a composite gets the caller's separator; the rest use this
		// writer's own, so each cell still has exactly one separator in front.
		String fieldSeparator = this.separator;
		String displayKey;
		Object displayValue;
		if (value instanceof Zone) {
			Zone zone = (Zone) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".alpha2"), separator, zone.alpha2);
			writeCell(key + ".alpha3", fieldSeparator, zone.alpha3);
			writeCell(key + ".numeric", fieldSeparator, zone.numeric);
			// Mask 60 sets the separator to this writer's and clears forceQuote, recursive and
			// maxDepth. Mask 56, used where the nested value is the first sub-cell, keeps the
			// separator that was passed in.
			writeField$default(this, key + ".language", zone.language, null, false, false, null, 60);
			Object formatCountry = formatCountry(zone);
			// A null formatted country drops the .display column; the same early return applies in
			// every branch with an optional display value.
			if (formatCountry == null) {
				return;
			}
			displayKey = aavax.xml.stream.a_2.h(key, ".display");
			displayValue = formatCountry;
		} else if (value instanceof Currency) {
			Currency currency = (Currency) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".code"), separator, currency.getCurrencyCode());
			writeCell(key + ".numeric", fieldSeparator, currency.getNumericCode());
			String displayName = null;
			LocalizedKey options = getOptions();
			if (options != null) {
				displayName = currency.getDisplayName(options.locale);
			}
			// Example: a Currency under key "c" yields c.code and c.numeric, plus c.display only
			// when getOptions() supplies a locale.
			if (displayName == null) {
				return;
			}
			displayKey = aavax.xml.stream.a_2.h(key, ".display");
			displayValue = displayName;
		} else if (value instanceof Date) {
			Date date = (Date) value;
			// A Date becomes raw epoch milliseconds, a formatted UTC string, date.toString() in
			// the default zone, and an optional display column.
			writeCell(aavax.xml.stream.a_2.h(key, ".time"), separator, date.getTime());
			String utcKey = key + ".timeUtc";
			SimpleDateFormat dateFormat = ServerTimestamp.DATE_FORMAT;
			writeCell(utcKey, fieldSeparator, CashRegisterReportUtils.formatDate(date.getTime()));
			writeCell(key + ".timeLocal", fieldSeparator, date.toString());
			Object formatDate = formatDate(date);
			if (formatDate == null) {
				return;
			}
			displayKey = aavax.xml.stream.a_2.h(key, ".display");
			displayValue = formatDate;
		} else if (value instanceof TimeZone) {
			TimeZone timeZone = (TimeZone) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".id"), separator, timeZone.getID());
			// The daylight-saving column is written only when SDK_INT is above 24; otherwise that
			// column is absent from the record.
			if (Build.VERSION.SDK_INT > 24) {
				writeCell(aavax.xml.stream.a_2.h(key, ".observesDaylightTime"), fieldSeparator,
						Boolean.valueOf(timeZone.observesDaylightTime()));
			}
			String displayName = null;
			LocalizedKey options = getOptions();
			if (options != null) {
				displayName = timeZone.getDisplayName(options.locale);
			}
			if (displayName == null) {
				return;
			}
			displayKey = aavax.xml.stream.a_2.h(key, ".display");
			displayValue = displayName;
		} else if (value instanceof Money2) {
			Money2 money2 = (Money2) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".value"), separator, money2.amount);
			writeField$default(this, eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), key, ".currency"),
					money2.currency, null, false, false, null, 60);
			Object formatCurrency = formatCurrency(money2);
			if (formatCurrency == null) {
				return;
			}
			displayKey = aavax.xml.stream.a_2.h(key, ".display");
			displayValue = formatCurrency;
		} else if (value instanceof Account) {
			String amountKey = aavax.xml.stream.a_2.h(key, ".amount");
			Account account = (Account) value;
			writeField$default(this, amountKey, account.currency, separator, false, false, null, 56);
			displayKey = aavax.xml.stream.a_2.h(key, ".employeeReference");
			displayValue = account.holder;
		} else if (value instanceof TypedName) {
			TypedName typedName = (TypedName) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".id"), separator, DbUtility.normalizeTrim(typedName.namespace));
			writeCell(key + ".name", fieldSeparator, typedName.localName);
			displayKey = key + ".processor";
			displayValue = typedName.type;
		} else if (value instanceof CaseInsensitiveName) {
			CaseInsensitiveName caseInsensitiveName = (CaseInsensitiveName) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".aid"), separator, caseInsensitiveName.key);
			writeCell(key + ".name", fieldSeparator, caseInsensitiveName.display);
			displayKey = key + ".scheme";
			displayValue = caseInsensitiveName.detail;
		} else if (value instanceof Interval) {
			Interval interval = (Interval) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".chunk"), separator, interval.tag);
			writeCell(key + ".start", fieldSeparator, interval.lower);
			writeCell(key + ".end", fieldSeparator, interval.effectiveUpper);
			writeCell(key + ".last", fieldSeparator, interval.closed);
			displayKey = key + ".capped";
			displayValue = interval.unbounded;
		} else if (value instanceof Locale) {
			Locale locale = (Locale) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".country"), separator, locale.getCountry());
			displayKey = key + ".language";
			displayValue = locale.getLanguage();
		} else if (value instanceof FieldValue) {
			FieldValue fieldValue = (FieldValue) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".name"), separator, fieldValue.getKeyText());
			displayKey = key + ".value";
			displayValue = fieldValue.getValueText();
		} else if (value instanceof OrderKey) {
			OrderKey orderKey = (OrderKey) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".token"), separator, orderKey.orderId);
			writeCell(key + ".partialPan", fieldSeparator, orderKey.reference);
			writeField$default(this, key + ".scheme", orderKey.amount, null, false, false, null, 60);
			writeField$default(this, aavax.xml.stream.a_2.h(key, ".aid"), orderKey.status, null, false, false, null,
					60);
			// OrderKey, ProviderKey, ProductKey, LocalizedName and Pair return here without a
			// display column.
			return;
		} else if (value instanceof ProviderKey) {
			ProviderKey providerKey = (ProviderKey) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".token"), separator, providerKey.name);
			writeField$default(this, key + ".scheme", providerKey.provider, null, false, false, null, 60);
			return;
		} else if (value instanceof ProductKey) {
			ProductKey productKey = (ProductKey) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".token"), separator, productKey.name);
			writeField$default(this, key + ".paymentServiceProvider", productKey.store, null, false, false, null,
					60);
			return;
		} else if (value instanceof CodeName) {
			CodeName codeName = (CodeName) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".id"), separator, codeName.code);
			displayKey = key + ".name";
			displayValue = codeName.name;
		} else if (value instanceof ServerTimestamp) {
			String serverKey = aavax.xml.stream.a_2.h(key, ".server");
			ServerTimestamp serverTimestamp = (ServerTimestamp) value;
			long localTime = serverTimestamp.localTime;
			long time = serverTimestamp.time;
			writeField$default(this, serverKey, new Date(time), separator, false, false, null, 56);
			writeField$default(this, aavax.xml.stream.a_2.h(key, ".device"), new Date(localTime), null, false, false,
					null, 60);
			String estimatedKey = aavax.xml.stream.a_2.h(key, ".estimated");
			long estimatedTime = System.currentTimeMillis();
			// Server time advanced by the device time elapsed since it was received.
			if (time != 0L) {
				// Example: time 1000, localTime 400 and now 900 give elapsed 500 and an estimate
				// of 1500. A negative elapsed, with the device clock behind localTime, counts as
				// 0, and with time 0 the estimate is just the device clock.
				long elapsed = estimatedTime - localTime;
				estimatedTime = (elapsed >= 0L ? elapsed : 0L) + time;
			}
			writeField$default(this, estimatedKey, new Date(estimatedTime), null, false, false, null, 60);
			// This column is the device's default zone at write time, not a zone stored in the
			// timestamp.
			writeField$default(this, aavax.xml.stream.a_2.h(key, ".timeZone"), TimeZone.getDefault(), null, false,
					false, null, 60);
			displayKey = aavax.xml.stream.a_2.h(key, ".skew");
			// The skew is taken in milliseconds.
			displayValue = serverTimestamp.getSkew(TimeUnit.MILLISECONDS);
		} else if (value instanceof AppIdentifier) {
			AppIdentifier appIdentifier = (AppIdentifier) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".packageName"), separator, appIdentifier.fullName);
			writeCell(key + ".name", fieldSeparator, appIdentifier.name);
			writeCell(key + ".variant", fieldSeparator, appIdentifier.variant);
			writeCell(key + ".target", fieldSeparator, appIdentifier.environment);
			displayKey = key + ".app";
			displayValue = appIdentifier.getIntegrationType();
		} else if (value instanceof LocalizedName) {
			LocalizedName localizedName = (LocalizedName) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".code"), separator, localizedName.group);
			writeCell(key + ".message", fieldSeparator, localizedName.name);
			writeField$default(this, key + ".locale", localizedName.locale, null, false, false, null, 60);
			return;
		} else if (value instanceof Pair) {
			String nameKey = aavax.xml.stream.a_2.h(key, ".name");
			Pair pair = (Pair) value;
			// The pair's first value goes out with the caller's separator (mask 56) and the second
			// with this writer's (mask 60).
			writeField$default(this, nameKey, pair.first, separator, false, false, null, 56);
			writeField$default(this, aavax.xml.stream.a_2.h(key, ".value"), pair.second, null, false, false, null,
					60);
			return;
		} else if (value instanceof ComponentName) {
			ComponentName componentName = (ComponentName) value;
			writeCell(aavax.xml.stream.a_2.h(key, ".packageName"), separator, componentName.getPackageName());
			displayKey = key + ".className";
			displayValue = componentName.getClassName();
		} else if (value instanceof Named) {
			// Named, Enum and Class each collapse to one cell holding their name.
			writeCell(key, separator, ((Named) value).getName());
			return;
		} else if (value instanceof Enum) {
			writeCell(key, separator, ((Enum) value).name());
			return;
		} else if (value instanceof Class) {
			writeCell(key, separator, ((Class) value).getName());
			return;
		} else if (value instanceof Collection) {
			// Collections go straight to writeIterable. Arrays, maps and bundles below are wrapped
			// into an Iterable first, so they all share the same element joining.
			writeIterable(key, (Iterable) value, separator, recursive);
			return;
		} else {
			Iterable elements;
			if (value instanceof Object[]) {
				elements = ArrayUtil.asList((Object[]) value);
			} else if (value instanceof int[]) {
				elements = new PrimitiveArrayIterable(2, (int[]) value);
			} else if (value instanceof long[]) {
				elements = new PrimitiveArrayIterable(3, (long[]) value);
			} else if (value instanceof byte[]) {
				elements = new PrimitiveArrayIterable(0, (byte[]) value);
			} else if (value instanceof short[]) {
				elements = new PrimitiveArrayIterable(1, (short[]) value);
			} else if (value instanceof double[]) {
				elements = new PrimitiveArrayIterable(4, (double[]) value);
			} else if (value instanceof char[]) {
				elements = ArrayUtil.asCharList((char[]) value);
			} else if (value instanceof boolean[]) {
				elements = new PrimitiveArrayIterable(5, (boolean[]) value);
			} else if (value instanceof Map) {
				// Each map entry is one element of the joined cell, under the map's key for the
				// first entry only.
				elements = ((Map) value).entrySet();
			} else if (value instanceof PersistableBundle) {
				PersistableBundle persistableBundle = (PersistableBundle) value;
				Set<String> keySet = persistableBundle.keySet();
				// The copy keeps the bundle's key iteration order in a LinkedHashMap, presized
				// through MathUtil.capacityFor but never below 16.
				int capacityFor = MathUtil.capacityFor(SetUtils.sizeOf(keySet));
				if (capacityFor < 16) {
					capacityFor = 16;
				}
				LinkedHashMap linkedHashMap = new LinkedHashMap(capacityFor);
				for (String bundleKey : keySet) {
					linkedHashMap.put(bundleKey, persistableBundle.get(bundleKey));
				}
				writeIterable(key, linkedHashMap.entrySet(), separator, recursive);
				return;
			} else {
				// Any value matched by no branch is written as its toString() text.
				writeCell(key, separator, value);
				return;
			}
			writeIterable(key, elements, separator, recursive);
			return;
		}
		// Shared tail of the composite branches: the display column, always using this writer's
		// separator.
		writeCell(displayKey, fieldSeparator, displayValue);
	}

	public final void writeWithRollback(String key, Object value, String separator, boolean forceQuote,
			boolean recursive, boolean retried, Pair mark) {
		try {
			writeField$default(this, key, value, separator, forceQuote, recursive, null, 32);
		} catch (ConcurrentModificationException e) {
			// A second failure is rethrown, so a field gets at most two attempts.
			if (retried) {
				throw e;
			}
			int keyCount = ((Number) mark.first).intValue();
			int bufferLength = ((Number) mark.second).intValue();
			ArrayList keys = this.keys;
			// dropCount is what the failed attempt added. A negative count means the keys shrank
			// below the mark, for example mark 3 with 2 keys now, and raises
			// IllegalArgumentException.
			int dropCount = keys.size() - keyCount;
			if (dropCount < 0) {
				String message = aavax.xml.stream.a_2.f(dropCount, "Requested element count ", " is less than zero.");
				throw new IllegalArgumentException(message);
			}
			int keepCount = keys.size() - dropCount;
			if (keepCount < 0) {
				keepCount = 0;
			}
			if (keepCount < 0) {
				String message = aavax.xml.stream.a_2.f(keepCount, "Requested element count ", " is less than zero.");
				throw new IllegalArgumentException(message);
			}
			// Undo the keys and output of the failed attempt, then retry once.
			keys.subList(keepCount, keys.size()).clear();
			StringBuilder sb = this.buffer;
			// Example: mark (3, 40), then an attempt that added 2 keys and 25 characters. The keys
			// shrink from 5 to 3 and the buffer from 65 to 40 before the retry, which reuses the
			// same mark.
			sb.delete(bufferLength, sb.length());
			writeWithRollback(key, value, separator, forceQuote, recursive, true, mark);
		}
	}

	/**
	 * The separator is appended even for a null value, so a null still yields an empty cell and
	 * later cells keep their positions. Only a non-null key adds a column name.
	 */
	public final void writeCell(String key, String separator, Object value) {
		StringBuilder sb = this.buffer;
		sb.append(separator);
		if (value != null) {
			// Collapse control characters and whitespace, trim, then escape quotes.
			String escaped = Replacements.replace(TextUtils2.normalize(Replacements.replace(
					Replacements.replace(value.toString(), "\n|\r|\t|\b", " "), "\\s+", " ")).toString(),
					"\"", "\"\"");
			// Example: 'say "hi"' followed by a newline ends up as "say ""hi""": the newline
			// becomes a space that is then trimmed, and the inner quotes are doubled.
			sb.append("\"").append(escaped).append("\"");
		}
		if (key != null) {
			String prefix = this.prefix;
			if (prefix != null) {
				key = aavax.xml.stream.a_2.y(prefix, ".", key);
			}
			this.keys.add(key);
		}
	}

	@Override
	public final String toString() {
		// Shows the source and the cells written so far, without the header that create() adds.
		return this.source + "=" + this.buffer;
	}

	public static CsvWriter createChild$default(CsvWriter parent, String key, Writer2 writer, Integer maxDepth,
			int mask) {
		// Bits 2 and 8 reset the writer and maxDepth; other bits have no effect here.
		if ((mask & 2) != 0) {
			writer = null;
		}
		if ((mask & 8) != 0) {
			maxDepth = null;
		}
		String childPrefix;
		if (key != null) {
			String prefix = parent.prefix;
			if (prefix != null) {
				childPrefix = aavax.xml.stream.a_2.y(prefix, ".", key);
			} else {
				childPrefix = key;
			}
		} else {
			childPrefix = null;
		}
		// The child shares the source and both separators but has the header off, so its create()
		// never adds header lines.
		CsvWriter child = new CsvWriter(parent.source, parent.separator, parent.collectionSeparator, false,
				childPrefix);
		if (writer != null) {
			// writeTo fills the child before it is returned, with false and maxDepth passed
			// through.
			writer.writeTo(child, false, maxDepth);
		}
		return child;
	}

	public static void writeField$default(CsvWriter writer, String key, Object value, String separator,
			boolean forceQuote, boolean recursive, Integer maxDepth, int mask) {
		// Each mask bit substitutes a default: 4 sets this writer's separator, 8 clears
		// forceQuote, 16 clears recursive and 32 nulls maxDepth. So 60 applies all four, 56 all
		// but the separator, and 32 only maxDepth.
		if ((mask & 4) != 0) {
			separator = writer.separator;
		}
		if ((mask & 8) != 0) {
			forceQuote = false;
		}
		if ((mask & 16) != 0) {
			recursive = false;
		}
		if ((mask & 32) != 0) {
			maxDepth = null;
		}
		writer.writeObject(key, value, separator, forceQuote, recursive, maxDepth);
	}
}
