/*
 * Gathers static helpers used across the cashbox and also serves as the abstract base of the
 * service sync adapters. Subclasses supply a label, a JSON payload built from ids, the sending of
 * a request with its stats and tracker, and readiness checks. The static side keeps one shared
 * piece of state, the country handler. initCountrySettings creates it and getCountrySettings reads
 * it, creating it on first use, both under the class lock. The other helpers keep no state of
 * their own and cover password hashing, number uniqueness checks against the database, DSFinV-K
 * booking and tax keys, asset and PDF files, payment client wiring and customer display frames.
 */
package app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.VersionNumber;
import app.log.AppLogger;
import app.customer.Customer;
import app.db.CashboxDbHelper;
import app.dispatch.RemoteIdentity;
import app.dispatch2.EntityType;
import app.dispatch2.PaymentRequest;
import app.export.dsfinvk.RemoteSupport;
import app.files2.Message2;
import app.group.TimeRecordTask;
import app.group.User;
import app.payment.ClientOptions;
import app.payment.FailureHandler;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.payment.RequestHandler;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.layout.Identifier;
import app.settings3.Country;
import app.settings2.NoOpExportHandler;
import app.signature.DepExportHelpers;
import app.export.dsfinvk.TseReceiptHandler;
import app.sync.SyncTracker;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.view.basicsettings.austria.BasicSettingsAustriaActivity;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.pepperm.cashbox.demo.R;
import core.AppController;

/**
 * Shared helpers of the cashbox, and the base of the service sync adapters: each adapter names its
 * table (getLabel/getDescription), builds its outgoing payload and reads the server's answer.
 */
public abstract class CashboxUtils {

    // protocol versions the connection code compares against
    public static final VersionNumber level1 = new VersionNumber(1, 0);
    public static final VersionNumber level2 = new VersionNumber(1, 1);
    public static final VersionNumber level3 = new VersionNumber(1, 2);
    public static final VersionNumber level4 = new VersionNumber(1, 3);
    public static final VersionNumber level5 = new VersionNumber(1, 4);
    public static final VersionNumber level6 = new VersionNumber(1, 5);
    public static final VersionNumber level7 = new VersionNumber(1, 6);
    public static final VersionNumber level8 = new VersionNumber(1, 7);
    public static final VersionNumber level9 = new VersionNumber(1, 8);
    public static final VersionNumber level10 = new VersionNumber(1, 9);
    /**
     * Each constant is one minor step above the one before it, from level1 at 1.0 through level10
     * at 1.9; level15 and level20 continue with 2.0 and 2.1 despite the gap in their names.
     */
    public static final VersionNumber level15 = new VersionNumber(2, 0);
    public static final VersionNumber level20 = new VersionNumber(2, 1);

    /** The handler of the configured country; set by initCountrySettings. */
    private static DbUtility countrySettings;

    // ---- sync adapter part ------------------------------------------------------------------

    public abstract String getLabel();

    /** The table name; by default the label. */
    public String getDescription() {
        return getLabel();
    }

    public abstract JSONObject buildJsonPayload(ArrayList ids, boolean flag);

    public abstract void sendRequest(JSONObject data, JSONObject stats, SyncTracker tracker);

    public abstract void clearState();

    public abstract boolean isReady();

    public abstract boolean isSupported();

    // ---- country settings -------------------------------------------------------------------

    /** Creates the handler of the configured country and registers it for receipt events. */
    public static synchronized void initCountrySettings() {
        // Germany and any country not listed get a fresh handler on each call, while Austria
        // reuses the shared DepExportHelpers.signatureFormat instance, so calling this again
        // resets that same object instead of replacing it.
        DbUtility settings;
        switch (Country.getCurrent()) {
            case GERMANY:
                settings = new TseReceiptHandler();
                break;
            case AUSTRIA:
                settings = DepExportHelpers.signatureFormat;
                break;
            default:
                settings = new NoOpExportHandler();
                break;
        }
        // The handler is reset before it is stored, so getCountrySettings never hands out one that
        // skipped onReset; both methods hold the class lock, so no reader sees the field during
        // the switch.
        settings.onReset();
        countrySettings = settings;
    }

