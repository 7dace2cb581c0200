/*
 * Reads and writes semicolon-separated CSV files for the SpreadsheetWriter interface, keeping each
 * row as a list of cell texts. A cell's place in the list is its column's position in headers.
 * Reading takes the file's first line as headers, then nextRow loads each record for the get
 * calls. Writing opens the stream and setHeaders writes the header line. Each appendRow then
 * writes the row filled before it and starts a blank one, and writeToOutputStream writes the last
 * row and flushes.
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
import java.util.Locale;

import app.files.SpreadsheetWriter;
import app.files2.Utility;
import csvformat.CsvFormat;
import io.csv.CsvReader;
import io.csv.CsvWriter;

/**
 * The CSV form of the import/export spreadsheets (the Excel form is ExcelSpreadsheetWriter): the
 * first row holds the column names, and values are read and written by column name. Files are
 * UTF-8 with ';' between the values.
 */
public final class CsvSpreadsheetWriter implements SpreadsheetWriter {
    /**
     * One format shared by all instances: ';' between values and CR LF after each record.
     */
    private static final CsvFormat FORMAT = new CsvFormat(';', "\r\n");

    /** The kind of export this writer was made for. */
    public final int kind;
    private ArrayList<String> headers = new ArrayList<>();
    private ArrayList<String> currentRow;
    private CsvReader reader;
    private CsvWriter writer;

    public CsvSpreadsheetWriter(int kind) {
        this.kind = kind;
    }

    @Override
    public void openForReading(FileInputStream inputStream) throws Exception {
        openReader(inputStream);
    }

    /** Opens for reading from in when it is given, and for writing to out when that is given. */
    public void M(InputStream in, OutputStream out) throws IOException {
        if (in != null) {
            // Reading is opened first, so when both streams are given, the writer keeps the
            // headers just read until setHeaders replaces them.
            openReader(in);
        }
        if (out != null) {
            openForWriting(null, out);
        }
    }

    private void openReader(InputStream inputStream) throws IOException {
        reader = new CsvReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), FORMAT);
        String[] header = reader.readHeader();
        headers = new ArrayList<>();
        // With no header line, headers stays empty, so every lookup returns null and the getters
        // give their defaults.
        if (header != null) {
            for (String name : header) {
                // Names are trimmed, so a header " Price" is found as "Price".
                headers.add(name == null ? "" : name.trim());
            }
        }
        currentRow = null;
    }

    /** Writes to the stream; a template is not used for CSV. */
    public void openForWriting(InputStream templateStream, OutputStream outputStream) {
        // Headers and currentRow are left as they are; setHeaders must follow before rows are
        // written.
        writer = new CsvWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), FORMAT);
    }

    @Override
    public void close() {
        // Only the reader is closed here; written data reach the stream through the flush in
        // writeToOutputStream.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // nothing left to read
        }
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
        currentRow = new ArrayList<>();
        for (Object column : columns) {
            // Null columns are stored as empty text, so a present but empty cell reads as ""
            // rather than as the default.
            currentRow.add(column == null ? "" : column.toString());
        }
        return true;
    }

    private String cell(String key) {
        // indexOf finds the first match, so with a duplicate header only the first such column is
        // read. A row shorter than the headers yields null for its missing columns.
        int idx = headers.indexOf(key);
        if (idx < 0 || currentRow == null || idx >= currentRow.size()) {
            return null;
        }
        return currentRow.get(idx);
    }

    @Override
    public long getLong(long defaultVal, String key) {
        String value = cell(key);
        return value == null ? defaultVal : Utility.parseLongOrDefault(defaultVal, value);
    }

    @Override
    public boolean getBoolean(String key) {
        String value = cell(key);
        return value != null && Utility.isYes(value);
    }

    @Override
    public double getDouble(String key) {
        String value = cell(key);
        // Blank or unparsable text gives 0, and a comma decimal is accepted: "1,5" is 1.5.
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = cell(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The cast cuts the fraction toward zero, so "7,8" gives 7.
            return (int) Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = cell(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean hasHeader(String key) {
        return headers.contains(key);
    }

    @Override
    public void setHeaders(ArrayList value) throws IOException {
        headers = new ArrayList<>();
        for (Object name : value) {
            // String.valueOf turns a null entry into the text "null".
            headers.add(String.valueOf(name));
        }
        // writer must be open from openForWriting or M. Dropping currentRow means a row started
        // before this call is not written.
        writer.writeHeader(headers.toArray(new String[0]));
        currentRow = null;
    }

    private ArrayList<String> newRow() {
        ArrayList<String> row = new ArrayList<>(headers.size());
        for (int i = 0; i < headers.size(); i++) {
            // Every cell starts as empty text, so columns never set are written empty and set can
            // replace a cell by its index.
            row.add("");
        }
        return row;
    }

    /** Starts a new row; the row filled before is written. */
    @Override
    public void appendRow() throws IOException {
        if (currentRow != null) {
            // Cells go out in header order, since each row has one slot per header.
            writer.writeRecord(currentRow.toArray());
        }
        currentRow = newRow();
    }

    /** Writes the last row and flushes the file. */
    @Override
    public void writeToOutputStream() throws IOException {
        if (currentRow != null) {
            writer.writeRecord(currentRow.toArray());
            // Clearing the row means later put calls are ignored until appendRow starts a new one.
            currentRow = null;
        }
        writer.flush();
    }

    private void set(String key, String value) {
        int idx = headers.indexOf(key);
        if (idx >= 0 && currentRow != null) {
            // An unknown key, or no open row, leaves everything unchanged.
            currentRow.set(idx, value == null ? "" : value);
        }
    }

    @Override
    public void put(Object value, String key) {
        set(key, value == null ? "" : value.toString());
    }

    @Override
    public void putString(String key, String value) {
        set(key, value);
    }

    @Override
    public void putInt(int value, String key) {
        set(key, Integer.toString(value));
    }

    /**
     * Two decimals with a '.' point, so 2.5 becomes "2.50" and 1.004 becomes "1.00".
     */
    @Override
    public void putNumber(String key, double value) {
        set(key, String.format(Locale.ROOT, "%.2f", value));
    }

    @Override
    public void putCurrency(String key, double value) {
        set(key, String.format(Locale.ROOT, "%.2f", value));
    }

    @Override
    public void putPercent(String key, double value) {
        set(key, String.format(Locale.ROOT, "%.2f", value));
    }

    @Override
    public void putLong(long value, String key) {
        set(key, Long.toString(value));
    }
}
