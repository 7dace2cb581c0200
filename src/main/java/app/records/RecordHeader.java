package app.records;

import dateformat.DateFormatFactory;

import app.files2.Utility;

/**
 * A class representing a record header parsed from an underscore separated text.
 */
public final class RecordHeader {

    /**
     * The numeric value read from the third part of the header text.
     */
    public long value;

    /**
     * Create a new header around the provided {@code value}.
     *
     * @param value The numeric value.
     */
    public RecordHeader(final long value) {
        this.value = value;
    }

    /**
     * Parse a header from the given text, skipping its first character. Returns {@code null} if the text does not consist of twelve parts
     * or a part cannot be parsed.
     */
    public static RecordHeader parse(final String input) {
        // Empty or null input throws here, before the try, so it is not turned into a null result.
        final var text = input.substring(1);
        final var parts = text.split("_");

        // split drops trailing empty parts, so text ending in underscores yields fewer than twelve
        // parts and is rejected.
        if (parts.length != 12) {
            return null;
        }

        try {
            final var formatter = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ss");
            final var header = new RecordHeader();

            header.value = 0;

            final var creator = parts[0];
            final var customerNumberStr = parts[1];
            final var sortData = Utility.parseLongOrDefault(0L, customerNumberStr);
            final var numberStr = parts[2];
            // Only this part is kept; the later parts are parsed just so that a malformed one
            // makes the whole parse return null.
            final var sortNumber = Long.parseLong(numberStr);
            header.value = sortNumber;
            final var dtStr = parts[3];
            final var dt = formatter.parse(dtStr);
            final var startTime = Double.parseDouble(parts[4]);
            final var finishTime = Double.parseDouble(parts[5]);
            final var startCashAmount = Double.parseDouble(parts[6]);
            final var finishCashAmount = Double.parseDouble(parts[7]);
            final var customerNumber = Double.parseDouble(parts[8]);
            final var signatureLevelString = parts[9];
            final var voidString = parts[10];
            final var counter = parts[11];

            return header;
        }
        catch (final Exception ignored) {
            return null;
        }
    }

    public RecordHeader() {
    }
}
