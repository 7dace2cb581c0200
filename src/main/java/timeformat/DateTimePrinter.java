package timeformat;

import time.ReadablePartial;

/**
 * Prints a partial date or time.
 */
public interface DateTimePrinter {
    /** An estimate of how many characters printTo writes. */
    int estimatePrintedLength(ReadablePartial partial);

    void printTo(StringBuffer buffer, ReadablePartial partial);
}
