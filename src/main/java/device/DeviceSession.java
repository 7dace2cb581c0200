/*
 * Holds one of several unrelated kinds of state, chosen by the util code that each constructor
 * sets, in the shared fields content, base8 and val. In EVIS use it frames commands with an
 * address, CRC-16 and byte escaping, writes them through the DeviceDriver in base8, then unframes
 * and checks the reply. The EVIS send and read methods report failure by setting val to 5 and
 * content to an error text, which callers test after each call. In tokenizer use it reads
 * PDF-style tokens from a ByteBuffer in content, keeping one parsed object ahead in base8. Other
 * modes tint and style an ImageView or build string forms in toString.
 */
package device;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import app.db.CommonUtils;
import app.ui.helpers.AppUtils;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.report2.Clearable;
import app.report2.Listener;
import dateformat.DateFormatter;
import logging.ExceptionLogger;
import app.model.tse.BaseActivity;
import http.HttpProtocol;
import androidx.appcompat.widget.TintInfo;

import com.pepperm.cashbox.demo.R;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import pdf.PdfObject;
import pdf.PdfException;

import auth.TokenInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class DeviceSession {
    /**
     * Mode code fixed by the constructor and switched on in toString: 0 for two strings and a
     * number, 1 for an activity with bytes, 2 for an HTTP status line, 5 for the tokenizer, 6 for
     * an image view, 7 for a message with token info; the int constructor accepts any value.
     */
    public final int util;
    /**
     * Primary payload whose type follows util: the ByteBuffer being tokenized, the ImageView, a
     * string, or the error text after an EVIS failure.
     */
    public Object content;
    /**
     * Secondary payload: the DeviceDriver for EVIS calls, the TintInfo for image tint, the next
     * parsed PdfObject in tokenizer mode, or the HTTP protocol.
     */
    public Object base8;
    /**
     * General number: the EVIS status (5 marks an error), the open parenthesis depth while reading
     * a string, or the HTTP status code.
     */
    public int val;

    /**
     * Sets only util, leaving content and base8 null and val 0; the EVIS methods need a
     * DeviceDriver stored in base8 first, or they log an error and set val to 5.
     */
    public DeviceSession(int util) {
        this.util = util;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and start value 0, feeding each byte from its most
     * significant bit down; bit 15 of the running value XORed with the incoming bit decides
     * whether the polynomial is applied. For the single byte 0x01 the first seven bits leave the
     * value 0 and the last bit gives 0x1021.
     */
    public static int calculateCRC16(byte[] bytes) {
        int crc16 = 0x0;
        for (int i = 0; i < bytes.length; i++) {
            boolean nextBit = false;
            byte b = bytes[i];
            for (int j = 0; j < 8; j++) {
                // Bit j counts from the top: j = 0 takes bit 7 and j = 7 takes bit 0.
                nextBit = (((b >> (8 - (j + 1))) & 0x01) == 0x01);
                boolean c15 = ((crc16 >> 15 & 0x01) == 0x01);
                // The int is not masked inside the loop, so bits above 15 pile up; shifting only
                // moves them further up, bit 15 is the only one tested, and the final mask drops
                // them.
                crc16 <<= 1;
                if (c15 ^ nextBit) {
                    crc16 ^= 0x1021;
                }
            }
        }
        return crc16 & 0xffff;
    }

    /**
     * Works on the ImageView in content and the TintInfo in base8; with no drawable nothing
     * happens, and with no TintInfo only Clearable.fixDrawable runs. The view's current drawable
     * state is passed along with the tint.
     */
    public void applyImageTint() {
        ImageView view = (ImageView) content;
        Drawable image = view.getDrawable();
        if (image != null) {
            Clearable.fixDrawable(image);
        }
        // apply the stored tint to the drawable
        if (image != null && (TintInfo) base8 != null) {
            Listener.tintDrawable(image, (TintInfo) base8, view.getDrawableState());
        }
    }

    /**
     * Ejects the card from the EVIS device.
     */
    public void ejectCard() {
        AppLogger.info("Speedy", "EVIS: eject card");
        byte[] ejectCardCommand = new byte[]{(byte) 0x56, (byte) 0x2};
        byte[] response = sendCommand(ejectCardCommand);
        // sendCommand leaves val at 5 on any failure; after the reply is logged in hex the status
        // is put back to 1, so callers after this one no longer see the error flag.
        if (val == 5) {
            AppLogger.warnTagged("Speedy", "Evis.logoff: error when ejecting card. Response: ".concat(Utility.toHex(response)));
            val = 1;
            return;
        }
    }

    /**
     * Reads one byte from the ByteBuffer in content as a char; a byte above 0x7F is sign-extended,
     * so 0xE9 becomes the char 0xFFE9. Running out of data becomes IOException, the checked type
     * the tokenizer's callers handle.
     */
    public char readChar() throws IOException {
        char c;
        try {
            c = (char) ((ByteBuffer) this.content).get();
        } catch (BufferUnderflowException e) {
            throw new IOException("Premature end of buffer reached");
        }
        return c;
    }

    /**
     * Attribute indices 1, 2 and 3 refer to the AppCompatImageView styleable and must match its order. The
     * attributes are recycled in finally even if applying them throws.
     */
    public void loadImageAttributes(AttributeSet attributeSet, int defStyleAttr) {
        ImageView view = (ImageView) this.content;
        // Reads the AppCompatImageView attributes from the layout attributes and default style;
        // the wrapped TypedArray is then read directly by index.
        TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(view.getContext(), attributeSet, androidx.appcompat.R.styleable.AppCompatImageView, defStyleAttr, 0);
        TypedArray typedArray = attributes.getWrappedTypeArray();
        // Records the raw attribute data on the view through ViewCompat; this has no effect on the
        // values applied below.
        ViewCompat.saveAttributeDataForStyleable(view, view.getContext(), androidx.appcompat.R.styleable.AppCompatImageView, attributeSet, typedArray, defStyleAttr, 0);
        try {
            Drawable drawable = view.getDrawable();
            // A drawable already on the view wins; the source attribute is consulted only when
            // none is set, and -1 marks a missing resource id.
            if (drawable == null) {
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1 && (drawable = AppUtils.getDrawableCompat(view.getContext(), resourceId)) != null) {
                    view.setImageDrawable(drawable);
                }
            }
            // Runs for an existing drawable as well as one just loaded from the attribute.
            if (drawable != null) {
                Clearable.fixDrawable(drawable);
            }
            // Tint list and tint mode are only set when their attribute is present, so a view
            // without them keeps its current tint settings.
            if (typedArray.hasValue(2)) {
                view.setImageTintList(attributes.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                view.setImageTintMode(Clearable.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Returns the object already parsed ahead into base8 and parses its successor, passing the
     * returned object as prev so that an RD or -| token can take its length from it. For "4 RD
     * xxxx", returning the integer 4 makes the next parse read RD, skip one byte and take the four
     * bytes after it as binary data. Once the buffer is used up the lookahead becomes null.
     */
    public PdfObject readNextObject() throws IOException {
        PdfObject object = (PdfObject) base8;
        base8 = parseObject(object);
        return object;
    }

    /**
     * Peeks at the lookahead object without consuming it; false when nothing is left.
     */
    public boolean hasObjectType(int targetType) {
        PdfObject object = (PdfObject) base8;
        if (object != null && object.type == targetType) {
            return true;
        }
        return false;
    }

    /**
     * Collects characters up to the next whitespace or delimiter; marking before each read and
     * resetting on a delimiter leaves that delimiter unread for the next parse. For "abc/def" it
     * returns "abc" with the position at '/'. Returns null when the buffer is empty or the first
     * character is already a delimiter.
     */
    public String readToken() throws IOException {
        String s = null;
        ByteBuffer buffer = (ByteBuffer) content;
        StringBuilder builder = new StringBuilder();
        while (buffer.hasRemaining()) {
            buffer.mark();
            char c = readChar();
            if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '<' || c == '>' ||
                                                          c == '[' || c == ']' || c == '{' || c == '}' ||
                                                          c == '/' || c == '%') {
                buffer.reset();
                break;
            }
            builder.append(c);
        }
        if (builder.length() != 0) {
            s = builder.toString();
        }
        return s;
    }

    /**
     * This method waits for a response from the EVIS device
     *
     * @return The response from the EVIS device or NULL if an error occurred
     */
    public byte[] readEvisResponse() {
        // Needs the DeviceDriver in base8; every failure path sets val to 5 and content to the
        // connection error text and returns null.
        DeviceDriver deviceDriver = (DeviceDriver) base8;
        if (deviceDriver == null) {
            AppLogger.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: no device connected!");
            val = 5;
            content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
            return null;
        } else {
            // A limit on read rounds, not on time: the loop gives up after 100 calls to readData
            // without seeing ETX.
            int timeout = 100;
            // framing bytes
            final int ESCAPE = 16;
            final int STX = 17;
            final int ETX = 18;
            // Set by an ESCAPE byte and cleared by the next ordinary byte; it lives outside the
            // loop, so an escape at the end of one chunk still applies to the first byte of the
            // next chunk.
            boolean isNextCharacterEscaped = false;
            // Collects the unescaped frame body: the leading payload bytes, the data and the two
            // CRC bytes; STX and ETX themselves are not stored.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            do {
                byte[] evisInput = deviceDriver.readData(1).toByteArray();
                for(int index = 0; index < evisInput.length; index++) {
                    final byte charByte = evisInput[index];
                    switch (charByte) {
                        case ESCAPE:
                            isNextCharacterEscaped = true;
                            break;

                        case STX:
                            break;

                        case ETX:
                            // ETX ends the frame: the last two buffered bytes are the CRC, high
                            // byte first, computed over everything before them.
                            byte[] bufferBytes = buffer.toByteArray();
                            int payloadLength = bufferBytes.length - 2;
                            byte[] payload = new byte[payloadLength];
                            System.arraycopy(bufferBytes, 0, payload, 0, payloadLength);
                            int computedCRC16 = calculateCRC16(payload);
                            byte reportedCRC16MSB = bufferBytes[bufferBytes.length - 2];
                            byte reportedCRC16LSB = bufferBytes[bufferBytes.length - 1];
                            DateFormatter dateFormatter = Utility.dateFormatter;
                            // Rebuilds the reported CRC from its two bytes; masking with 0xff
                            // stops sign extension, so 0x9A and 0xBC give 0x9ABC rather than a
                            // negative value.
                            int reportedCRC16 = reportedCRC16LSB & 0xff | (reportedCRC16MSB & 0xff) << 8;
                            if (computedCRC16 != reportedCRC16) {
                                AppLogger.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: checksum error!!");
                                val = 5;
                                content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                                return null;
                            }
                            // The first payload byte carries the device address in its low seven
                            // bits and must be 1, the address sendCommand writes; the top bit is
                            // ignored, so 0x81 also passes.
                            if (1 != (payload[0] & 0x7F)) {
                                AppLogger.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: device address of response is wrong!!");
                                val = 5;
                                content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                                return null;
                            }
                            // The result drops the two leading payload bytes and the CRC: a body
                            // of {0x81, 0x00, 0x56, crcHigh, crcLow} yields {0x56}. Any bytes
                            // after ETX in the same chunk are not read.
                            byte[] response = new byte[bufferBytes.length - 4];
                            System.arraycopy(payload, 2, response, 0, response.length);
                            AppLogger.info("Speedy", "EVIS.readResponseFromEvisDevice: data received: ".concat(Utility.toHex(response)));
                            return response;
                        default:
                            // an escaped byte is restored by flipping its top bit
                            if (isNextCharacterEscaped) {
                                // sendCommand escapes with the same XOR, so a 0x10 sent as ESCAPE
                                // 0x90 comes back here as 0x10.
                                buffer.write(charByte ^ 128);
                                isNextCharacterEscaped = false;
                            } else {
                                buffer.write(charByte);
                            }
                            break;
                    }
                }
                timeout--;
            } while(timeout > 0);
            // Reached only when no ETX arrived in 100 rounds; the partial body is logged.
            byte[] bufferBytes = buffer.toByteArray();
            AppLogger.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: error when receiving EVIS response (timeout). Data received until now: ".concat(Utility.toHex(bufferBytes)));
            this.val = 5;
            this.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
            return null;
        }
    }

    /**
     * Reads the next token from the buffer.
     *
     * @param prev the previously read token, holding the length of the binary data after RD or -|
     * @return The token, or null at the end of the buffer
     * @throws IOException if the buffer ends early or a token is malformed
     */
    public PdfObject parseObject(PdfObject prev) throws IOException {
        // Type codes produced: 2 string, 3 a lone '<' or '>' or any other bare word, 4 name, 5
        // real number, 6 integer, 7 '[', 8 ']', 9 '{', 10 '}', 11 "<<", 12 ">>", plus a binary
        // object for data after RD or -|.
        PdfObject result = null;
        ByteBuffer buffer = (ByteBuffer) content;
        boolean continueWhileLoop;
        // Whitespace, NUL bytes and comments are skipped inside the inner loop; reaching the end
        // of the buffer between tokens ends both loops and returns null.
        do {
            continueWhileLoop = false;
            while (buffer.hasRemaining()) {
                char ch = readChar();
                if (ch == 37) // comment up to the end of the line
                {
                    // The comment ends at CR or LF; that line break is consumed and scanning
                    // resumes after it.
                    while (buffer.hasRemaining()) {
                        char ch2 = readChar();
                        if (ch2 == 13 || ch2 == 10) {
                            break;
                        }
                    }
                    continue;
                } else if (ch == 40) {
                    // A string begins here; val counts nested unescaped parentheses and must be 0
                    // on entry, which the tokenizer constructor sets.
                    StringBuilder builder = new StringBuilder();
                    while (buffer.hasRemaining()) {
                        char c = readChar();
                        switch (c) {
                            // Each raw CR or LF becomes one '\n', so a CR LF pair gives two
                            // newlines.
                            case '\n':
                            case '\r': {
                                builder.append("\n");
                                continue;
                            }
                            case '\\': {
                                // A backslash as the last byte of the buffer makes this read throw
                                // IOException. Both n and r map to a newline, and an unknown
                                // escape such as "\x", or a backslash before a line break, drops
                                // both characters.
                                final char c2 = readChar();
                                switch (c2) {
                                    case 'n':
                                    case 'r': {
                                        builder.append('\n');
                                        break;
                                    }
                                    case 't': {
                                        builder.append('\t');
                                        break;
                                    }
                                    case 'b': {
                                        builder.append('\b');
                                        break;
                                    }
                                    case 'f': {
                                        builder.append('\f');
                                        break;
                                    }
                                    case '(': {
                                        builder.append('(');
                                        break;
                                    }
                                    case ')': {
                                        builder.append(')');
                                        break;
                                    }
                                    case '\\': {
                                        builder.append('\\');
                                        break;
                                    }
                                }
                                // Octal escape: exactly three characters are taken from the first
                                // digit on, whatever follows, so "\101" gives 'A' (65); a digit 8
                                // or 9, or a non-octal character among the three, fails parseInt
                                // and surfaces as IOException.
                                if (Character.isDigit(c2)) {
                                    char c3 = readChar();
                                    char c4 = readChar();
                                    final String octal = String.valueOf(new char[]{c2, c3, c4});
                                    try {
                                        final int value = Integer.parseInt(octal, 8);
                                        builder.append((char) value);
                                        continue;
                                    } catch (NumberFormatException exception) {
                                        throw new IOException(exception);
                                    }
                                }
                                continue;
                            }
                            case '(': {
                                // A nested '(' stays in the text and deepens val, so "(a(b)c)"
                                // yields a(b)c.
                                ++val;
                                builder.append('(');
                                continue;
                            }
                            case ')': {
                                // Only a ')' at depth 0 closes the string; deeper ones are kept
                                // and reduce val.
                                if (val == 0) {
                                    return new PdfObject(builder.toString(), 2);
                                }
                                builder.append(')');
                                --val;
                                continue;
                            }
                            default: {
                                builder.append(c);
                                continue;
                            }
                        }
                    }
                    // The buffer ended inside an unclosed string.
                    return null;
                } else {
                    // A ')' outside a string has no opening partner.
                    if (ch == 41) {
                        throw new IOException("unexpected closing parenthesis");
                    } else if (ch == 91) {
                        return new PdfObject(ch, 7);
                    } else if (ch == 123) {
                        return new PdfObject(ch, 9);
                    } else if (ch == 93) {
                        return new PdfObject(ch, 8);
                    } else if (ch == 125) {
                        return new PdfObject(ch, 10);
                    } else if (ch == 47) {
                        // The slash is not part of the name, so "/Type" gives Type with code 4.
                        String token = readToken();
                        if (token == null) {
                            throw new PdfException("Could not read token at position " + buffer.position());
                        }
                        return new PdfObject(token, 4);
                    } else if (ch == 60) {
                        // '<' and '>' look one character ahead for a doubled bracket; otherwise
                        // the position steps back so the peeked character is parsed next. The peek
                        // throws IOException if the bracket is the last byte.
                        char c7 = readChar();
                        if (c7 == ch) {
                            return new PdfObject("<<", 11);
                        }
                        buffer.position(buffer.position() - 1);
                        return new PdfObject(ch, 3);
                    } else if (ch == 62) {
                        char c9 = readChar();
                        if (c9 == ch) {
                            return new PdfObject(">>", 12);
                        }
                        buffer.position(buffer.position() - 1);
                        return new PdfObject(ch, 3);
                    } else if (Character.isWhitespace(ch)) {
                        continueWhileLoop = true;
                    } else if (ch != 0) {
                        // Steps back onto the first character and marks it, so a failed number
                        // attempt can reset and reread the same text as a bare token.
                        buffer.position(buffer.position() - 1);
                        buffer.mark();
                        char c12 = readChar();
                        StringBuilder builder2 = new StringBuilder();
                        // Set to 1 once at least one digit has been read before the next
                        // character; it acts as a flag.
                        int number1Length = 0;
                        if (c12 == '+' || c12 == '-') {
                            builder2.append(c12);
                            c12 = readChar();
                        }
                        while (Character.isDigit(c12)) {
                            builder2.append(c12);
                            c12 = readChar();
                            number1Length = 1;
                        }
                        number: {
                            // digits before '#' give the radix of the digits after it
                            StringBuilder radixBuilder;
                            // A '.' starts a fraction even with no leading digits, so ".5" is read
                            // as a real with code 5.
                            if (c12 == '.') {
                                builder2.append(c12);
                                c12 = readChar();
                                radixBuilder = null;
                            } else if (c12 == '#') {
                                // For "8#17" the digits 8 become the radix and 17 is parsed in
                                // base 8, giving the integer 15 with code 6; only decimal digit
                                // characters are accepted after '#'.
                                StringBuilder digitsBuilder = new StringBuilder();
                                c12 = readChar();
                                radixBuilder = builder2;
                                builder2 = digitsBuilder;
                            } else {
                                // With no digits at all, such as a lone sign or a word, this is
                                // not a number; the position returns to the mark and the text is
                                // read as a token below.
                                if (builder2.length() == 0 || number1Length == 0) {
                                    buffer.reset();
                                    break number;
                                }
                                // A plain integer: "42 " gives "42" with code 6 after stepping
                                // back over the space. A number needs at least one character after
                                // it, since the read past its last digit throws IOException at the
                                // end of the buffer.
                                if (c12 != 'e' && c12 != 'E') {
                                    buffer.position(buffer.position() - 1);
                                    result = new PdfObject(builder2.toString(), 6);
                                    break number;
                                }
                                // An exponent straight after the integer digits, as in "1e5", goes
                                // on to the exponent handling below and yields code 5.
                                radixBuilder = null;
                            }
                            // After '.' or '#' at least one digit or an exponent must follow; "1."
                            // followed by a space is reset and read as a bare token.
                            if (Character.isDigit(c12)) {
                                builder2.append(c12);
                                c12 = readChar();
                            } else if (c12 != 'e' && c12 != 'E') {
                                buffer.reset();
                                break number;
                            }
                            while (Character.isDigit(c12)) {
                                builder2.append(c12);
                                c12 = readChar();
                            }

                            if (c12 == 'e' || c12 == 'E') {
                                builder2.append(c12);
                                c12 = readChar();
                                // Only '-' is accepted as an exponent sign; in "1e+5" the '+'
                                // fails the digit test and the text is reread as a token.
                                if (c12 == '-') {
                                    builder2.append(c12);
                                    c12 = readChar();
                                }
                                if (!Character.isDigit(c12)) {
                                    buffer.reset();
                                    break number;
                                }
                                builder2.append(c12);
                                c12 = readChar();
                                while (Character.isDigit(c12)) {
                                    builder2.append(c12);
                                    c12 = readChar();
                                }
                            }
                            // Every path reaching here has read one character past the number,
                            // which is handed back.
                            buffer.position(buffer.position() - 1);

                            if (radixBuilder != null) {
                                int intBaseObjects;
                                try {
                                    intBaseObjects = Integer.parseInt(builder2.toString(), Integer.parseInt(radixBuilder.toString()));
                                } catch (NumberFormatException e) {
                                    final String message = "Invalid number '" + builder2.toString() + "'";
                                    throw new IOException(message, e);
                                }
                                result = new PdfObject(Integer.toString(intBaseObjects), 6);
                            } else {
                                result = new PdfObject(builder2.toString(), 5);
                            }
                        }
                        // A null result means the number attempt was reset, and the same text is
                        // read as a token.
                        if (result != null) {
                            return result;
                        }
                        String token2 = readToken();
                        if (token2 == null) {
                            throw new PdfException("Could not read token at position " + buffer.position());
                        } else if (token2.equals("RD") || token2.equals("-|")) {
                            // RD or -| introduces binary data whose byte count is the integer
                            // token parsed just before, passed in as prev.
                            if (prev != null && prev.type == 6) {
                                final int size = prev.intValue();
                                try {
                                    // Skips the single byte separating the keyword from the data
                                    // before the length checks.
                                    buffer.get();
                                    if (size < 0) {
                                        throw new IOException("Invalid binary data length " + size);
                                    }
                                    // Both checks run before the array is allocated; a length
                                    // larger than what remains gives the same premature-end error
                                    // as an underflow.
                                    if (size > buffer.remaining()) {
                                        throw new IOException("Premature end of buffer reached");
                                    }
                                    final byte[] binData = new byte[size];
                                    buffer.get(binData);
                                    return new PdfObject(binData);
                                } catch (BufferUnderflowException e3) {
                                    throw new IOException("Premature end of buffer reached");
                                }
                            }
                            final String message2 = "expected INTEGER before -| or RD";
                            throw new IOException(message2);
                        } else {
                            return new PdfObject(token2, 3);
                        }
                    } else {
                        // A NUL byte is logged and skipped like whitespace.
                        Log.w("PdfBox-Android", "NULL byte in font, skipped");
                        continueWhileLoop = true;
                    }
                }
            }
        } while (continueWhileLoop);
        return null;
    }

    /**
     * This method sends a command to the EVIS device, waits for the response and parses it
     *
     * @param evisCommand The command to send to the EVIS device
     * @return The data response of the EVIS device or NULL if an error occurred
     */
    public byte[] sendCommand(final byte[] evisCommand) {
        // Frames the command, writes it through the DeviceDriver in base8, waits, then reads and
        // checks the reply; failures set val to 5 and content to an error text and return null.
        DeviceDriver deviceDriver = (DeviceDriver) base8;
        if (deviceDriver == null) {
            AppLogger.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: no device connected!");
            val = 5;
            content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
            return null;
        } else {
            try {
                final ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();

                // now assemble the command
                commandBuffer.write(0x01);  // add device address
                // A zero byte follows the address; readEvisResponse likewise drops the first two
                // payload bytes of a reply.
                commandBuffer.write(0x00);
                commandBuffer.write(evisCommand); // add command

                // add checksum
                final int crc16 = calculateCRC16(commandBuffer.toByteArray());
                // The CRC covers address, zero byte and command and is appended high byte first,
                // the order readEvisResponse expects in replies.
                commandBuffer.write((byte) (crc16 >>> 8));
                commandBuffer.write((byte) crc16);

                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                buffer.write(17);  // STX
                final byte[] commandBufferBytes = commandBuffer.toByteArray();

                // Any byte equal to ESCAPE, STX or ETX (16, 17, 18) is sent as ESCAPE followed by
                // the byte with its top bit flipped, so 0x11 goes out as 0x10 0x91 and the frame
                // markers stay unambiguous; the CRC bytes are escaped too.
                for (final byte b : commandBufferBytes) {
                    if (b == 16 || b == 17 || b == 18) {
                        buffer.write(16);
                        final byte extraByte = (byte) (b ^ 0x80);
                        buffer.write(extraByte);
                    } else {
                        buffer.write(b);
                    }
                }
                buffer.write(18); // ETX

                final byte[] bytes = buffer.toByteArray();
                AppLogger.info("Speedy", "EVIS.sendCommandToEvisDevice: send bytes " + Utility.toHex(bytes));

                // now send the whole byte array
                deviceDriver.writeReadData(bytes, 0, false);

                // The reply is polled only after a fixed 500 ms pause.
                Utility.sleep(500L);
                final byte[] response = this.readEvisResponse();
                // readEvisResponse has already set val and content on its own failures; here the
                // failure is only logged.
                if ((val == 5) || (response == null)) {
                    AppLogger.errorTagged("Speedy", "EVIS.readResponseFromEvisDevice: general error occurred!!");
                    return null;
                } else {
                    // A reply starting with 0x7E is treated as a refusal; otherwise the first
                    // reply byte must echo the first command byte. An empty reply passes both
                    // checks and is returned.
                    if ((response.length > 0) && (response[0] == 0x7E)) {
                        String strMsg = "EVIS.readResponseFromEvisDevice: command could not be processed by device (0x7E). Received response 0x" + Utility.toHex(response);
                        AppLogger.errorTagged("Speedy", strMsg);
                        val = 5;
                        content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                        return null;
                    } else if ((response.length > 0) && (response[0] != evisCommand[0])) {
                        String strMsg = "EVIS.readResponseFromEvisDevice: received response 0x" + Utility.toHex(response) + " does not match sent command 0x" + Utility.toHex(evisCommand);
                        AppLogger.errorTagged("Speedy", strMsg);
                        val = 5;
                        content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                        return null;
                    } else {
                        return response;
                    }
                }
            } catch (Exception ex) {
                // Any exception from assembling, writing or reading lands here, and the error text
                // names the command in hex.
                final String commandStr = Utility.toHex(evisCommand);
                final StringBuilder strMsg = eu.elnerex.mapi.opi.ch.a_2.j("EVIS.sendCommandToEvisDevice: Error when assembling/sending EVIS command '", commandStr, "'. ");
                ExceptionLogger.logException(ex, strMsg, " ", "Speedy");
                val = 5;
                content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + " (" + commandStr + ")";
                return null;
            }
        }
    }

    /**
     * Writes two texts to the display of the EVIS device.
     */
    public void writeText(final String customerText, final String businessText) {
        // Null texts are sent as empty strings.
        AppLogger.info("Speedy", CommonUtils.concatFive("EVIS: write text '", customerText, "' and '", businessText, "'"));
        final byte[] response;
        try {
            final String titleText = customerText != null ? customerText : "";
            final String headerText = businessText != null ? businessText : "";
            final ByteArrayOutputStream BufferedBytes = new ByteArrayOutputStream();
            BufferedBytes.write('?'); // command for writing text

            // The literal is a backslash followed by c, two bytes, written before the first text;
            // the second text follows a backslash and 2.
            BufferedBytes.write("\\c".getBytes());

            // getBytes uses the platform default charset, so the display receives the text in that
            // encoding.
            BufferedBytes.write(titleText.getBytes());
            BufferedBytes.write("\\2".getBytes());
            BufferedBytes.write(headerText.getBytes());

            response = sendCommand(BufferedBytes.toByteArray());
            // The same pattern as ejectCard: the error is logged and val is reset to 1.
            if (val == 5) {
                AppLogger.warnTagged("Speedy", "Evis.logoff: error when writing text to display. Response: ".concat(Utility.toHex(response)));
                val = 1;
                return;
            }
        } catch (Exception ex) {
            // Catches exceptions from building the byte stream; sendCommand handles its own.
            AppLogger.warnTagged("Speedy", "Evis.logoff: exception when writing text to display. " +
                                          ex.getClass().toString() + " " + ex.getMessage());
        }
    }

    @Override
    public String toString() {
        // Only modes 0 and 2 have their own form; any other util uses Object's default.
        switch (util) {
            case 0:
                // For content "a", base8 "b" and val 3 this gives "a-b-3".
                return (String) content + "-" + (String) base8 + "-" + val;
            case 2:

                    StringBuilder builder = new StringBuilder();
                    // Any protocol other than HTTP_1_0 is written as HTTP/1.1; with val 404 and
                    // content "Not Found" the result is "HTTP/1.1 404 Not Found".
                    if ((HttpProtocol)base8== HttpProtocol.HTTP_1_0) {
                        builder.append("HTTP/1.0");
                    } else {
                        builder.append("HTTP/1.1");
                    }

                    String result = builder.append(' ').append(val).append(' ').append((String) content).toString();
                    return result;
            default:
                return super.toString();
        }
    }

    /**
     * HTTP status line mode: protocol, status code and reason text, as rendered by toString.
     */
    public DeviceSession(HttpProtocol base8, int base64_bytes, String imagesView) {
        this.util = 2;
        this.base8 = base8;
        this.val = base64_bytes;
        this.content = imagesView;
    }

    /**
     * Tokenizer mode: val starts at 0 as the string nesting depth, and content must be set before
     * the first parse, which fills base8 with the lookahead object; that first parse can already
     * throw IOException.
     */
    public DeviceSession(byte[] base8) throws IOException {
        this.util = 5;
        this.val = 0;
        this.content = ByteBuffer.wrap(base8);
        this.base8 = parseObject(null);
    }

    /**
     * Mode 1 stores the activity in content, the number in val and the byte array in base8.
     */
    public DeviceSession(BaseActivity content, int base8, byte[] mimeMessage) {
        this.util = 1;
        this.content = content;
        this.val = base8;
        this.base8 = mimeMessage;
    }


    /**
     * Image mode: base8 stays null, so applyImageTint does nothing beyond fixing the drawable
     * until a TintInfo is stored there.
     */
    public DeviceSession(ImageView content) {
        this.util = 6;
        this.val = 0;
        this.content = content;
    }

    /**
     * Mode 7 stores the number in val, the message in content and the token info in base8.
     */
    public DeviceSession(int base64_bytes, Message2 content, TokenInfo base8) {
        this.util = 7;
        this.val = base64_bytes;
        this.content = content;
        this.base8 = base8;
    }

    /**
     * Mode 0, printed by toString as content-base8-val.
     */
    public DeviceSession(String content, String base8, int base64_bytes) {
        this.util = 0;
        this.content = content;
        this.base8 = base8;
        this.val = base64_bytes;
    }

}
