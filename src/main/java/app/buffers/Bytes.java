/*
 * Reads an exact number of bytes from a stream into a new array, and keeps one shared zero-length
 * array for empty results.
 */
package app.buffers;

import com.brideto.cashbox.model.printforms.PrintFormFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import app.db.CommonUtils;

import logging.ExceptionLogger;

public abstract class Bytes {
    public static final byte[] EMPTY;

    static {
        char separatorChar = File.separatorChar;
        EMPTY = new byte[0];
        System.lineSeparator();
        LineEnding.LF.getClass();
        LineEnding.CRLF.getClass();
        new BufferLocal(new PrintFormFactory(15), 0);
        new BufferLocal(new PrintFormFactory(16), 1);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. With size 10, reads of 6 and
     * then 4 return the filled buffer, while 6 and then end of stream (-1) leave offset at 6 and
     * throw an IOException built from 6 and 10. A size of 0 returns EMPTY before the null check,
     * so a null stream is accepted in that case; a negative size throws IllegalArgumentException.
     */
    public static byte[] readFully(InputStream inputStream, int size) throws IOException {
        byte[] empty = EMPTY;
        if (size == 0) {
            return empty;
        }
        Objects.requireNonNull(inputStream, "input");
        if (size < 0) {
            throw new IllegalArgumentException(ExceptionLogger.appendInt(size, "Size must be equal or greater than zero: "));
        }
        if (size == 0) {
            return empty;
        }
        byte[] buffer = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read = inputStream.read(buffer, offset, size - offset);
            if (read == -1) {
                break;
            }
            offset += read;
        }
        if (offset == size) {
            return buffer;
        }
        throw new IOException(CommonUtils.concatWithInts(offset, size, "Unexpected read size, current: ", ", expected: "));
    }
}
