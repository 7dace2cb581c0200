/*
 * Per-reader CSV state: a LineNumberReader around the given Reader, the separator taken from the
 * CsvFormat delimiter, a quote character fixed at 34, blank-line skipping always on, and two
 * buffers that CsvReader reuses across records.
 */
package io.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import csvformat.CsvFormat;

public final class CsvState implements Closeable {
    public final LineNumberReader lineReader;
    public final StringBuilder fieldBuffer;
    public final StringBuilder rawBuffer;
    public final int quoteChar;
    public final int separator;
    public final boolean skipEmptyLines;

    public CsvState(Reader reader, CsvFormat preferences) {
        super();
        this.fieldBuffer = new StringBuilder();
        this.rawBuffer = new StringBuilder();
        this.quoteChar = ((Number)34).intValue();
        // A null format throws before the reader is wrapped.
        if (preferences != null) {
            this.lineReader = new LineNumberReader(reader);
            this.separator = preferences.delimiter;
            this.skipEmptyLines = true;
        } else {
            throw new NullPointerException("preferences should not be null");
        }
    }

    /**
     * A zero or negative count appends nothing.
     */
    public static void appendSpaces(StringBuilder builder, int spaces) {
        for(int i = 0; i < spaces; ++i) {
            builder.append(' ');
        }
    }

    @Override
    public void close() throws IOException {
        this.lineReader.close();
    }
}
