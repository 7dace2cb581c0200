/*
 * Tests two analyzer classes that share the name OpiMessageAnalyzer. The one in this package, used
 * by the connection manager, classifies CardServiceRequest messages and reads RequestType. The one
 * in the util package, used by the NL state machines, spots DeviceRequests, reads RequestID and
 * cuts out the E-Journal element.
 */
package eu.elnerex.mapi.opi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Optional;

import org.junit.Test;

/** Recognising terminal messages: the connection manager's and the NL state machines' analyzers. */
public class OpiMessageAnalyzerTest {

    /**
     * The XML declaration comes before the root tag, so classification must work when the root tag
     * is not the first thing in the text.
     */
    private static final String ABORT =
            "<?xml version=\"1.0\"?><CardServiceRequest RequestType=\"AbortRequest\" RequestID=\"42\"/>";
    private static final String DEVICE_REQUEST =
            "<DeviceRequest RequestType=\"Output\" RequestID=\"9\"><Output OutDeviceTarget=\"Printer\"/></DeviceRequest>";

    @Test
    public void connectionManagerSpotsAbortRequestsAndRequestTypes() {
        OpiMessageAnalyzer analyzer = new OpiMessageAnalyzer();
        assertTrue(analyzer.isCardServiceMessage(ABORT) && analyzer.isAbortRequest(ABORT));
        assertFalse(analyzer.isAbortRequest(ABORT.replace("AbortRequest", "CardPayment")));
        // A truncated tag with no RequestType attribute is not taken as an abort.
        assertFalse(analyzer.isAbortRequest("<CardServiceRequest"));
        assertFalse(analyzer.isCardServiceMessage(DEVICE_REQUEST));
        assertEquals(Optional.of("Output"), analyzer.extractRequestType(DEVICE_REQUEST));
        assertEquals(Optional.empty(), analyzer.extractRequestType("not xml"));
    }

    @Test
    public void stateMachineReadsDeviceRequestIdAndEJournal() {
        eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer analyzer = new eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer();
        assertTrue(analyzer.isDeviceRequest(DEVICE_REQUEST));
        assertFalse(analyzer.isDeviceRequest(ABORT));
        assertEquals(Optional.of("9"), analyzer.extractRequestId(DEVICE_REQUEST));
        assertEquals(Optional.empty(), analyzer.extractRequestId("<DeviceRequest/>"));
        // Text that is not well-formed throws, while a well-formed element without the attribute
        // gives an empty Optional.
        assertThrows(RuntimeException.class, () -> analyzer.extractRequestId("<broken"));
        String response = "<CardServiceResponse><E-Journal>\n<Line>1</Line>\n</E-Journal></CardServiceResponse>";
        // The element comes back verbatim, inner newlines included, and a response without it
        // throws.
        assertEquals("<E-Journal>\n<Line>1</Line>\n</E-Journal>", analyzer.retrieveEJournalXml(response));
        assertEquals("<E-Journal/>", analyzer.retrieveEJournalXml("<CardServiceResponse><E-Journal/></CardServiceResponse>"));
        assertThrows(RuntimeException.class, () -> analyzer.retrieveEJournalXml("<CardServiceResponse/>"));
    }
}
