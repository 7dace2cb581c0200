/*
 * Writes a header and one row using semicolons and CRLF, then reads the output back with the same
 * format to check the round trip.
 */
package io.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;

import csvformat.CsvFormat;
import org.junit.Test;

/** The DSFinV-K export tables: header, then each row's values in header order. */
public class CsvWriterTest {

    @Test
    public void rowsFollowTheHeaderAndQuoteOnlyWhereNeeded() throws Exception {
        CsvFormat format = new CsvFormat(';', "\r\n").build();
        StringWriter out = new StringWriter();
        try (CsvWriter csv = new CsvWriter(out, format)) {
            String[] header = {"Z_KASSE_ID", "UST_SATZ", "UST_BESCHR"};
            csv.writeHeader(header);
            HashMap<String, Object> row = new HashMap<>();
            row.put("Z_KASSE_ID", 7L);
            row.put("UST_BESCHR", "Regelsatz; \"voll\"\nneu");
            // Values are taken by key in header order; the absent UST_SATZ becomes an empty field,
            // which reads back as null.
            csv.writeRow(row, header);
        }
        // Only the field holding the separator, quotes and a newline is quoted, with its quotes
        // doubled, and the inner newline stays a bare LF.
        assertEquals("Z_KASSE_ID;UST_SATZ;UST_BESCHR\r\n7;;\"Regelsatz; \"\"voll\"\"\nneu\"\r\n", out.toString());

        CsvReader back = new CsvReader(new StringReader(out.toString()), format);
        back.readHeader();
        assertEquals(Arrays.asList("7", null, "Regelsatz; \"voll\"\nneu"), back.getColumns());
    }
}
