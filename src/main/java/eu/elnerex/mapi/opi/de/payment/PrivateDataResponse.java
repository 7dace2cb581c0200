/*
 * Holds the PrivateData block of a terminal response: age check, cardholder authentication,
 * receipt expiry, hash, NFC and QR code data, plus receipt lines and a key value. Reading goes
 * through PrivateDataResponseConverter via @Convert, which Simple XML applies only when the
 * serializer uses an AnnotationStrategy. Fluent setters return the same object for chaining, and
 * getters return the stored references as they are.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.opi.de.payment.administration.NFCData;
import eu.elnerex.mapi.opi.de.payment.convert.PrivateDataResponseConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

import java.util.List;

@Root(name = "PrivateData")
@Convert(PrivateDataResponseConverter.class)
public class PrivateDataResponse {

    /**
     * Every annotated element is optional, so any of these fields may be null after reading.
     */
    @Element(name = "AgeVerification", required = false)
    private AgeVerification ageVerification;

    @Element(name = "CardHolderAuthentication", required = false)
    private String cardHolderAuthentication;

    @Element(name = "DigitalReceiptURLExpirationDate", required = false)
    private String digitalReceiptUrlExpirationDate;

    @Element(name = "HashData", required = false)
    private String hashData;

    @Element(name = "NFCData", required = false)
    private NFCData nfcData;

    @Element(name = "QRCode", required = false)
    private String qrCode;

    /**
     * The two receipt lists and keyValue carry no XML annotations, so default annotation-driven
     * mapping leaves them null; they are filled through their setters.
     */
    private List<String> customerReceipt;

    private List<String> merchantReceipt;

    private String keyValue;

    /**
     * A line is silently dropped unless a list was first supplied through customerReceipt(...);
     * the list passed in is changed in place.
     */
    public void addCustomerReceiptLine(final String customerReceiptLine) {
        if (customerReceipt != null) {
            customerReceipt.add(customerReceiptLine);
        }
    }

    /**
     * Same rule as customer lines: call merchantReceipt(...) with a list before adding lines, or
     * they are discarded.
     */
    public void addMerchantReceiptLine(final String merchantReceiptLine) {
        if (merchantReceipt != null) {
            merchantReceipt.add(merchantReceiptLine);
        }
    }

    public PrivateDataResponse() {
    }

    public PrivateDataResponse ageVerification(final AgeVerification ageVerification) {
        this.ageVerification = ageVerification;
        return this;
    }

    public PrivateDataResponse cardHolderAuthentication(final String cardHolderAuthentication) {
        this.cardHolderAuthentication = cardHolderAuthentication;
        return this;
    }

    /**
     * Returns the UID held in the NFC data, or null when no NFCData element was present.
     */
    public String cardUID() {
        if (nfcData != null) {
            return nfcData.UID;
        }
        return null;
    }

    public PrivateDataResponse customerReceipt(final List<String> customerReceipt) {
        this.customerReceipt = customerReceipt;
        return this;
    }

    public PrivateDataResponse digitalReceiptUrlExpirationDate(final String digitalReceiptUrlExpirationDate) {
        this.digitalReceiptUrlExpirationDate = digitalReceiptUrlExpirationDate;
        return this;
    }

    public PrivateDataResponse hashData(final String hashData) {
        this.hashData = hashData;
        return this;
    }

    public PrivateDataResponse keyValue(final String keyValue) {
        this.keyValue = keyValue;
        return this;
    }

    public PrivateDataResponse merchantReceipt(final List<String> merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
        return this;
    }

    public PrivateDataResponse nfcData(final NFCData nfcData) {
        this.nfcData = nfcData;
        return this;
    }

    public PrivateDataResponse qrCode(final String qrCode) {
        this.qrCode = qrCode;
        return this;
    }

    public AgeVerification ageVerification() {
        return ageVerification;
    }

    public String cardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    public List<String> customerReceipt() {
        return customerReceipt;
    }

    public String digitalReceiptUrlExpirationDate() {
        return digitalReceiptUrlExpirationDate;
    }

    public String hashData() {
        return hashData;
    }

    public String keyValue() {
        return keyValue;
    }

    public List<String> merchantReceipt() {
        return merchantReceipt;
    }

    public NFCData nfcData() {
        return nfcData;
    }

    public String qrCode() {
        return qrCode;
    }

}