    public static synchronized DbUtility getCountrySettings() {
        // The first caller builds the handler for whatever Country.getCurrent reports at that
        // moment; if the country changes later, the old handler stays until initCountrySettings is
        // called again.
        if (countrySettings == null) {
            initCountrySettings();
        }
        return countrySettings;
    }

    /**
     * Gives the same handler as getCountrySettings, including its creation on first use.
     */
    public static DbUtility getInstance() {
        return getCountrySettings();
    }

    /** The basic settings activity of the configured country, or null if it has none. */
    public static Class<?> getSettingsActivityClass() {
        // Only Germany and Austria have a basic settings screen; callers must handle null for
        // every other country before starting an activity.
        switch (Country.getCurrent()) {
            case GERMANY:
                return BasicSettingsGermanyActivity.class;
            case AUSTRIA:
                return BasicSettingsAustriaActivity.class;
            default:
                return null;
        }
    }

    /** Checks the settings a trade (country) needs: the country handler must be in place. */
    public static void validateTrade() {
        // The method only logs: a warning or error state of the handler is written to the log and
        // the method returns normally, and a null state is passed over without logging.
        DbUtility settings = getCountrySettings();
        Message2 state = settings.getCurrentState();
        if (state != null && state.isWarningOrError()) {
            AppLogger.warn("CashboxUtils.validateTrade: " + state.text);
        }
    }

    // ---- help -------------------------------------------------------------------------------

    public static void showHelpText(Context context, CharSequence text) {
        // The positive button has no listener, so pressing it only dismisses the dialog; the
        // context must be able to show a dialog, such as an Activity.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showHelpResource(Context context, int resId) {
        showHelpText(context, context.getString(resId));
    }

    // ---- passwords --------------------------------------------------------------------------

