/*
 * Reads a private-data response element into a PrivateDataResponse. Element text containing an
 * equals sign is stored whole as a key/value string and returned at once. Otherwise children are
 * walked in order, and each recognised name sets one response field. TextLine elements are grouped
 * under the latest Output target. An AgeVerification element starts an age record built from the
 * nodes that follow it, read through the same parent cursor that read uses, so the helper consumes
 * those nodes before read continues.
 */
package eu.elnerex.mapi.opi.de.payment.convert;

import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;
import eu.elnerex.mapi.opi.de.payment.PrivateDataResponse;
import eu.elnerex.mapi.opi.de.payment.administration.NFCData;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PrivateDataResponseConverter implements Converter<PrivateDataResponse> {
    /**
     * Names the age-verification helper accepts; the first node whose name is outside this list
     * ends the record.
     */
    private final List<String> ageVerificationNodes;

    public PrivateDataResponseConverter() {
        ageVerificationNodes = Collections.unmodifiableList(Arrays.asList(
            "VerificationResult",
            "AgeLevel",
            "MSAM_CardNumber",
            "MSAM_ExpiryDate",
            "MSAM_ActivationDate",
            "MSAM_AgeCheckSupported",
            "MSAM_SupportedAgeLevel"
        ));
    }

    /**
     * The first entry comes from subNode's own getNext, and every later one from the parent cursor
     * node shared with read. The loop stops at null or at a name not in ageVerificationNodes, and
     * whatever fields were set so far go into the built record.
     */
    private AgeVerification createAgeVerification(InputNode subNode, InputNode node) throws Exception {
        var subSubNode = subNode.getNext();
        var ageVerificationBuilder = AgeVerification.builder();

        while (subSubNode != null && ageVerificationNodes.contains(subSubNode.getName())) {
            switch (subSubNode.getName()) {
                case "VerificationResult" -> {
                    ageVerificationBuilder.verificationResult(subSubNode.getValue());
                    subSubNode = node.getNext();
                }
                case "AgeLevel" -> {
                    // Integer.parseInt throws NumberFormatException on a non-numeric AgeLevel,
                    // which fails the whole read.
                    ageVerificationBuilder.ageLevel(Integer.parseInt(subSubNode.getValue()));
                    subSubNode = node.getNext();
                }
                case "MSAM_CardNumber" -> {
                    ageVerificationBuilder.cardNumber(subSubNode.getValue());
                    subSubNode = node.getNext();
                }
                case "MSAM_ExpiryDate" -> {
                    ageVerificationBuilder.expiryDate(subSubNode.getValue());
                    subSubNode = node.getNext();
                }
                case "MSAM_ActivationDate" -> {
                    ageVerificationBuilder.activationDate(subSubNode.getValue());
                    subSubNode = node.getNext();
                }
                case "MSAM_AgeCheckSupported" -> {
                    // Boolean.parseBoolean gives true only for "true" in any case, so a value such
                    // as "1" or "yes" becomes false.
                    ageVerificationBuilder.ageCheckSupported(Boolean.parseBoolean(subSubNode.getValue()));
                    subSubNode = node.getNext();
                }
                case "MSAM_SupportedAgeLevel" -> {
                    // The supported levels are passed on as the raw text, without being split or
                    // parsed.
                    ageVerificationBuilder.supportedAgeLevels(subSubNode.getValue());
                    subSubNode = node.getNext();
                }
            }
        }
        return ageVerificationBuilder.build();
    }

    @Override
    public void write(OutputNode node, PrivateDataResponse value) throws Exception {

    }

    @Override
    public PrivateDataResponse read(InputNode node) throws Exception {
        PrivateDataResponse response = new PrivateDataResponse();
        //Maybe it's a key-value pair
        String value = node.getValue();
        // For example, element text "a=b" is stored as the key/value string and no child elements
        // are read.
        if (value != null && value.contains("=")) {
            response.keyValue(value);
            return response;
        }
        InputNode subNode = node.getNext();
        // Stays null until an Output element is seen, so TextLine elements before it are ignored.
        DeviceTarget currentDeviceTarget = null;

        while (subNode != null) {
            if (subNode.getName().equalsIgnoreCase("HashData")) {
                response.hashData(subNode.getValue());
            }
            else if (subNode.getName().equalsIgnoreCase("CardHolderAuthentication")) {
                response.cardHolderAuthentication(subNode.getValue());
            }
            else if (subNode.getName().equalsIgnoreCase("NFCData")) {
                // The UID is read from the parent cursor's next node, and it is stored only when
                // that node is named UID.
                InputNode subSubNode = node.getNext();
                if (subSubNode.getName().equalsIgnoreCase("UID")) {
                    response.nfcData(new NFCData(subSubNode.getValue()));
                }
            }
            else if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("PrinterReceipt")) {
                currentDeviceTarget = DeviceTarget.PRINTER_RECEIPT;
                // Each Output block replaces the receipt list for its target with an empty one.
                response.customerReceipt(new ArrayList<>());
            }

            else if (subNode.getName().equalsIgnoreCase("Output") && subNode.getAttribute("OutDeviceTarget").getValue().equalsIgnoreCase("Printer")) {
                currentDeviceTarget = DeviceTarget.PRINTER;
                response.merchantReceipt(new ArrayList<>());
            }
            else if (subNode.getName().equalsIgnoreCase("TextLine")) {
                if (DeviceTarget.PRINTER_RECEIPT.equals(currentDeviceTarget)) {
                    response.addCustomerReceiptLine(subNode.getValue());
                }
                else if (DeviceTarget.PRINTER.equals(currentDeviceTarget)) {
                    response.addMerchantReceiptLine(subNode.getValue());
                }
            }
            else if (subNode.getName().equalsIgnoreCase("QRCode")) {
                response.qrCode(subNode.getValue());
            }
            else if (subNode.getName().equalsIgnoreCase("DigitalReceiptURLExpirationDate")) {
                response.digitalReceiptUrlExpirationDate(subNode.getValue());
            }
            else if (subNode.getName().equalsIgnoreCase("AgeVerification")) {
                // The helper advances the shared cursor past the age fields, so read resumes after
                // them.
                response.ageVerification(createAgeVerification(subNode, node));
            }

            // Names matched by none of the branches are skipped without effect.
            subNode = node.getNext();
        }

        return response;
    }
}
