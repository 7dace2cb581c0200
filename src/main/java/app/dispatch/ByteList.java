package app.dispatch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.barcode.CurrencyCodeStyle;
import app.data.Expirable;
import app.barcode.FormatSettings;
import app.barcode.LocaleKey;
import app.barcode.ReceiptFormatter;
import app.payment.ClientOptions;
import billing.Purchase;
import billing.RefundResponse;
import billing.Store;
import rules.Template;

/**
 * Shared helpers of the payment app client: the registry of the current client, the names of log
 * levels, the date and time formats of receipts and the writers that describe requests and
 * purchases. kind tells what an instance is used for (23 level names, 29 the shared format
 * builder of receipts).
 *
 * Stand-in: the payment app client keeps no shared client here. No client is registered, so
 * every screen that needs one creates its own, and the stack trace markers are empty.
 */
public final class ByteList implements Expirable {

    public static final ByteList instance = new ByteList(0);
    /** Guards the current client; the same monitor as instance. */
    public static final Object lock = instance;

    public static PaymentClient client;
    public static PaymentClient currentClient;
    public static PaymentClient errorCode;
    public static PaymentClient defaultClient;
    public static PaymentClient DEFAULT;
    public static PaymentClient empty;
    public static PaymentClient trace;
    public static PaymentClient context;
    public static PaymentClient current;
    public static PaymentClient primary;
    public static PaymentClient defaultContext;
    public static PaymentClient rootContext;
    public static PaymentClient shared;
    private static boolean released = true;

    public final int kind;

    public ByteList(int kind) {
        this.kind = kind;
    }

    // ---- current client -------------------------------------------------------------------------

    /**
     * Takes the current client for a new use. True when there is none to take (it was released),
     * so the caller creates its own.
     */
    public static boolean tryAcquire(boolean force) {
        synchronized (lock) {
            boolean wasReleased = released || currentClient == null;
            if (!wasReleased) {
                released = false;
            }
            return wasReleased;
        }
    }

    public static boolean isReleased(boolean checkClient) {
        synchronized (lock) {
            return released || (checkClient && client == null);
        }
    }

    /** Whether a current client is in use (taken and not released). */
    public static boolean isActive() {
        synchronized (lock) {
            return !released && currentClient != null;
        }
    }

    /** The registry counts as expired while no client is in use. */
    @Override
    public boolean isExpired() {
        return !isActive();
    }

    /** Forgets the current client. */
    public static void clear() {
        synchronized (lock) {
            client = null;
            currentClient = null;
            released = true;
        }
    }

    /** A new client for these options; it becomes the current client. */
    public PaymentClient open(ClientOptions options, boolean create) {
        synchronized (lock) {
            PaymentClient created = new PaymentClient(options);
            client = created;
            currentClient = created;
            released = false;
            return created;
        }
    }

    public PaymentClient obtainClient(ClientOptions options, boolean create) {
        return open(options, create);
    }

    public static Object getConnector(PaymentClient host, Object tag) {
        return host != null ? host.connector() : null;
    }

    public static Object wrap(PaymentClient host, Object tag) {
        return getConnector(host, tag);
    }

    public static Capabilities current() {
        return currentCapabilities();
    }

    public static Capabilities getCapabilities() {
        return currentCapabilities();
    }

    /** The capabilities of the current client's session; null without one. */
    public static Capabilities currentCapabilities() {
        synchronized (app.connection.ClientConnector.lock) {
            app.connection.ClientConnector connector = app.connection.ClientConnector.instance;
            app.connection.ClientConnection connection = connector == null ? null : connector.current();
            return connection == null ? null : connection.currentState;
        }
    }

    public static String summarize(JobRequest request) {
        return describe(request, false);
    }

    public static String describe(JobRequest request, boolean detailed) {
        if (request == null) {
            return "";
        }
        return detailed ? request.requestId + " " + request : String.valueOf(request.requestId);
    }

    /**
     * Writes the request's id, type and state into builder; detailed output adds when it started
     * and, once disposed, when it finished.
     */
    public static void fillReader(FormatBuilder builder, JobRequest request, boolean detailed) {
        FormatBuilder.addField(builder, "id", request.requestId, false, false, 12);
        FormatBuilder.addField(builder, "type", request.requestInfo.version, false, false, 12);
        FormatBuilder.addField(builder, "state", request.state, false, false, 12);
        if (detailed) {
            FormatBuilder.addField(builder, "started", new java.util.Date(request.startMillis), false, false, 12);
            Long finished = request.finishTime;
            if (finished != null) {
                FormatBuilder.addField(builder, "finished", new java.util.Date(finished), false, false, 12);
            }
        }
    }