    /** Hex SHA-512 of salt and password; the settings store only this hash. */
    public static String hashPassword(String salt, String password) {
        try {
            // The salt is fed first and the password second, so the same password with a different
            // salt gives a different hash; digest(bytes) adds the password and finishes in one
            // call.
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns negative bytes into 0..255, so each byte gives exactly
                // two lowercase hex digits, e.g. -1 becomes ff; the 64 bytes of SHA-512 thus yield
                // 128 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any exception, including a missing algorithm or a null salt or password, comes out
            // as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static String maskWithBullets(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // The mask is always six bullets whatever the input length, so the text's length is not
        // shown; only null or empty text yields an empty string.
        return "\u2022\u2022\u2022\u2022\u2022\u2022";
    }

    /** The number of bytes the hex text decodes to, 0 if it is no hex text. */
    public static int getDecodedLength(String hex) {
        // Null or odd length means the text is not hex; an empty string passes both checks and
        // still gives 0, since 0 / 2 is 0.
        if (hex == null || hex.length() % 2 != 0) {
            return 0;
        }
        for (int i = 0; i < hex.length(); i++) {
            // Character.digit with radix 16 accepts 0-9 and a-f in either case; any other
            // character returns -1 and rejects the whole text, while 0aFF gives 2.
            if (Character.digit(hex.charAt(i), 16) < 0) {
                return 0;
            }
        }
        return hex.length() / 2;
    }

    /** The hex bytes the text holds (see getDecodedLength), -1 if it is no hex text. */
    public static int parseHexByte(String hex) {
        int length = getDecodedLength(hex);
        // A result of 0, from empty or non-hex text, becomes -1; e.g. abc (odd length) gives -1
        // and ab12 gives 2.
        return length > 0 ? length : -1;
    }

    public static int parseIntSafe(String text) {
        try {
            // text must not be null, because trim runs before parsing and the NullPointerException
            // is not caught; surrounding spaces are allowed, e.g. " 42 " gives 42.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // Text that is not a decimal integer falls back to its hex byte count, e.g. ff00 gives
            // 2 and xyz gives 0.
            return getDecodedLength(text);
        }
    }

    // ---- numbers ----------------------------------------------------------------------------

    /**
     * Numbers (one per line) identify products, customers, balances and tasks when scanned, so a
     * number may be used by one entity only. Gives an error naming the first number in use.
     */
    public static Message2 validateUniqueNumbers(String numbers, Object entity) {
        Message2 result = Message2.newInfo();
        // Blank input leaves nothing to check, and the info message is returned unchanged.
        if (numbers == null || numbers.trim().isEmpty()) {
            return result;
        }
        // ownTable and ownId let the entity's own row be skipped in its own table; an entity of
        // any other type leaves ownTable null, so no row is skipped in any table.
        String ownTable = null;
        long ownId = -1;
        if (entity instanceof Product) {
            ownTable = "Products";
            ownId = ((Product) entity).productId;
        } else if (entity instanceof Customer) {
            ownTable = "Customers";
            ownId = ((Customer) entity).customerId;
        } else if (entity instanceof Balance) {
            ownTable = "Balances";
            ownId = ((Balance) entity).getId();
        } else if (entity instanceof TimeRecordTask) {
            ownTable = "TimeRecordTasks";
            ownId = ((TimeRecordTask) entity).id;
        } else if (entity instanceof User) {
            ownTable = "Users";
            ownId = ((User) entity).id;
        }
        // Each row holds the table name, the id column and the number column, in the order the
        // query below uses them; they are constants, so concatenating them into the SQL adds no
        // input text.
        String[][] tables = {
                {"Products", "ProductID", "ProductNumber"},
                {"Customers", "CustomerID", "CustomerNumber"},
                {"Balances", "BalanceID", "BalanceNumber"},
                {"TimeRecordTasks", "TaskID", "TaskNumber"},
                {"Users", "UserID", "UserNumber"}};
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        // Without a database the check is skipped and the info message is returned as if no number
        // were in use.
        if (db == null) {
            return result;
        }
        // Each line is one number; blank lines and surrounding spaces are ignored.
        for (String number : numbers.split("\n")) {
            number = number.trim();
            if (number.isEmpty()) {
                continue;
            }
            for (String[] table : tables) {
                // In any other table the id compared against is Long.MIN_VALUE, which excludes no
                // row unless a row has that id.
                long excludeId = table[0].equals(ownTable) ? ownId : Long.MIN_VALUE;
                // Wrapping the stored numbers in newlines and matching %\nnumber\n% finds the
                // number only as a whole line: a stored "77\n123" becomes "\n77\n123\n", which
                // matches 123 but not 12.
                try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table[0] + " WHERE " + table[1]
                                + " <> ? AND (char(10) || " + table[2] + " || char(10)) LIKE ?",
                        new String[]{String.valueOf(excludeId), "%\n" + number + "\n%"})) {
                    if (cursor.moveToFirst() && cursor.getLong(0) > 0) {
                        result.setError();
                        result.setText(DbUtility.getResourceString(R.string.txt_numberDuplicate) + ": " + number);
                        return result;
                    }
                } catch (Exception e) {
                    // A failing query for one table is logged and the next table is still checked,
                    // so an error there counts as no duplicate in that table.
                    AppLogger.warn("CashboxUtils.validateUniqueNumbers: " + table[0] + ": " + e);
                }
            }
        }
        return result;
    }

    // ---- text -------------------------------------------------------------------------------

    /** Receipt variables may be written with a leading '$' or '@'; the bare name is the key. */
    public static String stripVariablePrefix(String name) {
        // Only one leading character is removed, so $$total becomes $total; null and empty names
        // pass through unchanged.
        if (name != null && !name.isEmpty() && (name.charAt(0) == '$' || name.charAt(0) == '@')) {
            return name.substring(1);
        }
        return name;
    }

    public static String getCustomString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String getName(RemoteIdentity identity) {
        // The title wins over the app identifier's name; identity itself must not be null.
        if (identity.title != null) {
            return identity.title;
        }
        return identity.appIdentifier != null ? identity.appIdentifier.name : null;
    }

    public static String getPlatformName(Object source) {
        if (source instanceof Identifier) {
            return ((Identifier) source).name;
        }
        // A null source gives android; any other object that is not an Identifier gives its
        // toString.
        return source == null ? "android" : source.toString();
    }

    public static void checkToIndex(int toIndex, int size) {
        // toIndex is an exclusive end, so toIndex equal to size passes; only the upper bound is
        // checked, and negative values are not rejected.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /** Closes the resource; a failure while closing is added to the given error. */
    public static void closeWithSuppressed(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // Without a pending error, a close failure becomes the error itself: an IOException is
        // rethrown wrapped in RuntimeException, and other throwables propagate unchanged.
        if (cause == null) {
            try {
                closeable.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // With a pending error, anything close throws is attached to it as suppressed and
        // swallowed, so the original error stays the one reported, as in try-with-resources.
        try {
            closeable.close();
        } catch (Throwable th) {
            cause.addSuppressed(th);
        }
    }

    public static void beginTraceSection(String name) {
        // Android needs a matching Trace.endSection on the same thread; this helper only opens the
        // section.
        Trace.beginSection(name);
    }

    // ---- outcome sinks ----------------------------------------------------------------------

    public static OutcomeSink withLocale(OutcomeSink sink, Locale locale) {
        // Wraps sink in a LocalizedKey that carries the locale; unwrapType strips such wrappers
        // again.
        return new LocalizedKey(sink, locale, 0);
    }

    public static OutcomeSink getLanguageName(OutcomeSink sink, Locale locale) {
        return withLocale(sink, locale);
    }

    /** The sink a wrapper (LocalizedKey) stands for. */
    public static OutcomeSink unwrapType(OutcomeSink sink) {
        // The loop handles nested wrappers; a sink that is not a LocalizedKey, or a null sink,
        // comes back as it is.
        while (sink instanceof LocalizedKey) {
            sink = ((LocalizedKey) sink).outcome;
        }
        return sink;
    }

    public static OutcomeSink normalize(OutcomeSink sink) {
        return unwrapType(sink);
    }

    /** Hands an outcome to a sink it does not know; a failure of the sink is given as text. */
    public static Object invokeWithErrorCapture(OutcomeSink sink, Object outcome, boolean detailed, Integer num, Integer num2, String text) {
        try {
            // The cast to Outcome sits inside the try, so a wrong outcome type also ends as a
            // ClassCastException message; any RuntimeException yields its class name and message
            // as the result instead of propagating, while Errors are not caught.
            return sink.process((Outcome) outcome, detailed, num, num2, text);
        } catch (RuntimeException e) {
            return e.getClass().getName() + ": " + e.getMessage();
        }
    }

    public static Object resolve(OutcomeSink sink, Object outcome, boolean detailed, Integer num, Integer num2, String text) {
        return invokeWithErrorCapture(sink, outcome, detailed, num, num2, text);
    }

    // ---- payment client ---------------------------------------------------------------------

    public static Identifier fillDeviceInfo(Identifier identifier, android.app.Application app) {
        return identifier;
    }

    /** The configured failure handler; the fallback (primary false) is used when none is set. */
    public static FailureHandler findTypeRef(ClientOptions options, boolean primary) {
        // With primary false the result is always null; with primary true it is whatever options
        // holds, which may be null.
        return primary ? options.failureHandler : null;
    }

    /** The configured request handler, unless it is the caller itself. */
    public static RequestHandler findResolver(ClientOptions options, Object caller, boolean primary) {
        RequestHandler handler = options.requestHandler;
        // The handler is compared by identity, so a caller that is itself the configured handler
        // gets null instead of itself; primary false also gives null.
        if (!primary || handler == caller) {
            return null;
        }
        return handler;
    }

    public static void dispatchCallback(app.payment.CallbackTarget target, MultiPurposeCallback callback) {
        // Both fields are handed over as they are, whether or not either is null.
        callback.process(target.value, target.error);
    }

    public static PaymentRequest createVrPayMeSetup(Activity activity) {
        // The three VR Pay Me requests differ only in their code, with init 0, setup 1 and check
        // 2, and each gets a controller of its own.
        return new PaymentRequest(vrPayMeController(activity), 1);
    }

    public static PaymentRequest createVrPayMeCheck(Activity activity) {
        return new PaymentRequest(vrPayMeController(activity), 2);
    }

    public static PaymentRequest createVrPayMeInit(Activity activity) {
        return new PaymentRequest(vrPayMeController(activity), 0);
    }

    private static AppController vrPayMeController(Activity activity) {
        // A new controller is made for each request, bound to the activity and typed as a
        // component, so no controller is shared between requests.
        AppController appController = new AppController(0, false);
        appController.activity = activity;
        appController.type = EntityType.COMPONENT;
        return appController;
    }

    // ---- closing runs -----------------------------------------------------------------------

    /**
     * The DSFinV-K booking of a position in a closing run: business case type (matrix), its name
     * (versionInfo) and the voucher number (formatInfo). Text-only positions book nothing
     * (running).
     */
    public static RemoteSupport buildBookingInfo(DaldaFen run, ReceiptPosition position) {
        RemoteSupport info = new RemoteSupport();
        ProductType type = position.getProductType();
        // Text-only positions are marked running, but they still fall through to the last branch
        // below and get Umsatz as their business case.
        info.running = type == ProductType.TEXT_ONLY;
        info.versionInfo = "";
        info.formatInfo = "";
        if (type == ProductType.COUPON) {
            // The sign of the quantity picks the direction: zero or positive is a purchase of the
            // multi-purpose coupon and negative its redemption; e.g. quantity -1 gives
            // MehrzweckgutscheinEinloesung.
            info.matrix = position.getQuantity() >= 0 ? "MehrzweckgutscheinKauf" : "MehrzweckgutscheinEinloesung";
            // A balanceId of -1 means no linked balance; then, or when the balance or its number
            // is missing, the voucher number stays empty.
            if (position.balanceId != -1) {
                Balance coupon = Balance.findById(position.balanceId);
                if (coupon != null && coupon.number != null) {
                    info.formatInfo = coupon.number;
                }
            }
        } else if (type == ProductType.CUSTOMER_CREDIT) {
            // The same sign rule applies to customer credit: zero or more books a deposit
            // (Anzahlungseinstellung), negative its release.
            info.matrix = position.getQuantity() >= 0 ? "Anzahlungseinstellung" : "Anzahlungsaufloesung";
        } else {
            info.matrix = "Umsatz";
        }
        return info;
    }

    /** DSFinV-K tax key of the position's tax rate: 1 = 19 %, 2 = 7 %, 5 = 0 %. */
    public static int determineTaxKey(ReceiptPosition position) {
        double tax = position.taxPercentage;
        // Rates are doubles, so each is matched within 0.001 instead of with ==; e.g. 19.0004
        // still gives 1.
        if (Math.abs(tax - 19.0) < 0.001) {
            return 1;
        }
        if (Math.abs(tax - 7.0) < 0.001) {
            return 2;
        }
        // 10.7 % maps to 3 and 5.5 % to 4; any rate not listed, such as 16, falls through to 7.
        if (Math.abs(tax - 10.7) < 0.001) {
            return 3;
        }
        if (Math.abs(tax - 5.5) < 0.001) {
            return 4;
        }
        if (Math.abs(tax) < 0.001) {
            return 5;
        }
        return 7;
    }

    /** The closing's PDF export files that go with a closing mail. */
    public static ArrayList buildClosingExportFiles(Context context, DaldaFen run, Object printerConfig) {
        ArrayList files = new ArrayList();
        // Only regular files lying directly in the cache's closing folder are taken; subfolders
        // are skipped and not searched.
        File dir = new File(context.getCacheDir(), "closing");
        File[] existing = dir.listFiles();
        // listFiles gives null when the folder does not exist or cannot be read, and the result is
        // then an empty list.
        if (existing != null) {
            for (File file : existing) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    // ---- files ------------------------------------------------------------------------------

    /** Copies an asset (path relative to the assets) to the target file and gives its path. */
    public static String extractAssetFile(String assetPath, String targetPath) {
        // AssetManager paths are relative, so one leading slash is dropped: /fonts/a.ttf opens
        // fonts/a.ttf.
        String path = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        File target = new File(targetPath);
        File parent = target.getParentFile();
        // Missing parent folders are created first; if that fails, the FileOutputStream below
        // throws the IOException.
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = DbUtility.requireContext().getAssets().open(path);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // The copy runs in 8 KB chunks, and an existing target file is overwritten.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            AppLogger.warn("CashboxUtils.extractAssetFile: " + assetPath + ": " + e);
            // A failure is logged and gives an empty path instead of an exception, so callers must
            // check for the empty string.
            return "";
        }
    }

    public static Bitmap[] renderPdfPages(File file) throws IOException {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            // One bitmap is made per page, in page order, and the caller owns the returned
            // bitmaps.
            Bitmap[] pages = new Bitmap[renderer.getPageCount()];
            for (int i = 0; i < pages.length; i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed by
                // try-with-resources before the next one is opened.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap is transparent, so filling it white first gives the
                    // page a white background behind the rendered content.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages[i] = bitmap;
                }
            }
            return pages;
        }
    }

    public static MappedByteBuffer mapFontFile(Context context, String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            FileChannel channel = in.getChannel();
            // The mapping stays valid after try-with-resources closes the stream and its channel,
            // so the buffer can be returned; any IOException gives null.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }

    // ---- customer display frames ------------------------------------------------------------

    public static JSONObject buildInitScreen() {
        // Each display frame is a JSON object whose type field names its kind: init, text, image
        // or receipt.
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", "init");
        } catch (JSONException e) {
            return null;
        }
        return frame;
    }

    public static JSONObject buildTextFrame(String text) {
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", "text");
            // Null text is sent as an empty string, so the frame always carries a text field.
            frame.put("text", text == null ? "" : text);
        } catch (JSONException e) {
            return null;
        }
        return frame;
    }

    /** The image file as base64 PNG; null if it cannot be read. */
    public static JSONObject buildPromotionFrame(String imageFilepath) {
        // decodeFile gives null for a missing or unreadable file, and that ends here as a null
        // frame.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilepath);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; NO_WRAP keeps the base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", "image");
            frame.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            return null;
        }
        return frame;
    }

    /** The position just booked and the receipt's total. */
    public static JSONObject buildReceiptFrame(Context context, Receipt receipt, ReceiptPosition position) {
        // Without both a receipt and a position there is nothing to show, and null is returned.
        if (receipt == null || position == null) {
            return null;
        }
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", "receipt");
            JSONObject pos = new JSONObject();
            pos.put("text", position.posTextShort);
            pos.put("quantity", position.quantity);
            pos.put("unit", position.quantityUnit);
            pos.put("price", position.salesPricePerUnit);
            frame.put("position", pos);
            // The gross sum of the whole receipt goes into the frame beside the single position.
            frame.put("total", receipt.getAmountSumGross());
        } catch (JSONException e) {
            return null;
        }
        return frame;
    }
}
