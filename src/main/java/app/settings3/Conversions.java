/*
 * Static helpers that turn small integer codes into strings, resource IDs or digit counts and
 * back, plus thin wrappers that build strings and forward calls to Android, POI and XMLBeans
 * objects. Most switch mappers throw NullPointerException for any code they do not list. The
 * exceptions are typeName, which returns the text "null", and typeFromName, which throws
 * IllegalArgumentException for an unknown name. chartName and chartFromName are inverses over
 * codes 1 to 3. typeFromName parses the same IN/OUT words that PaymentBookingTemplate writes when
 * it saves templates.
 */
package app.settings3;

import javax.xml.namespace.QName;

import android.content.Context;

import enums.BarcodeTypes;

import com.pepperm.cashbox.demo.R;

import java.io.PrintStream;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.util.HexDump;
import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.SchemaComponent;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.impl.values.TypeStore;

public abstract class Conversions {
    /**
     * Maps codes 1 to 20 to fixed four-character strings. Codes 6 and 7 share one result, and any
     * other code, including 0 or a negative value, throws NullPointerException.
     */
    public static String codeForChart(final int chart) {
        switch (chart) {
            case 1:
                return "0001";
            case 2:
                return "0005";
            case 3:
                return "0907";
            case 4:
                return "0009";
            case 5:
                return "0011";
            case 6:
            case 7:
                return "0013";
            case 8:
                return "0015";
            case 9:
                return "0027";
            case 10:
                return "0029";
            case 11:
                return "9043";
            case 12:
                return "0017";
            case 13:
                return "5747";
            case 14:
                return "0002";
            case 15:
                return "7976";
            case 16:
                return "0034";
            case 17:
                return "2667";
            case 18:
                return "2668";
            case 19:
                return "4544";
            case 20:
                return "0033";
            default:
                throw new NullPointerException();
        }
    }

    /**
     * The match is exact and case-sensitive, so "in" or " IN" falls through to
     * IllegalArgumentException. PaymentBookingTemplate.loadAll catches that exception and keeps
     * type 1, but a null name raises NullPointerException instead.
     */
    public static int typeFromName(final String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else if (name.equals("IN")) {
            return 1;
        } else if (name.equals("OUT")) {
            return 2;
        } else {
            throw new IllegalArgumentException("No enum constant com.brideto.cashbox.model.PaymentBookingTemplate.Type." + name);
        }
    }

    /**
     * Code 1 returns 0, meaning no string resource. Codes 2 and 3 return label resources, and
     * anything else throws.
     */
    public static int labelResForChart(final int chart) {
        switch (chart) {
            case 1:
                return 0;
            case 2:
                return R.string.lbl_accountingSystemSKR03;
            case 3:
                return R.string.lbl_accountingSystemSKR04;
            default:
                throw new NullPointerException();
        }
    }

    /**
     * Maps codes 1 to 5 to 10, 20, 30, 40 and 99. Callers must stay within that range, since other
     * codes throw.
     */
    public static int digitsForChart(final int chart) {
        switch (chart) {
            case 1:
                return 10;
            case 2:
                return 20;
            case 3:
                return 30;
            case 4:
                return 40;
            case 5:
                return 99;
            default:
                throw new NullPointerException();
        }
    }

    /**
     * Unknown codes return the four-letter string "null", not a null reference, so callers cannot
     * use a null check to detect them.
     */
    public static String typeName(final int type) {
        switch (type) {
            case 1:
                return "NONE";
            case 2:
                return "STRING";
            case 3:
                return "NAME";
            case 4:
                return "LITERAL";
            case 5:
                return "REAL";
            case 6:
                return "INTEGER";
            case 7:
                return "START_ARRAY";
            case 8:
                return "END_ARRAY";
            case 9:
                return "START_PROC";
            case 10:
                return "END_PROC";
            case 11:
                return "START_DICT";
            case 12:
                return "END_DICT";
            case 13:
                return "CHARSTRING";
            default:
                return "null";
        }
    }

    /**
     * Subtracts the offset, divides using integer division truncated toward zero, then adds the
     * base. For example, (25 - 5) / 10 + 1 gives 3. A divisor of 0 throws ArithmeticException.
     */
    public static int mapIndex(final int value, final int offset, final int divisor, final int base) {
        return (value - offset) / divisor + base;
    }

    /**
     * Null or empty input skips the search and yields 1. Otherwise each value from
     * BarcodeTypes.ordinals(3) is passed to chartName, which throws for anything outside 1 to 3,
     * and the first exact name match is returned. If nothing matches, the result also falls back
     * to 1.
     */
    public static int chartFromName(final String name) {
        if (name != null && name.isEmpty() == false) {
            for (final int chart : BarcodeTypes.ordinals(3)) {
                if (chartName(chart).equals(name)) {
                    return chart;
                }
            }
        }
        return 1;
    }

    /**
     * Removes the element at position index - offset (index 7 with offset 2 removes position 5).
     * It returns left + right, which does not depend on the removal.
     */
    public static int removeNamedElement(final int index, final int offset, final TypeStore store, final QName name, final int left, final int right) {
        store.remove_element(name, index - offset);
        return left + right;
    }

    /**
     * Same as removeNamedElement, but matches elements by a name set instead of a single name.
     */
    public static int removeSetElement(final int index, final int offset, final TypeStore store, final QNameSet set, final int left, final int right) {
        store.remove_element(set, index - offset);
        return left + right;
    }