    // ---- log levels ---------------------------------------------------------------------------

    /** The name of an android.util.Log priority: 2 VERBOSE up to 7 ASSERT. */
    public static String levelName(int level) {
        switch (level) {
            case 2:
                return "VERBOSE";
            case 3:
                return "DEBUG";
            case 4:
                return "INFO";
            case 5:
                return "WARN";
            case 6:
                return "ERROR";
            case 7:
                return "ASSERT";
            default:
                return level == Integer.MIN_VALUE ? "ALL" : null;
        }
    }

    /** The name names gives level, or null when it has none. */
    public static String lookup(ByteList names, int level) {
        return names != null ? levelName(level) : null;
    }

    // ---- receipt date and time formats -------------------------------------------------------------

    public static DateFormat cloneFormat(DateFormat format) {
        return (DateFormat) format.clone();
    }

    public static DateFormat dateFormat$default(ByteList builder, Locale locale, int style, Object pattern, int mask) {
        return builder.resolveDateFormat(locale, pattern != null ? pattern : style, null);
    }

    public static DateFormat timeFormat$default(ByteList builder, Locale locale, int style, Object pattern, int mask) {
        return builder.resolveTimeFormat(locale, pattern != null ? pattern : style, null);
    }

    /** A pattern string gives a SimpleDateFormat, a style number the locale's date format. */
    public DateFormat resolveDateFormat(Locale locale, Object pattern, Object fallback) {
        if (pattern instanceof String) {
            return new SimpleDateFormat((String) pattern, locale);
        }
        int style = pattern instanceof Integer ? (Integer) pattern : DateFormat.SHORT;
        return DateFormat.getDateInstance(style, locale);
    }

    public DateFormat resolveTimeFormat(Locale locale, Object pattern, Object fallback) {
        if (pattern instanceof String) {
            return new SimpleDateFormat((String) pattern, locale);
        }
        int style = pattern instanceof Integer ? (Integer) pattern : DateFormat.SHORT;
        return DateFormat.getTimeInstance(style, locale);
    }

    public DateFormat dateFormatterFor(Locale locale, int style) {
        return resolveDateFormat(locale, style, null);
    }

    /** The receipt formatter of a locale, made once per locale. */
    public static ReceiptFormatter forLocale(Locale locale) {
        Object formatter = ReceiptFormatter.cache.get(locale);
        if (formatter == null) {
            FormatSettings settings = new FormatSettings(locale, DateFormat.getDateInstance(DateFormat.SHORT, locale),
                    DateFormat.getTimeInstance(DateFormat.SHORT, locale), new CurrencyCodeStyle());
            formatter = new ReceiptFormatter(settings);
            Object existing = ReceiptFormatter.cache.putIfAbsent(locale, formatter);
            if (existing != null) {
                formatter = existing;
            }
        }
        return (ReceiptFormatter) formatter;
    }

    /** The built-in template of a locale; there is none besides the default template. */
    public Template load(LocaleKey key) {
        return null;
    }

    // ---- descriptions -------------------------------------------------------------------------

    public static void writeOptions(FormatBuilder builder, RequestOptions options, boolean compact) {
        builder.configure("options", String.valueOf(options), true, false);
    }

    public static void writePurchase(FormatBuilder builder, Purchase purchase, boolean force) {
        builder.configure("id", purchase.id, true, false);
        builder.configure("time", purchase.time, true, false);
        builder.configure("currency", String.valueOf(purchase.currency), true, false);
        builder.configure("price", String.valueOf(purchase.price), true, false);
        builder.configure("tax", String.valueOf(purchase.tax), true, false);
    }

    public static void writeStore(FormatBuilder builder, Store store, boolean force) {
        builder.configure("id", store.id, true, false);
        builder.configure("name", String.valueOf(store.name), true, false);
        builder.configure("code", String.valueOf(store.code), true, false);
        builder.configure("country", String.valueOf(store.country), true, false);
        builder.configure("city", String.valueOf(store.city), true, false);
        builder.configure("timeZone", String.valueOf(store.timeZoneId), true, false);
    }

    public static void writeTransaction(FormatBuilder builder, RefundResponse transaction, boolean force) {
        builder.configure("transaction", String.valueOf(transaction), true, false);
    }
}
