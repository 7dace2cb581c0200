/*
 * Turns a private-data XML element into a DefaultPrivateData and writes one back out. When the
 * element's type attribute equals the CONFIG_DATA description, read walks every child itself,
 * collecting processing units, available languages, receipt lines and any other child as
 * configuration data. Otherwise it hand-parses only receipt blocks. The first other child hands
 * the whole node to a Persister that uses the serializer's matcher. Receipt parsing depends on
 * document order, because each TextLine is filed under the target of the most recent Output
 * element.
 */
package eu.elnerex.mapi.opi.de.payment.convert;

import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;
import eu.elnerex.mapi.opi.de.payment.DefaultPrivateData;
import eu.elnerex.mapi.opi.de.payment.ProcessingUnit;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.stream.OutputNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;

public class DefaultPrivateDataConverter implements Converter<DefaultPrivateData> {

    @Override
    public DefaultPrivateData read(InputNode node) throws Exception {
        DefaultPrivateData privateData = new DefaultPrivateData();
        DeviceTarget currentDeviceTarget = null;
        // Null when the element has no type attribute, which sends parsing to the receipt-only
        // branch below.
        InputNode startNode = node.getAttribute("type");

        if (startNode != null && node.getAttribute("type").getValue().equals(TerminalAdministrationOperationType.CONFIG_DATA.description())) {
            privateData.type(node.getAttribute("type").getValue());
            // getNext on the parent yields its children one at a time and null once they run out,
            // which ends the loop.
            InputNode subNode = node.getNext();


            while (subNode != null ) {

                if (subNode.getName().equalsIgnoreCase("ProcessingUnit")) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric PUNumber,
                    // which aborts the whole read.
                    privateData.processingUnits().add(new ProcessingUnit(Integer.valueOf(subNode.getAttribute("PUNumber").getValue()), subNode.getValue()));
                }
                else if (subNode.getName().equalsIgnoreCase("AvailableLanguages")) {
                    privateData.availableLanguages(subNode.getValue());
                }
                else if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("PrinterReceipt")) {
                     // Each PrinterReceipt Output starts a fresh customer list, so lines from an
                     // earlier block with the same target are replaced rather than appended to.
                     currentDeviceTarget = DeviceTarget.PRINTER_RECEIPT;
                     privateData.customerReceipt(new ArrayList<>());
                }

                else if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("Printer")) {
                    currentDeviceTarget = DeviceTarget.PRINTER;
                    privateData.merchantReceipt(new ArrayList<>());
                }
                else if (subNode.getName().equalsIgnoreCase("TextLine")) {
                    // A TextLine seen before any Output leaves currentDeviceTarget null and is
                    // dropped.
                    if (DeviceTarget.PRINTER_RECEIPT.equals(currentDeviceTarget)) {
                        privateData.addCustomerReceiptLine(subNode.getValue());
                    }
                    else if (DeviceTarget.PRINTER.equals(currentDeviceTarget)) {
                        privateData.addMerchantReceiptLine(subNode.getValue());
                    }
                }
                else {
                    // Any child not matched above is kept under its own element name, e.g. an
                    // element named TerminalId holding 123 is stored as the pair TerminalId and
                    // 123.
                    privateData.addConfigurationData(subNode.getName(),subNode.getValue());
                }

                subNode = node.getNext();
            }
        }

        else {

            InputNode subNode = node.getNext();


            while (subNode != null ) {

                if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("PrinterReceipt")) {
                     currentDeviceTarget = DeviceTarget.PRINTER_RECEIPT;
                     privateData.customerReceipt(new ArrayList<>());
                }

                else if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("Printer")) {
                    currentDeviceTarget = DeviceTarget.PRINTER;
                    privateData.merchantReceipt(new ArrayList<>());
                }
                else if (subNode.getName().equalsIgnoreCase("TextLine")) {
                    if (DeviceTarget.PRINTER_RECEIPT.equals(currentDeviceTarget)) {
                        privateData.addCustomerReceiptLine(subNode.getValue());
                    }
                    else if (DeviceTarget.PRINTER.equals(currentDeviceTarget)) {
                        privateData.addMerchantReceiptLine(subNode.getValue());
                    }
                }
                else {

                    // The first child that is not a receipt element ends hand parsing. The result
                    // comes from the Persister instead, and the receipt lines already added to
                    // privateData are not part of it; the false argument turns off strict
                    // matching.
                    Persister persister = new Persister(XmlSerializer.instance().matcher());
                    return (DefaultPrivateData) persister.read(DefaultPrivateData.class, node, false);

                }

                subNode = node.getNext();
            }
        }


        // Reached when the children run out without a hand-off to the Persister.
        return privateData;
    }

    @Override
    public void write(OutputNode node, DefaultPrivateData value) throws Exception {
        // The parent is captured before the node is removed, because the value is then written
        // into that parent directly.
        OutputNode parentNode = node.getParent();
        node.remove();
        // A plain Persister without the serializer's matcher is used, so the value's own class
        // annotations decide the element written.
        Persister persister = new Persister();
        persister.write(value, parentNode);
    }
}
