package csvformat;

/**
 * Delimiter, quote character and line end of a CSV file.
 */
public final class CsvFormat {
    /** Comma separated, double quotes, CRLF line ends. */
    public static final CsvFormat DEFAULT = new CsvFormat(',', "\r\n");

    public final int delimiter;
    public final int quoteChar;
    public final String lineEnd;

    public CsvFormat(int delimiter, String lineEnd) {
        this(delimiter, '"', lineEnd);
    }

    public CsvFormat(int delimiter, int quoteChar, String lineEnd) {
        this.delimiter = delimiter;
        this.quoteChar = quoteChar;
        this.lineEnd = lineEnd;
    }

    /** The finished format for a writer or reader. */
    public CsvFormat build() {
        return new CsvFormat(delimiter, quoteChar, lineEnd);
    }
}
