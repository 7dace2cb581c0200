package io.csv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import csvformat.CsvFormat;

/**
 * Writes CSV records: a value is quoted when it holds the delimiter, the quote character or a
 * line break; quotes inside are doubled. Null values are written empty.
 */
public final class CsvWriter implements Closeable, Flushable {
    public final Writer writer;
    public final CsvFormat format;

    public CsvWriter(Writer writer, CsvFormat format) {
        if (format == null) {
            throw new NullPointerException("preferences should not be null");
        }
        this.writer = writer;
        this.format = format;
    }

    public void writeHeader(String... header) throws IOException {
        writeRecord((Object[]) header);
    }

    /** Writes the row's values in the order of the header; missing columns stay empty. */
    public void writeRow(Map row, String[] header) throws IOException {
        Object[] values = new Object[header.length];
        for (int i = 0; i < header.length; i++) {
            values[i] = row.get(header[i]);
        }
        writeRecord(values);
    }

    public void writeRecord(Map row, String[] header) throws IOException {
        writeRow(row, header);
    }

    /** Starts a new record; each record is written whole by writeRecord, so nothing is held. */
    public void prepareRecord() {
    }

    public void startRecord() {
        prepareRecord();
    }

    public void writeRecord(Object... values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            appendValue(line, values[i] == null ? null : values[i].toString(), i == 0);
        }
        line.append(format.lineEnd);
        writer.write(line.toString());
    }

    private void appendValue(StringBuilder line, String value, boolean first) {
        if (!first) {
            line.append((char) format.delimiter);
        }
        if (value == null) {
            return;
        }
        char quote = (char) format.quoteChar;
        if (value.indexOf(format.delimiter) >= 0 || value.indexOf(quote) >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            String doubled = String.valueOf(quote) + quote;
            line.append(quote).append(value.replace(String.valueOf(quote), doubled)).append(quote);
        } else {
            line.append(value);
        }
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
