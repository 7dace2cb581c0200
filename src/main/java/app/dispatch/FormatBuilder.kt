package app.dispatch

import app.barcode.ReceiptFormatter
import app.helper.CashboxUtils
import app.payment.LocalizedKey
import app.payment.OutcomeSink
import app.receipt.layout.Money2
import app.receipt.layout.Zone
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * Base numeric/text/date formatter service with lifecycle enforcement.
 *
 * Manages a wrapped source provider and a lazy [DateFormat] instance. Subclasses
 * configure formatting rules by implementing [apply] and [create]. [build] may be
 * called only once, and [configure] is rejected after it.
 */
abstract class FormatBuilder(
    expectedType: OutcomeSink,
    @JvmField val source: OutcomeSink
) {

    /** 0 until the first configure, so a subclass knows whether a field opens its output. */
    @JvmField
    protected var state = STATE_IDLE
    /**
     * The value is computed once, and a null result is cached when the source is not a
     * LocalizedKey.
     */
    private val lazyFormatter: Lazy<DateFormat?> = lazy(
        LazyThreadSafetyMode.NONE
    ) {
        val opts = getOptions()
        if (opts != null) {
            val locale = opts.locale ?: Zone.Denmark.toLocale()
            val style = opts.index
            ReceiptFormatter.sharedBuilder.dateFormatterFor(
                locale,
                style
            )
        } else {
            null
        }
    }

    init {
        // Verify source type consistency
        if (expectedType != CashboxUtils.unwrapType(source)) {
            val msg = "$expectedType != $source"
            val e = IllegalStateException(msg, null)
            ErrorUtils.recordFault(e, AppFaults.reporter)
            throw e
        }
    }

    /** Subclass implements the actual formatting configuration. */
    protected abstract fun apply(s: String, o: Any?, z: Boolean, z1: Boolean)

    /** Subclass returns a [FormatBuilder] instance. */
    abstract fun copy(): FormatBuilder

    /** Configures the formatter; can only be called before [build]. */
    fun configure(
        prefix: String,
        suffix: Any?,
        addLeadingSpace: Boolean = true,
        addTrailingSpace: Boolean = false
    ): FormatBuilder {
        if (state == STATE_DONE) {
            val e = IllegalStateException("already built", null)
            ErrorUtils.recordFault(e, AppFaults.reporter)
            throw e
        }
        apply(prefix, suffix, addLeadingSpace, addTrailingSpace)
        // configure() may run any number of times until build().
        state = STATE_CONFIGURING
        return this
    }

    /** [configure] under the name some callers use. */
    fun put(
        prefix: String,
        suffix: Any?,
        addLeadingSpace: Boolean,
        addTrailingSpace: Boolean
    ): FormatBuilder = configure(prefix, suffix, addLeadingSpace, addTrailingSpace)

    /** Materializes and returns the formatter instance; one-time only. */
    fun build(): Any {
        if (state == STATE_DONE) {
            val e = IllegalStateException("already built", null)
            ErrorUtils.recordFault(e, AppFaults.reporter)
            throw e
        }
        // The state is set before create(), so a build() whose create() throws cannot be retried.
        state = STATE_DONE
        return create()
    }

    /** The built value, as callers read it: the same as [build]. */
    fun getValue(): Any = build()

    /** A fresh builder of the same kind, for a nested group of fields. */
    fun newNested(): FormatBuilder = copy()

    /** Subclass returns the concrete formatter instance. */
    protected abstract fun create(): Any

    /** Formats a monetary amount according to the bound currency settings. */
    fun formatCurrency(money: Money2): String? {
        val opts = getOptions()
        return if (opts != null) {
            val locale = opts.locale
            val style = opts.index
            val formatter = ReceiptFormatter.forLocale(locale ?: Zone.Denmark.toLocale())
            val amount = money.amount
            val currency = money.currency
            val formatLocale = formatter.locale
            val fractionDigits = currency.defaultFractionDigits
            val numberFormat = NumberFormat.getCurrencyInstance(formatLocale)
            numberFormat.maximumFractionDigits = fractionDigits
            val currencySymbol = formatter.currencySymbol(currency, style) ?: ""
            // Symbol the number format itself would print for this locale
            val localeSymbol = Currency.getInstance(formatLocale)?.getSymbol(formatLocale) ?: currencySymbol
            // amount holds minor units, e.g. 12345 with 2 fraction digits formats as 123.45.
            var result = numberFormat.format(amount.toInt() / Math.pow(10.0, fractionDigits.toDouble()))
                .replace('\u00a0', ' ')
            // The provider's symbol replaces the locale's own when style is 1 or the two differ.
            // Symbols longer than one character get spaces on both sides, which the final collapse
            // and trim tidy up.
            if (style == 1 || localeSymbol != currencySymbol) {
                result = result.replace(
                    localeSymbol,
                    if (currencySymbol.length > 1) " $currencySymbol " else currencySymbol
                )
            }
            // Negative amounts in parenthesised form can keep padding from the symbol swap, so
            // spaces just inside the brackets are removed.
            if (amount < 0L && result.startsWith("(")) {
                result = Regex("\\(\\s+").replace(result, "(")
                result = Regex("\\s+\\)").replace(result, ")")
            }
            Regex("\\s+").replace(result, " ").trim()
        } else {
            null
        }
    }

    /** Formats a zone's country display name for the bound locale. */
    fun formatCountry(zone: Zone): String? {
        val opts = getOptions()
        return if (opts != null) {
            val locale = opts.locale
            var result = zone.toLocale()
                .getDisplayCountry(locale)
            if (result.isNotEmpty()) {
                val ch = result[0]
                val capitalized = if (Character.isLowerCase(ch)) {
                    val s = ch.toString()
                        .uppercase(locale)
                    if (s.length > 1) {
                        // 'ŉ' uppercases to two characters and is kept as that pair instead of
                        // lowercasing the second one.
                        if (ch != 'ŉ') {
                            // A character that uppercases to several characters keeps only the
                            // first one upper, e.g. "SS" becomes "Ss".
                            s[0] + s.substring(
                                1
                            ).lowercase(Locale.ROOT)
                        } else {
                            s
                        }
                    } else if (s == ch.toString()
                            .uppercase(Locale.ROOT)
                    ) {
                        ch.titlecaseChar().toString()
                    } else {
                        s
                    }
                } else {
                    ch.toString()
                }
                result = capitalized + result.substring(1)
            }
            result
        } else {
            null
        }
    }

    /** Formats a date via the locale-specific formatter instance. */
    fun formatDate(date: Date): String? {
        val formatter = lazyFormatter.value
        return if (formatter != null) {
            // DateFormat is not thread-safe, so the shared instance is locked for each call.
            synchronized(formatter) {
                formatter.format(
                    date
                )
            }
        } else {
            null
        }
    }

    /** Extracts locale/style options from the [LocalizedKey] source, if present. */
    protected fun getOptions(): LocalizedKey? {
        val src = source
        return if (src is LocalizedKey) src else null
    }

    companion object {
        /**
         * [configure] as Java callers reach it with its defaults: bit 4 of mask leaves
         * addLeadingSpace at its default (true), bit 8 leaves addTrailingSpace at its default
         * (false).
         */
        @JvmStatic
        fun addField(
            builder: FormatBuilder,
            key: String,
            value: Any?,
            addLeadingSpace: Boolean,
            addTrailingSpace: Boolean,
            mask: Int
        ): FormatBuilder = builder.configure(
            key,
            value,
            if (mask and 4 != 0) true else addLeadingSpace,
            if (mask and 8 != 0) false else addTrailingSpace
        )

        @JvmStatic
        fun putWithDefaults(
            builder: FormatBuilder,
            key: String,
            value: Any?,
            addLeadingSpace: Boolean,
            addTrailingSpace: Boolean,
            mask: Int
        ): FormatBuilder = addField(builder, key, value, addLeadingSpace, addTrailingSpace, mask)

        private const val STATE_IDLE = 0
        private const val STATE_CONFIGURING = 1
        private const val STATE_DONE = 2
    }
}
