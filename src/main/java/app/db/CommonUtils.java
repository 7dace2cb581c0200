/*
 * Static helpers with no shared state, grouped in one class. They fall into a few kinds:
 * string-to-code parsers that throw on unknown names, small int-to-value tables that throw
 * NullPointerException (through throw null) outside their range, and a parity test chosen by a
 * selection type. Others build strings and resource text, throw NullPointerException on zero,
 * style a list row, store a labelled field's text in a setting and run four SQL statements.
 * typeFromName depends on attachmentTypeName, and appendTexts, appendAndLog and appendLicenseText
 * share one append order.
 */
package app.db;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.config.ConfigKey;
import app.database.DBManager;
import app.files2.Message2;
import app.log.AppLogger;
import app.settings3.SettingKey;
import enums.BarcodeTypes;
import support.types.ObjectUtils;
import logging.ExceptionLogger;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class CommonUtils {

    /**
     * Maps each of nine step names to 1..9 in the listed order, so "PREVIEW" gives 3; matching is
     * exact and case-sensitive. A null name throws NullPointerException, and any other string
     * throws IllegalArgumentException whose message ends with the name.
     */
    public static int parseStep(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("LOCK_RECEIPTS")) {
            return 1;
        } else if (name.equals("OPEN_RECEIPTS")) {
            return 2;
        } else if (name.equals("PREVIEW")) {
            return 3;
        } else if (name.equals("COUNT_CASH")) {
            return 4;
        } else if (name.equals("PAYMENT")) {
            return 5;
        } else if (name.equals("MEMO")) {
            return 6;
        } else if (name.equals("FINAL_CHECK")) {
            return 7;
        } else if (name.equals("FINISH")) {
            return 8;
        } else if (name.equals("CLOSE")) {
            return 9;
        } else {
            throw new IllegalArgumentException("No enum constant com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity.Step." + name);
        }
    }


    /**
     * Picks one of eight parity tests on the pair (i, i2) by selectionType 1 to 7; every other
     * type, 0 and 8 included, uses the last formula. Example: type 5 with i=3, i2=4 gives (1 + 1)
     * % 2 == 0, so true; type 7 with i=2, i2=2 gives 4 % 6 = 4, not below 3, so false.
     */
    public static boolean isSelected(int selectionType, int i, int i2) {
        if (selectionType == 1) {
            return (i + i2) % 2 == 0;
        }
        if (selectionType == 2) {
            return i % 2 == 0;
        }
        if (selectionType == 3) {
            return i2 % 3 == 0;
        }
        if (selectionType == 4) {
            return (i + i2) % 3 == 0;
        }
        if (selectionType == 5) {
            return ((i / 2) + (i2 / 3)) % 2 == 0;
        }
        if (selectionType == 6) {
            return (i * i2) % 6 == 0;
        }
        if (selectionType == 7) {
            return (i * i2) % 6 < 3;
        }
        // Fallback: for i=1, i2=2 this is (2 % 3) + 3 = 5, which is odd, so false.
        return (((i * i2) % 3) + (i + i2)) % 2 == 0;
    }


    /**
     * Returns the first code from BarcodeTypes.codesFor(3) whose attachmentTypeName equals name,
     * or 0 when none does; a null name matches nothing and also yields 0. attachmentTypeName
     * throws NullPointerException for codes outside 1..3, so every code the loop reaches before a
     * match must lie in that range.
     */
    public static int typeFromName(String name) {
        for (int type : BarcodeTypes.codesFor(3)) {
            if (attachmentTypeName(type).equals(name)) return type;
        }

        return 0;
    }


    /**
     * Picks one of three string resources for type 1, 2 or 3 and resolves it through the given
     * context; any other type throws NullPointerException before any lookup.
     */
    public static final String getElsterLabel(Context context, int type) {
        int resId;
        if (type == 1) {
            resId = R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelSD;
        } else if (type == 2) {
            resId = R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelUSB;
        } else if (type == 3) {
            resId = R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelCloud;
        } else {
            throw null;
        }
        return context.getString(resId);
    }


    /**
     * Levels 1 to 4 map to 10 * (level - 1), that is 0, 10, 20 and 30; any other level throws
     * NullPointerException.
     */
    public static int timeoutForLevel(int level) {
        if (level == 1) return 0;
        if (level == 2) return 10;
        if (level == 3) return 20;
        if (level == 4) return 30;
        throw null;
    }


    /**
     * Steps 1 to 7 map to 10 * (step - 1), so step 4 gives 30 and step 7 gives 60; other steps
     * throw NullPointerException.
     */
    public static int percentForStep(int step) {
        if (step == 1) return 0;
        if (step == 2) return 10;
        if (step == 3) return 20;
        if (step == 4) return 30;
        if (step == 5) return 40;
        if (step == 6) return 50;
        if (step == 7) return 60;
        throw null;
    }


    /**
     * Levels 1 to 4 give 0, 2, 3 and 4, but level 5 jumps to 100, so the value is not linear in
     * the level; other levels throw NullPointerException.
     */
    public static int weightForLevel(int level) {
        if (level == 1) return 0;
        if (level == 2) return 2;
        if (level == 3) return 3;
        if (level == 4) return 4;
        if (level == 5) return 100;
        throw null;
    }


    /**
     * Inverse of the lookup in typeFromName: types 1 to 3 give the lowercase names, and any other
     * type throws NullPointerException.
     */
    public static String attachmentTypeName(int type) {
        if (type == 1) return "printout";
        if (type == 2) return "image";
        if (type == 3) return "attachment";
        throw null;
    }


    /**
     * Returns a string resource id, not text, for payment types 1 to 3; callers resolve it with a
     * context. Other types throw NullPointerException.
     */
    public static int paymentLabelRes(int paymentType) {
        if (paymentType == 1) return R.string.lbl_warehouse;
        if (paymentType == 2) return R.string.lbl_coupon;
        if (paymentType == 3) return R.string.lbl_credit;
        throw null;
    }


    /**
     * Logs text under tag first, then returns a new error message that carries only messageRes;
     * tag and text are not stored in it.
     */
    public static Message2 createRuntimeRequest(int messageRes, String tag, String text) {
        AppLogger.wtfTagged(tag, text);
        Message2 m = Message2.newError();
        m.setResource(messageRes);
        return m;
    }


    /**
     * Order is s, a, s2, b: concatWithInts(3, 5, "x=", ",y=") gives "x=3,y=5". A null s throws
     * NullPointerException from the StringBuilder constructor, while a null s2 is appended as
     * "null".
     */
    public static String concatWithInts(int a, int b, String s, String s2) {
        return new StringBuilder(s).append(a).append(s2).append(b).toString();
    }


    /**
     * concatWithLong(42L, "id") gives "id42"; s must not be null.
     */
    public static String concatWithLong(long l, String s) {
        return new StringBuilder(s).append(l).toString();
    }


    /**
     * Joins the five strings in argument order; only s must be non-null, and later nulls appear as
     * "null".
     */
    public static String concatFive(String s, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s).append(s2).append(s3).append(s4).append(s5).toString();
    }


    /**
     * Appends to the caller's builder, so sb is changed and the result includes whatever it held
     * before: sb holding "A" with "b", "c", "d", "e" returns "Abcde".
     */
    public static String appendAll(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        String result = sb.toString();
        return result;
    }

    public static ConfigKey newPair(String key1, String key2) {
        new ConfigKey(key1, true);
        return new ConfigKey(key2, true);
    }


    public static ConfigKey newTriple(String key1, String key2, String key3) {
        new ConfigKey(key1, true);
        new ConfigKey(key2, true);
        return new ConfigKey(key3, true);
    }

    /**
     * Zero is reported as a NullPointerException, with its origin marked as ObjectUtils.
     */
    public static void requireNonZero(int value) {
        // Any non-zero value, negative ones included, returns with no effect.
        if (value == 0) {
            NullPointerException e = new NullPointerException();
            ObjectUtils.sanitizeStackTrace(e, ObjectUtils.class.getName());
            throw e;
        }
    }


    public static void checkParamNotNull(int paramCount, String paramName) {
        // Only a count of zero fails; any other value returns at once.
        if (paramCount == 0) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = ObjectUtils.class.getName();

            // skip the frames up to and inside the checking class to find the caller
            int depth = 0;
            while (!stack[depth].getClassName().equals(className)) depth++;
            while (stack[depth].getClassName().equals(className)) depth++;

            // The frame just past the last ObjectUtils frame names the method in the message,
            // which reads "Parameter specified as non-null is null: method <class>.<method>,
            // parameter <paramName>".
            StackTraceElement element = stack[depth];
            String className2 = element.getClassName();
            String msg = ExceptionLogger.describe("Parameter specified as non-null is null: method ",
                        className2, ".", element.getMethodName(), ", parameter ").append(paramName).toString();
            NullPointerException e = new NullPointerException(msg);
            ObjectUtils.sanitizeStackTrace(e, ObjectUtils.class.getName());
            throw e;
        }
    }


    /**
     * Logs the whole builder, including anything sb held before this call.
     */
    // appends the first text, str and the second text, as appendAndLog does, without logging
    public static void appendTexts(Context context, int resId1, StringBuilder sb, String str, int resId2) {
        sb.append(context.getString(resId1)).append(str).append(context.getString(resId2));
    }

    /**
     * Resolves and appends in the same order as appendTexts, then passes the builder's full text
     * to DBManager.logMessage once, after both resource strings are in.
     */
    public static void appendAndLog(Context context, int resId1, StringBuilder sb, String str, int resId2) {
        String part1 = context.getString(resId1);
        sb.append(part1);
        sb.append(str);
        String part2 = context.getString(resId2);
        sb.append(part2);
        DBManager.logMessage(sb.toString());
    }


    /**
     * withAlpha applies alpha (0 to 255) to every state of the text colour list. The visibility
     * argument is a View constant such as 0 (VISIBLE) or 8 (GONE), and ProductGroupListAdapter
     * passes exactly those pairs.
     */
    public static void applyEnabledStyle(TextView textView, int alpha, View diagonalStrokeView, int diagonalStrokeVisibility) {
        textView.setTextColor(textView.getTextColors().withAlpha(alpha));
        diagonalStrokeView.setVisibility(diagonalStrokeVisibility);
    }


    /**
     * Same append order as appendTexts, but the strings are resolved through a LicenseActivity;
     * nothing is logged.
     */
    public static void appendLicenseText(LicenseActivity context, int resId1, StringBuilder sb, String str, int resId2) {
        String part1 = context.getString(resId1);
        sb.append(part1);
        sb.append(str);
        String part2 = context.getString(resId2);
        sb.append(part2);
    }


    /**
     * Reads the field's text with silently passed to getTextSilently, converts it to a String and
     * stores it in key with the byPlugin flag.
     */
    public static void saveLabelText(EditTextWithLabel editText, boolean silently, SettingKey key, boolean byPlugin) {
        String text = editText.getTextSilently(silently).toString();
        key.setValue(text, byPlugin);
    }


    /**
     * Returns normally only for null; any non-null value throws ClassCastException.
     */
    public static void rejectNonNull(Object value) {
        if (value != null) throw new ClassCastException();
    }

    public static void asListener(Object value) {
        // Delegates to rejectNonNull, so it too throws for every non-null value.
        rejectNonNull(value);
    }


    /**
     * Runs the four statements in argument order. If one throws, the later ones are skipped and
     * the earlier ones stay applied unless the caller wraps this in a transaction.
     */
    public static void executeAll(SQLiteDatabase db, String sql1, String sql2, String sql3, String sql4) {
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
    }


    /**
     * Returns an SQL ordering keyword: 1 for ascending, 2 for descending; other values throw
     * NullPointerException.
     */
    public static String sortOrderSql(int order) {
        if (order == 1) return "ASC";
        if (order == 2) return "DESC";
        throw null;
    }


    /**
     * Codes 1 to 5 give the upper-case names; other codes throw NullPointerException.
     */
    public static String typeNameFromCode(int code) {
        if (code == 1) return "QRCODE";
        if (code == 2) return "OCR";
        if (code == 3) return "LINK";
        if (code == 4) return "PROTOCOL";
        if (code == 5) return "TEXT";
        throw null;
    }


    /**
     * Maps four result names to 1..4 (SUCCEEDED 1 through ABORTED 4), with exact, case-sensitive
     * matching. A null name throws NullPointerException, and other strings throw
     * IllegalArgumentException ending with the name.
     */
    public static int parseResult(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("SUCCEEDED")) {
            return 1;
        } else if (name.equals("ACK")) {
            return 2;
        } else if (name.equals("FAILED")) {
            return 3;
        } else if (name.equals("ABORTED")) {
            return 4;
        } else {
            throw new IllegalArgumentException("No enum constant io.softpay.client.meta.n.n." + name);
        }
    }
}
