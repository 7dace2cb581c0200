/*
 * Checks two OPI NL helpers: CrcCalculator over a slice of a byte array, and SimpleXmlMapper
 * reading a Reconciliation with its circuit totals and writing it back. The mapper must skip
 * unknown elements and keep attributes such as the currency as strings. It reads amounts as
 * BigDecimal at full scale and writes them with two decimals after an XML declaration.
 */
package eu.elnerex.mapi.opi.nl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import eu.elnerex.mapi.opi.nl.transfer_objects.CircuitTotal;
import eu.elnerex.mapi.opi.nl.transfer_objects.Reconciliation;
import eu.elnerex.mapi.opi.nl.util.CrcCalculator;
import eu.elnerex.mapi.opi.nl.xml.SimpleXmlMapper;
import org.junit.Test;

/** OPI NL message content: the frame CRC and the XML mapping of a terminal's reconciliation. */
public class OpiNlMessageTest {

    @Test
    public void frameCrcIsCcittWithFfffStartOverTheGivenRange() {
        // The two leading filler bytes and the one trailing filler byte show that only the range
        // at offset 2 with length 9 is covered.
        byte[] data = "xx123456789y".getBytes(StandardCharsets.US_ASCII);
        // The standard check value of CRC-16/CCITT-FALSE for "123456789" is 0x29B1.
        assertArrayEquals(new byte[]{0x29, (byte) 0xB1}, CrcCalculator.calculateCrc16CcittM(data, 2, 9));
        // A zero-length range returns the initial register 0xFFFF unchanged, with the high byte
        // first as in the case above.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, CrcCalculator.calculateCrc16CcittM(data, 0, 0));
    }

    @Test
    public void reconciliationTotalsAreReadWithCurrencyAndWrittenWithTwoDecimals() {
        // The Unknown element sits between known ones to show that it is skipped without upsetting
        // the fields after it.
        String xml = "<Reconciliation><ShiftNumber>12</ShiftNumber><Unknown>skipped</Unknown>"
                + "<CircuitTotals>"
                + "<CircuitTotal CardCircuit=\"VISA\" NumberOfPayments=\"3\"><TotalAmount Currency=\"EUR\">12.345</TotalAmount></CircuitTotal>"
                + "<CircuitTotal CardCircuit=\"MC\"><TotalAmount Currency=\"CHF\">1500</TotalAmount></CircuitTotal>"
                + "</CircuitTotals></Reconciliation>";
        SimpleXmlMapper mapper = SimpleXmlMapper.instance();
        Reconciliation reconciliation = mapper.convertToInstance(xml, Reconciliation.class);
        assertEquals("12", reconciliation.shiftNumber());
        List<CircuitTotal> totals = reconciliation.circuitTotals();
        assertEquals(2, totals.size());
        assertEquals("VISA", totals.get(0).cardCircuit());
        assertEquals("3", totals.get(0).numberOfPayments());
        assertEquals("EUR", totals.get(0).totalAmount().currency());
        // Reading keeps all three decimals; only writing rounds, here to 12.35.
        assertEquals(new BigDecimal("12.345"), totals.get(0).totalAmount().amount());
        assertEquals("CHF", totals.get(1).totalAmount().currency());

        String written = mapper.convertToString(reconciliation);
        assertTrue(written, written.startsWith("<?xml version='1.0' encoding='UTF-8'?>"));
        assertTrue(written, written.contains("<TotalAmount Currency=\"EUR\">12.35</TotalAmount>"));
        assertTrue(written, written.contains("<TotalAmount Currency=\"CHF\">1500.00</TotalAmount>"));
    }
}
