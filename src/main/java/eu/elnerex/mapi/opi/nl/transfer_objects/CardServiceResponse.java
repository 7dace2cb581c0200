/*
 * Models the root CardServiceResponse element on top of the shared response fields, adding five
 * optional child elements that stay null when missing from the XML. Lombok's SuperBuilder and
 * all-arguments constructor let code assemble a response, and the no-argument constructor serves
 * the deserializer.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Root(name = "CardServiceResponse")
public class CardServiceResponse extends AbstractResponse {

    @Element(name = "Terminal", required = false)
    private TerminalResponse terminal;

    @Element(name = "Tender", required = false)
    private Tender tender;

    /**
     * PrivateData comes from the shared core transfer objects, so its XML mapping is defined
     * outside this package.
     */
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;

    @Element(name = "Flexo", required = false)
    private Flexo flexo;

    public Flexo flexo() {
        return flexo;
    }

    public OriginalHeader originalHeader() {
        return originalHeader;
    }

    public PrivateData privateData() {
        return privateData;
    }

    public Tender tender() {
        return tender;
    }

    public TerminalResponse terminal() {
        return terminal;
    }

}