    /**
     * Builds prefix, then value, then suffix: (5, "a", "b") gives "a5b". A null prefix makes the
     * StringBuffer constructor throw NullPointerException.
     */
    public static String concatWithInt(final int value, final String prefix, final String suffix) {
        final StringBuffer buffer = new StringBuffer(prefix);
        buffer.append(value);
        buffer.append(suffix);
        return buffer.toString();
    }

    /**
     * Appends lowercase hex without leading zeros (255 gives "ff", -1 gives "ffffffff"). It
     * mutates the caller's buffer and returns the buffer's whole contents.
     */
    public static String appendHex(final int value, final StringBuffer buffer) {
        buffer.append(Integer.toHexString(value));
        return buffer.toString();
    }

    /**
     * The class name goes into the caller's builder, but the return value is only the exception
     * message, which may be null.
     */
    public static String describeException(final Exception exception, final StringBuilder builder) {
        builder.append(exception.getClass().getName());
        return exception.getMessage();
    }

    public static String appendExceptionInfo(final Exception exception, final StringBuilder builder) {
        return describeException(exception, builder);
    }

    /**
     * Joins five strings in parameter order. The first part seeds the buffer, so it must not be
     * null.
     */
    public static String concatFive(final String part1, final String part2, final String part3, final String part4, final String part5) {
        final StringBuffer buffer = new StringBuffer(part1);
        buffer.append(part2);
        buffer.append(part3);
        buffer.append(part4);
        buffer.append(part5);
        return buffer.toString();
    }

    /**
     * Appends the number before the text, the reverse of the parameter order, and returns the
     * buffer's full contents.
     */
    public static String appendIntAndString(final StringBuffer buffer, final String text, final int value) {
        buffer.append(value);
        buffer.append(text);
        return buffer.toString();
    }

    public static String appendTwoStrings(final StringBuffer buffer, final String first, final String second) {
        buffer.append(first);
        buffer.append(second);
        return buffer.toString();
    }

    /**
     * Uses the runtime class of obj, so a subclass instance reports its own name. A null obj
     * throws NullPointerException.
     */
    public static String appendClassName(final ValueEval obj, final StringBuilder builder, final String suffix) {
        builder.append(obj.getClass().getName());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Starts from an empty buffer, so a null value is appended as the text "null" instead of
     * throwing.
     */
    public static StringBuffer newBufferOf(final String value) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        return buffer;
    }

    public static StringBuffer newBufferOfThree(final String first, final String second, final String third) {
        final StringBuffer buffer = new StringBuffer(first);
        buffer.append(second);
        buffer.append(third);
        return buffer;
    }

    /**
     * Returns the error without throwing it. The caller must throw the result so that the original
     * exception remains reachable as its cause.
     */
    public static Throwable wrapNotFound(final ClassNotFoundException exception) {
        final Throwable error = new NoClassDefFoundError();
        error.initCause(exception);
        return error;
    }

    /**
     * Loads the type system through the class loader of clazz at the given subpath, then resolves
     * the named handle in it.
     */
    public static SchemaComponent resolveSchemaHandle(final Class clazz, final String systemSubpath, final String name) {
        return XmlBeans.typeSystemForClassLoader(clazz.getClassLoader(), systemSubpath).resolveHandle(name);
    }

    /**
     * Writes the text of resource A, then the separator, then the text of resource B, into the
     * caller's builder.
     */
    public static void appendResources(final Context context, final int resIdA, final StringBuilder builder, final String separator, final int resIdB) {
        builder.append(context.getString(resIdA));
        builder.append(separator);
        builder.append(context.getString(resIdB));
    }

    public static void appendClassNameTo(final Class klass, final StringBuffer buffer, final String suffix) {
        buffer.append(klass.getName());
        buffer.append(suffix);
    }

    /**
     * Prints prefix followed by value as one line, for example ("n=", 3) prints "n=3".
     */
    public static void printLine(final String prefix, final int value, final PrintStream stream) {
        final StringBuilder line = new StringBuilder(prefix);
        line.append(value);
        stream.println(line.toString());
    }

    /**
     * Appends POI's hex form of value followed by the suffix.
     */
    public static void appendHexShort(final StringBuffer buffer, final String suffix, final int value) {
        buffer.append(HexDump.shortToHex(value));
        buffer.append(suffix);
    }

    /**
     * The number goes first, followed by the three strings in order.
     */
    public static void appendFourParts(final StringBuilder builder, final int value, final String first, final String second, final String third) {
        builder.append(value);
        builder.append(first);
        builder.append(second);
        builder.append(third);
    }

    /**
     * Sets font, number format, cell options and alignment on the record; setIndentAndPalette sets
     * the remaining four option fields.
     */
    public static void setFontAndFormat(final ExtendedFormatRecord record, final short fontIndex, final short formatIndex, final short cellOptions, final short alignmentOptions) {
        record.setFontIndex(fontIndex);
        record.setFormatIndex(formatIndex);
        record.setCellOptions(cellOptions);
        record.setAlignmentOptions(alignmentOptions);
    }

    public static void setIndentAndPalette(final ExtendedFormatRecord record, final short indentOptions, final short borderOptions, final short paletteOptions, final short adtlPaletteOptions) {
        record.setIndentionOptions(indentOptions);
        record.setBorderOptions(borderOptions);
        record.setPaletteOptions(paletteOptions);
        record.setAdtlPaletteOptions(adtlPaletteOptions);
    }

    /**
     * Inverse of chartFromName for codes 1 to 3. Any other code throws NullPointerException.
     */
    public static String chartName(final int table) {
        switch (table) {
            case 1:
                return "NONE";
            case 2:
                return "SKR03";
            case 3:
                return "SKR04";
            default:
                throw new NullPointerException();
        }
    }

}
