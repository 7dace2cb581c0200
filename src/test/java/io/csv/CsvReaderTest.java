/*
 * Tests CsvReader with the default format over in-memory text. It covers header reading and quoted
 * fields that hold commas, doubled quotes and line breaks. It also checks that empty fields come
 * back as null and that a record's columns map to keys the caller chooses.
 */
package io.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import csvformat.CsvFormat;
import exceptions.CsvException;
import org.junit.Test;

public class CsvReaderTest {

    private static CsvReader reader(String text) {
        return new CsvReader(new StringReader(text), CsvFormat.DEFAULT);
    }

    @Test
    public void readsHeaderAndRecordsWithQuotesAndEmptyFields() throws Exception {
        try (CsvReader csv = reader("Number,Name,Price\n7,\"Tea, green\",2.50\n8,\"Say \"\"hi\"\"\",\n")) {
            assertArrayEquals(new String[]{"Number", "Name", "Price"}, csv.readHeader());
            // mapColumns consumes the next record, so getColumns below returns the second record.
            HashMap first = csv.mapColumns("number", "name", "price");
            assertEquals("7", first.get("number"));
            assertEquals("Tea, green", first.get("name"));
            assertEquals("2.50", first.get("price"));
            assertEquals(Arrays.asList("8", "Say \"hi\"", null), csv.getColumns());
            // At the end of input, getColumns returns null rather than an empty list.
            assertNull(csv.getColumns());
        }
    }

    @Test
    public void quotedColumnContinuesOnNextLine() throws Exception {
        try (CsvReader csv = reader("1,\"first line\nsecond line\",x\n")) {
            assertEquals(Arrays.asList("1", "first line\nsecond line", "x"), csv.getColumns());
            // The embedded newline belonged to the field, so no second record remains.
            assertFalse(csv.readRecord());
        }
    }

    @Test
    public void unterminatedQuoteAndMismatchedMappingAreErrors() throws Exception {
        // Input that ends inside a quoted field is an error, not a truncated value.
        assertThrows(CsvException.class, () -> reader("1,\"open\n").readRecord());
        assertThrows(CsvException.class, () -> reader("a,b\n").mapColumns("only"));
        assertThrows(CsvException.class, () -> reader("a,b\n").mapColumns("x", "x"));
        assertNull(reader("").mapColumns("x"));
    }
}
