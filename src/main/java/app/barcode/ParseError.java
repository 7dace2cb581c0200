/*
 * Checked exception describing where parsing failed: the position, the start of the scanned range,
 * the expected characters and an optional token and detail. The message is built once from these
 * pieces, and the same pieces stay available as public fields.
 */
package app.barcode;

import text.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import logging.ExceptionLogger;
import rules.Annotated;
import rules.Attribute2;

import java.io.IOException;

public final class ParseError extends Exception {
    public final int index;
    public final String input;
    public final String expectedChars;
    public final int start;
    public final Annotated token;
    public final Attribute2 detail;

    public ParseError(
            String format,
            CharSequence inputChars,
            int index,
            int start,
            Annotated token,
            Attribute2 detail,
            char... expectedArray)
            throws IOException {
        // The message and the fields are derived separately from the same arguments, so
        // formatExpected runs twice per construction.
        super(
                buildMessage(
                        format,
                        inputChars.toString(),
                        index,
                        start,
                        token,
                        detail,
                        formatExpected(expectedArray)));
        this.input = inputChars.toString();
        this.index = index;
        this.start = start;
        this.token = token;
        this.detail = detail;
        this.expectedChars = formatExpected(expectedArray);
    }

    /**
     * Quotes each expected char and joins them with ', ', so the chars a and b give 'a', 'b'. An
     * empty array gives just two quotes, which is not blank, so buildMessage still appends its !=
     * part.
     */
    private static String formatExpected(char... arr) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "'");
        int i = 0;
        for (char c : arr) {
            i++;
            if (i > 1) {
                sb.append((CharSequence) "', '");
            }
            sb.append(c);
        }
        sb.append((CharSequence) "'");
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    private static String buildMessage(
            String str,
            String input,
            int i,
            int i2,
            Annotated token,
            Attribute2 detail,
            String expected) {
        // After the format part comes index=[start,length[, where length is the full input's
        // length; index 4, start 2 and a 6-char input give 4=[2,6[.
        String string = StringUtils.concatPair(str, ": ") + i + "=";
        String string2 = string + "[" + i2 + "," + input.length() + "[";
        if (!StringsKt.isBlank(expected)) {
            string2 = StringUtils.concatTriple(string2, " != ", expected);
        }
        // The token and the detail are each appended after ": " only when non-null.
        if (token != null) {
            string2 = string2 + ": " + token;
        }
        if (detail != null) {
            string2 = string2 + ": " + detail;
        }
        // Long input is cut to its first 100 characters.
        if (input.length() > 100) {
            return ExceptionLogger.concatQuad(string2, " => ", input.substring(0, 100), "...");
        }
        return StringUtils.concatTriple(string2, " => ", input);
    }
}
