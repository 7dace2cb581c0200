/*
 * Holds a receipt's named field values in insertion order, turning raw values into display text
 * when a ReceiptFormatter is present. Values enter through the constructor, putAll or update,
 * which strip each key's variable prefix and pass entries that are not yet keyed through
 * formatField. put and get apply the same prefix stripping, so lookups match keys as they were
 * stored. formatField picks a branch by field name and relies on formatMoment for DATE and TIME.
 * copy rebuilds a map from another one, running its not-yet-keyed entries through the formatter it
 * carries.
 */
package app.barcode;

import androidx.lifecycle.k0_2;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class FieldMap implements Iterable<String>, lb.a_2 {

    /**
     * Keys are stored already prefix-stripped; iteration follows insertion order, and putting an
     * existing key again keeps that key's original position.
     */
    public final LinkedHashMap<String, FieldValue> values;
    public final TransactionStatus source;
    public final Locale locale;
    public final boolean rtl;
    // the same as source and rtl, under the names the template renderer reads
    public final TransactionStatus context;
    public final int layoutDirection;
    // incremented whenever a put changes a value
    public volatile int modCount;

    /**
     * Null means raw values are kept unformatted. formatField reads this field on each call, so
     * changing it affects only later puts and leaves values already stored as they are.
     */
    public ReceiptFormatter formatter;

    public FieldMap(
            Locale locale,
            TransactionStatus source,
            Map<String, FieldValue> fields,
            ReceiptFormatter formatter
    ) {
        this.locale = locale;
        this.source = source;
        this.formatter = formatter;
        this.values = new LinkedHashMap<>();
        if (fields != null) {
            // formatter is assigned above, before this call, because putAll formats non-keyed
            // entries through formatField, and formatField reads this.formatter.
            putAll(fields);
        }
        t.a_2.J(
                base.LazyMode.NONE,
                new k0_2(12, this)
        );
        this.rtl = DbUtility.isRightToLeft(locale);
        this.context = source;
        this.layoutDirection = rtl ? android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR;
    }

    // bit 1 of mask: keep the source of the original
    public static final FieldMap copy(FieldMap original, TransactionStatus source, int mask) {
        // The original's values are fed back through putAll, so keyed entries are reused as they
        // are and non-keyed ones are formatted with the original's formatter. Example: mask 1
        // keeps original.source, mask 0 uses the given source, and the other bits are ignored.
        return new FieldMap(
                (Locale) original.locale,
                ((mask & 1) != 0) ? original.source : source,
                (Map<String, FieldValue>) original.values,
                original.formatter
        );
    }

    // Builds a field value from a raw value by the field's name. With a formatter the value becomes
    // final text; without one the raw value is kept as it is.
    public final FieldValue formatField(String fieldName, Object fieldKey, Object fieldValue) {
        final ReceiptFormatter formatter = this.formatter;
        final util.pair.Pair part;

        // A null value always gives a keyed entry with empty text, whatever the name or formatter.
        if (fieldValue == null) {
            part = new util.pair.Pair("", Boolean.TRUE);
        } else {
            // DATE, TIME and CURRENCY are matched with exact, case-sensitive equals; AMOUNT and
            // MONETARY_VALUE are matched through rb.m_2.L instead.
            if (fieldName.equals("DATE")) {
                part = (formatter != null)
                        ? new util.pair.Pair(formatMoment(formatter, fieldValue, false), Boolean.TRUE)
                        : new util.pair.Pair(fieldValue, Boolean.FALSE);
            } else if (fieldName.equals("TIME")) {
                part = (formatter != null)
                        ? new util.pair.Pair(formatMoment(formatter, fieldValue, true), Boolean.TRUE)
                        : new util.pair.Pair(fieldValue, Boolean.FALSE);
            } else if (rb.m_2.L(fieldName, "AMOUNT", false)) {
                // With a formatter the entry is marked formatted but carries null text; without
                // one the raw amount is kept unformatted.
                part = new util.pair.Pair(
                        (formatter != null) ? null : fieldValue,
                        formatter != null
                );
            } else if (rb.m_2.L(fieldName, "MONETARY_VALUE", false)) {
                part = new util.pair.Pair(
                        (formatter != null) ? null : fieldValue,
                        formatter != null
                );
            } else if (fieldName.equals("CURRENCY")) {
                Currency currency;
                // Accepts a Currency object or a currency code string. Currency.getInstance throws
                // on an unknown code and the exception is caught, leaving currency null: "EUR"
                // resolves, while "XX" does not.
                if (fieldValue instanceof Currency) {
                    currency = (Currency) fieldValue;
                } else if (fieldValue instanceof String) {
                    try {
                        currency = Currency.getInstance((String) fieldValue);
                    } catch (Exception e) {
                        currency = null;
                    }
                } else {
                    currency = null;
                }
                // Text is produced only when both a currency and a formatter exist, but the
                // formatted flag depends on the formatter alone.
                final String stringValue = (currency != null && formatter != null)
                        ? formatter.formatCurrency(currency, null)
                        : null;
                part = new util.pair.Pair(stringValue, formatter != null);
            } else if (formatter != null) {
                // Any other name becomes text when a formatter exists: a Currency goes through
                // formatCurrency and anything else through toString, so the Integer 3 becomes "3".
                if (fieldValue instanceof Currency) {
                    String stringValue = formatter.formatCurrency((Currency) fieldValue, null);
                    part = new util.pair.Pair(stringValue, Boolean.TRUE);
                } else {
                    String stringValue = fieldValue.toString();
                    part = new util.pair.Pair(stringValue, Boolean.TRUE);
                }
            } else {
                // Without a formatter the raw value is kept and the flag is false. The FieldValue
                // stays non-keyed, so a later putAll into a map that has a formatter can still
                // format it.
                part = new util.pair.Pair(fieldValue, Boolean.FALSE);
            }
        }
        // This flag becomes FieldValue.keyed: true stores the key and value as text, and false
        // stores the raw objects.
        final boolean formatThisValue = (Boolean) part.second;
        // With a formatter the key is replaced by its string form; without one the raw key object
        // is passed on unchanged.
        if (formatter != null && fieldKey != null) {
            final String keyText = fieldKey.toString();
            if (keyText != null) {
                fieldKey = keyText;
            }
        }
        return new FieldValue(
                fieldKey,
                part.first,
                formatThisValue
        );
    }

    // A Date or a number of milliseconds is formatted; a String is kept; anything else gives null.
    private static String formatMoment(ReceiptFormatter formatter, Object value, boolean time) {
        final Object moment;
        if (value instanceof Date) {
            moment = ((Date) value).getTime();
        } else if (value instanceof Number) {
            moment = ((Number) value).longValue();
        } else {
            moment = (value instanceof String) ? value : null;
        }
        String text = null;
        // Only a Long moment is formatted, using the formatter's time or date pattern. A Date of 0
        // ms becomes 0L and the Integer 5 becomes 5L, and both are formatted.
        if (moment instanceof Long) {
            final long millis = (Long) moment;
            text = time
                    ? formatter.formatMillis(millis, formatter.formats.time)
                    : formatter.formatMillis(millis, formatter.formats.date);
        }
        // Falls back to the string when formatting was skipped or formatMillis returned null. A
        // value that is not a Date, Number or String yields null.
        if (text == null) {
            text = (moment instanceof String) ? (String) moment : null;
        }
        return text;
    }

    public final void putAll(Map<String, FieldValue> traits) {
        final Set<Map.Entry<String, FieldValue>> entries = traits.entrySet();
        for (Map.Entry<String, FieldValue> entry : entries) {
            final String key = entry.getKey();
            final FieldValue trait = entry.getValue();
            // Entries with a null key or a null value are skipped without notice.
            if (key != null && trait != null) {
                final String variableName = CashboxUtils.stripVariablePrefix(key);
                // Keyed entries are stored as given. Non-keyed ones are formatted now with this
                // map's formatter under the stripped name, so the field-name branches see the bare
                // name.
                final FieldValue formattedTrait = (!trait.keyed)
                        ? ((FieldMap) this).formatField(variableName, trait.rawKey, trait.rawValue)
                        : trait;
                ((FieldMap) this).put(variableName, formattedTrait);
            }
        }
    }

    public final void put(String key, FieldValue value) {
        final LinkedHashMap<String, FieldValue> fieldsMap = this.values;
        // The key is stripped here as well, so callers may pass either prefixed or bare names.
        final FieldValue prevValue = fieldsMap.put(
                CashboxUtils.stripVariablePrefix(key),
                value
        );

        // modCount moves only when kb.c_2.a reports that the previous and new values do not match.
        // Putting a matching value again leaves the count unchanged.
        if (!kb.c_2.a(prevValue, value)) {
            modCount++;
        }
    }

    public final FieldValue get(String key) {
        final LinkedHashMap<String, FieldValue> fieldsMap = this.values;
        return fieldsMap.get(CashboxUtils.stripVariablePrefix(key));
    }

    public final FieldValue lookup(String key) {
        return get(key);
    }

    public final void update(Map<String, FieldValue> values) {
        putAll(values);
    }

    @Override
    public final String toString() {
        final ReceiptFormatter formatter = this.formatter;
        // An asterisk after the locale marks a map without a formatter, e.g. "en_US*:" followed by
        // the source and the map contents.
        final String ASTK = (formatter == null) ? "*" : "";
        return this.locale + ASTK + ":" + source + "=" + this.values;
    }

    @Override
    public final boolean equals(final Object other) {
        // Only locale and fields count; source, formatter, rtl and modCount do not, matching
        // hashCode.
        if (other instanceof FieldMap) {
            if (other != this) {
                final Locale otherLocale = ((FieldMap) other).locale;
                return kb.c_2.a(this.locale, otherLocale)
                        && kb.c_2.a(this.values, ((FieldMap) other).values);
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                this.locale,
                this.values
        );
    }

    @Override
    public final Iterator<String> iterator() {
        final LinkedHashMap<String, FieldValue> fieldsMap = this.values;
        // Keys come in insertion order. Calling remove on this iterator deletes from values
        // without touching modCount.
        return fieldsMap.keySet().iterator();
    }

}
