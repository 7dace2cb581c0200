/*
 * Reads and writes CSV record files through the SpreadsheetWriter interface, keeping each row as a
 * map from header name to cell text. Writing runs openCsvForWriting, then setHeaders, then
 * appendRow followed by put calls for each record, and ends with writeToOutputStream, which writes
 * the last row and flushes. Each appendRow writes the row filled before it, if there is one.
 * Reading runs openForReading, then nextRow before each record's get calls. The headers list
 * serves both directions and decides which keys put accepts.
 */
package androidx.emoji2.text;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.files.SpreadsheetWriter;
import csvformat.CsvFormat;
import io.csv.CsvReader;
import io.csv.CsvWriter;

/**
 * The CSV counterpart of ExcelSpreadsheetWriter for the import and export of data: a header row,
 * then one row per record, cells addressed by their header name. Files are UTF-8 with ';' between
 * cells (kind 3), numbers written with a '.' decimal point.
 */
public final class AccountResultCallback implements SpreadsheetWriter {
    public final int kind;
    public final CsvFormat format;
    public CsvWriter writer;
    public CsvReader reader;
    public ArrayList headers;
    /** The row being read, or the row being written until appendRow writes it. */
    public HashMap<String, String> currentRow;

    public AccountResultCallback(int kind) {
        this.kind = kind;
        // Any kind other than 3 gets ',' as separator; records end with CR LF either way.
        this.format = new CsvFormat(kind == 3 ? ';' : ',', "\r\n");
    }

    /** Starts a new file on outStream; the template is not used for CSV. */
    public void openCsvForWriting(InputStream template, OutputStream outStream) {
        // Clearing currentRow means put calls are dropped until the first appendRow opens a row.
        this.writer = new CsvWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), format);
        this.headers = null;
        this.currentRow = null;
    }

    @Override
    public void openForReading(FileInputStream inputStream) throws Exception {
        this.reader = new CsvReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), format);
        // The first line names the columns; a file with no line at all is refused.
        String[] header = reader.readHeader();
        if (header == null) {
            throw new Exception("CSV file has no header row!");
        }
        this.headers = new ArrayList();
        for (String name : header) {
            headers.add(name);
        }
        this.currentRow = null;
    }

    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // closing is best effort; the data was flushed before
        }
        // Nulling both makes nextRow return false after close, instead of reading a closed stream.
        writer = null;
        reader = null;
    }

    @Override
    public boolean nextRow() throws IOException {
        if (reader == null) {
            return false;
        }
        ArrayList columns = reader.getColumns();
        if (columns == null) {
            currentRow = null;
            return false;
        }
        // Headers and columns are paired by position up to the shorter list. With 3 headers and 2
        // columns, the third header gets no entry, so its getters fall back to their defaults;
        // surplus columns are dropped.
        currentRow = new HashMap<>();
        for (int i = 0; i < headers.size() && i < columns.size(); i++) {
            currentRow.put((String) headers.get(i), (String) columns.get(i));
        }
        return true;
    }

    private String cell(String key) {
        return currentRow != null ? currentRow.get(key) : null;
    }

    @Override
    public long getLong(long defaultVal, String key) {
        String value = cell(key);
        try {
            // Text like "1.5" or "1,5" fails to parse as a long and yields defaultVal.
            return value != null ? Long.parseLong(value.trim()) : defaultVal;
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    @Override
    public boolean getBoolean(String key) {
        String value = cell(key);
        if (value == null) {
            return false;
        }
        value = value.trim();
        // Any other text, including "0", "no" or an empty cell, reads as false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("ja") || value.equals("1");
    }

    @Override
    public double getDouble(String key) {
        String value = cell(key);
        try {
            // A comma decimal is accepted, so "3,75" becomes 3.75; a missing or unparsable cell
            // gives 0.0.
            return value != null ? Double.parseDouble(value.trim().replace(',', '.')) : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = cell(key);
        try {
            // Parsed as a double and then cast, so the fraction is cut toward zero: "2,9" gives 2
            // and "-2.9" gives -2.
            return value != null ? (int) Double.parseDouble(value.trim().replace(',', '.')) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = cell(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean hasHeader(String key) {
        return headers != null && headers.contains(key);
    }

    @Override
    public void setHeaders(ArrayList value) throws IOException {
        // The given list itself is kept, and writer must already be open from openCsvForWriting.
        this.headers = value;
        String[] header = new String[value.size()];
        for (int i = 0; i < header.length; i++) {
            header[i] = String.valueOf(value.get(i));
        }
        writer.writeHeader(header);
    }

    @Override
    public void appendRow() throws IOException {
        writeCurrentRow();
        // The fresh map starts the next record; it stays unwritten until the next appendRow or
        // writeToOutputStream.
        currentRow = new HashMap<>();
    }

    private void writeCurrentRow() throws IOException {
        if (currentRow != null && writer != null && headers != null) {
            String[] header = new String[headers.size()];
            for (int i = 0; i < header.length; i++) {
                header[i] = String.valueOf(headers.get(i));
            }
            // Cells are laid out from the map in header order. Setting currentRow to null stops
            // the same row from being written twice.
            writer.writeRow(currentRow, header);
            currentRow = null;
        }
    }

    @Override
    public void writeToOutputStream() throws IOException {
        writeCurrentRow();
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void put(Object value, String key) {
        // Keys that are not in the headers are ignored, and null becomes an empty cell.
        if (currentRow != null && hasHeader(key)) {
            currentRow.put(key, value == null ? "" : value.toString());
        }
    }

    @Override
    public void putString(String key, String value) {
        put(value, key);
    }

    @Override
    public void putInt(int value, String key) {
        put(Integer.toString(value), key);
    }

    @Override
    public void putNumber(String key, double value) {
        // Uses Double.toString, so 2 is written as "2.0" and values of 1e7 or more in exponent
        // form such as "1.0E7".
        put(Double.toString(value), key);
    }

    @Override
    public void putCurrency(String key, double value) {
        // Locale.ROOT keeps the '.' decimal point whatever the device locale; 2.5 is written as
        // "2.50".
        put(String.format(java.util.Locale.ROOT, "%.2f", value), key);
    }

    @Override
    public void putPercent(String key, double value) {
        put(Double.toString(value), key);
    }

    @Override
    public void putLong(long value, String key) {
        put(Long.toString(value), key);
    }
}
