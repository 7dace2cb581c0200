/*
 * Signs receipts when they move to the paid or cancelled state, chaining each signature to the
 * previous one, and turns stored signatures into output strings. resolve blocks reopening of
 * finished receipts. When a receipt is finished, it builds an underscore-separated payload from
 * the settings, the tax buckets, an encoded turnover counter, the certificate serial and a hash of
 * the last signature. The smartcard signs that payload, or a fixed fallback text is used if the
 * card fails. It then writes the new signature, the incremented sequence number and the new
 * turnover back into SettingKey. Those settings are shared state, so each signing depends on the
 * one before it. formatRange later splits those three-part dot-joined signatures back apart for
 * output.
 */
package app.signature;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;

import app.log.AppLogger;

import app.files2.Message2;
import app.files2.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.receipt.SyncCallback;
import app.receipt.ReceiptPosition;
import app.receipt.Receipt;

import app.helper.DbUtility;
import app.settings3.SettingKey;
import app.settings3.EntityType;
import time.DateTime;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.startup2.AppStartup;
import app.cashbox.data.Certificate2;
import app.cashbox.data.ProtocolEntry;
import com.brideto.devicedriverlib.smartcards.SmartcardManager;
import com.brideto.devicedriverlib.smartcards.SmartCardAccess;
import enums.BarcodeTypes;
import app.db.CommonUtils;

/**
 * Implementierung für Österreich
 */
public final class ReceiptSignatureAustria extends DbUtility implements SyncCallback {

    /**
     * Compiled with LITERAL so that split breaks on real dots; as a plain regex "." would match
     * every character and leave no usable parts.
     */
    public static final Pattern DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);

    public ReceiptSignatureAustria() {
        super(0);
    }

    /**
     * Stores this instance in the static Receipt.eventListener field, so whichever instance was
     * reset last receives the receipt callbacks.
     */
    @Override
    public void onReset() {
        Receipt.eventListener = this;
    }

    /**
     * Offers exactly one import/export entry, a DepExporter bound to the given activity.
     */
    @Override
    public List listImports(ExImportActivity activity) {
        List result = new ArrayList<>();
        result.add(new DepExporter(activity));
        return result;
    }

    /**
     * This implementation has no state of its own to report: both the default and the current
     * state are always SUCCESS.
     */
    @Override
    public Message2 getDefaultState() {
        return Message2.SUCCESS;
    }

    @Override
    public Message2 getCurrentState() {
        return Message2.SUCCESS;
    }

    /**
     * Decides whether a status change is allowed and, when a receipt becomes PAYED_READONLY or
     * CANCELED, signs it as a side effect. The result is an error if reopening or signing fails, a
     * warning if the receipt was signed with the fallback text, and an info message otherwise.
     * Error paths return before any setting is written, so the signature chain, sequence number
     * and turnover stay unchanged.
     */
    @Override
    public Message2 resolve(Receipt receipt, ReceiptStatus toStatus) {
        // Stays null until a branch assigns it; a smartcard warning set during signing survives to
        // the end and is returned instead of the info message.
        Message2 result = null;
        // A finished (paid or cancelled) receipt may never go back to OPEN.
        if ((receipt.getStatus() == ReceiptStatus.PAYED_READONLY || receipt.getStatus() == ReceiptStatus.CANCELED) && toStatus == ReceiptStatus.OPEN) {
            result = Message2.newError();
            result.setResource(R.string.txt_receiptReopenNotAllowed);
        } else if (toStatus == ReceiptStatus.PAYED_READONLY || toStatus == ReceiptStatus.CANCELED) {
            // The previous receipt's full signature string is the chain link; a missing value is
            // treated as empty, which marks a cashbox that has not signed a start receipt yet.
            String lastSignature = SettingKey.RECEIPT_LAST_SIGNATURE.getString();
            if (lastSignature == null) {
                lastSignature = "";
            }
            long cashboxId = SettingKey.CASHBOX_ID.getLong();
            // This sequence number goes into the IV derivation and the payload before it is
            // incremented after signing, so both use the same value.
            long nextNumber = SettingKey.RECEIPT_NUMBER_NEXT_SIGN.getLong();
            DateTime dateTime = receipt.getReceiptDateTime();
            // This repeats the status check for the case where toStatus is a finished state, so a
            // receipt that is already finished is refused before anything is signed again.
            if (receipt.getStatus() == ReceiptStatus.PAYED_READONLY || receipt.getStatus() == ReceiptStatus.CANCELED) {
                // Doppelte Signierung einer Rechnung ist unzulässig
                AppLogger.wtf("ReceiptSignatureAustria.signReceipt: internal error, receipt is not open!");
                result = Message2.newError();
                result.setResource(R.string.txt_receiptSignatureError);
                result.appendText("Receipt is not open!");
            } else if (receipt.getSignature().length() > 0) {
                // Doppelte Signierung einer Rechnung ist unzulässig
                AppLogger.wtf("ReceiptSignatureAustria.signReceipt: internal error, receipt is already signed!");
                result = Message2.newError();
                result.setResource(R.string.txt_receiptSignatureError);
                result.appendText("Receipt is already signed!");
            } else {
                String base64hash;
                String currentReceiptAmountSumsList;

                // True only for the very first signing, when no chain exists yet and the receipt
                // is marked with signature status 1; in that mode every smartcard failure is a
                // hard error instead of a fallback warning.
                boolean signatureDeviceStarted = lastSignature.length() == 0 && receipt.getSignatureStatus() == 1;

                // A zero-total, non-cancelling first receipt becomes the start receipt. Its chain
                // seed is the cashbox id as text, and the stored turnover is reset to zero. For
                // example, with cashbox id 42 the hash below is computed over "42".
                if (receipt.getAmountSumGross() == 0.0d && signatureDeviceStarted && toStatus != ReceiptStatus.CANCELED) {
                    // Erste Rechnung mit Summe von 0€: Startbeleg
                    lastSignature = Long.toString(SettingKey.CASHBOX_ID.getLong());
                    SettingKey.TURNOVER_CASH_SUM_SIGN.setDouble(0.0d);
                }

                // Still empty here means this is not a valid start receipt and no previous
                // signature exists, so signing is refused.
                if (lastSignature.length() == 0) {
                    result = Message2.newError();
                    result.setResource(R.string.txt_startReceiptMissing);
                } else {
                    // SHA-256 Hash mit 256 Bits bauen
                    try {
                        // The chain value is SHA-256 over the previous signature text. getBytes()
                        // here uses the platform default charset.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.update(lastSignature.getBytes());
                        byte[] shaHash = digest.digest();
                        // Only the first 8 of the 32 digest bytes are kept and encoded into the
                        // payload's last field.
                        byte[] base64hashBytes = new byte[8]; // first 64 bits
                        System.arraycopy(shaHash, 0, base64hashBytes, 0, 8);
                        base64hash = Utility.decompressString(base64hashBytes, false);
                    } catch (NoSuchAlgorithmException e) {
                        AppLogger.wtf("ReceiptSignatureAustria.signReceipt: MessageDigest NoSuchAlgorithmException SHA-256");
                        result = Message2.newError();
                        result.setResource(R.string.txt_receiptSignatureError);
                        result.appendText("MessageDigest NoSuchAlgorithmException");
                        return result;
                    }


                    // Beträge bestimmen
                    double totalStandardVat = 0.0d;
                    // The five buckets stay at zero for a cancellation, so a cancelled receipt's
                    // payload carries 0,00 in every amount field.
                    double totalReducedVat = 0.0d;
                    double totalReducedVat2 = 0.0d;
                    double totalZeroVatGross = 0.0d;
                    double totalSpecialRateVatGross = 0.0d;
                    // For cancellations the encoded text "STO" takes the place of the encrypted
                    // turnover counter, and the stored turnover is left unchanged further down.
                    if (toStatus == ReceiptStatus.CANCELED) {
                        currentReceiptAmountSumsList = Utility.decompressString("STO".getBytes(), false); // Stornobeleg
                    } else {
                        try {
                            // TAX_PERCENTAGES holds up to four semicolon-separated rates in the
                            // order standard, reduced 1, reduced 2, special. Missing entries
                            // become -1 so they match no position. For example, "20;10;13" sets
                            // the special rate to -1.
                            String[] taxPercentageStrings = SettingKey.TAX_PERCENTAGES.getString().split(";");
                            double standardVatPercent = taxPercentageStrings.length > 0 ? Double.parseDouble(taxPercentageStrings[0]) : -1.0d;
                            double reducedVat1Percent = taxPercentageStrings.length > 1 ? Double.parseDouble(taxPercentageStrings[1]) : -1.0d;
                            double reducedVat2Percent = taxPercentageStrings.length > 2 ? Double.parseDouble(taxPercentageStrings[2]) : -1.0d;
                            double specialRateTaxPercent = taxPercentageStrings.length > 3 ? Double.parseDouble(taxPercentageStrings[3]) : -1.0d;
                            // Only active positions with posType 0 are summed, and each adds sales
                            // plus deposit gross to one bucket. For example, a 20% line with 12.00
                            // sales and 0.50 deposit adds 12.50 to totalStandardVat under
                            // "20;10;13".
                            for (ReceiptPosition receiptPosition : receipt.getPositions()) {
                                if (receiptPosition.getStatus() != ReceiptStatus.CANCELED && receiptPosition.getStatus() != ReceiptStatus.DELETED && receiptPosition.getPosType() == 0) {
                                    // Zero rate is tested first, so a 0 entry in TAX_PERCENTAGES
                                    // never captures a position into another bucket.
                                    if (receiptPosition.getTaxPercentage() == 0.0d) {
                                        totalZeroVatGross += receiptPosition.getSalesTotalGross() + receiptPosition.getDepositTotalGross();
                                    } else if (receiptPosition.getTaxPercentage() == standardVatPercent) {
                                        totalStandardVat += receiptPosition.getSalesTotalGross() + receiptPosition.getDepositTotalGross();
                                    } else if (receiptPosition.getTaxPercentage() == reducedVat1Percent) {
                                        totalReducedVat += receiptPosition.getSalesTotalGross() + receiptPosition.getDepositTotalGross();
                                    } else if (receiptPosition.getTaxPercentage() == reducedVat2Percent) {
                                        totalReducedVat2 += receiptPosition.getSalesTotalGross() + receiptPosition.getDepositTotalGross();
                                    } else if (receiptPosition.getTaxPercentage() == specialRateTaxPercent) {
                                        totalSpecialRateVatGross += receiptPosition.getSalesTotalGross() + receiptPosition.getDepositTotalGross();
                                    } else {
                                        // A rate that matches none of the configured ones aborts
                                        // signing with a message naming the receipt, the position
                                        // text and the rate. Because this return runs before any
                                        // setting is written, nothing is consumed.
                                        result = Message2.newError();
                                        String errorMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_taxErrorNoMatchingTaxes);
                                        errorMessage = errorMessage.replace("$1", receipt.getReceiptNumber());
                                        // Position texts longer than 20 characters are cut to 20
                                        // and followed by "...".
                                        errorMessage = errorMessage.replace("$2", receiptPosition.getPosTextShort().length() <= 20 ? receiptPosition.getPosTextShort() : receiptPosition.getPosTextShort().substring(0, 20) + "...");
                                        errorMessage = errorMessage.replace("$3", Utility.formatRounded(receiptPosition.getTaxPercentage(), 2, Utility.upToTwoDecimalsFormat) + "%");
                                        result.setText(errorMessage);
                                        return result;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in parsing the rate list or reading positions lands
                            // here, for example a non-numeric entry in TAX_PERCENTAGES.
                            AppLogger.wtf("ReceiptSignatureAustria.signReceipt: exception during parse taxes");
                            result = Message2.newError();
                            result.setResource(R.string.txt_receiptSignatureError);
                            result.appendText("Cannot read tax values!");
                            return result;
                        }

                        // AES IV bauen
                        byte[] aesTaxCounter = new byte[16]; // first 128 bits
                        // The 16 bytes come from SHA-256 over the cashbox id and sequence number
                        // written back to back as decimal text. For example, id 42 and number 7
                        // hash "427", so each receipt gets a different value.
                        try {
                            String secretCounter = Long.toString(cashboxId) + Long.toString(nextNumber);
                            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                            byte[] shaCounter = sha256.digest(secretCounter.getBytes(StandardCharsets.UTF_8));
                            System.arraycopy(shaCounter, 0, aesTaxCounter, 0, 16);
                        } catch (NoSuchAlgorithmException e) {
                            AppLogger.wtf("ReceiptSignatureAustria.signReceipt: MessageDigest NoSuchAlgorithmException!");
                            result = Message2.newError();
                            result.setResource(R.string.txt_receiptSignatureError);
                            result.appendText("MessageDigest NoSuchAlgorithmException SHA-256");
                            return result;
                        }

                        // AES Schlüssel generieren, falls noch keiner erstellt wurde
                        if (SettingKey.SECRET_AES_KEY_BASE64.getString().length() == 0) {
                            // A 256-bit key is created once, encoded and persisted on the first
                            // non-cancelling signature; later signatures reuse the stored key. If
                            // this step fails, nothing has been stored.
                            try {
                                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                                keyGen.init(256);
                                SecretKey key = keyGen.generateKey();
                                byte[] base64KeyBytes = key.getEncoded();
                                String base64KeyString = Utility.decompressString(base64KeyBytes, false);
                                SettingKey.SECRET_AES_KEY_BASE64.setString(base64KeyString, true);
                            } catch (Exception e) {
                                AppLogger.wtf("ReceiptSignatureAustria.signReceipt: KeyGenerator NoSuchAlgorithmException!");
                                result = Message2.newError();
                                result.setResource(R.string.txt_receiptSignatureError);
                                result.appendText("KeyGenerator NoSuchAlgorithmException!");
                                return result;
                            }
                        }

                        // AES Schlüssel einlesen
                        final SecretKeySpec secretKeySpec;
                        try {
                            byte[] base64KeyBytes;
                            // The stored text is turned back into raw key bytes with the inverse
                            // Utility call; an empty or malformed value makes SecretKeySpec throw,
                            // which is handled below.
                            base64KeyBytes = Utility.compressString(SettingKey.SECRET_AES_KEY_BASE64.getString(), false);
                            secretKeySpec = new SecretKeySpec(base64KeyBytes, "AES");
                        } catch (Exception e) {
                            AppLogger.wtf("ReceiptSignatureAustria.signReceipt: error restoring AES key!");
                            result = Message2.newError();
                            result.setResource(R.string.txt_receiptSignatureError);
                            result.appendText("Cannot restore AES key!");
                            return result;
                        }

                        // Umsatzzähler verschlüsseln
                        try {
                            // The running turnover including this receipt is converted to whole
                            // cents. For example, a stored 150.25 plus 9.80 gives 16005.
                            // Math.round absorbs floating-point results such as 16004.999…;
                            // deposit amounts are excluded here.
                            long currentTotalCash = Math.round((SettingKey.TURNOVER_CASH_SUM_SIGN.getDouble() + receipt.sumNonDepositGross()) * 100.0d);
                            // The cent total is encoded together with the counter bytes and key by
                            // AppStartup.derive, and the result fills the payload's counter field.
                            currentReceiptAmountSumsList = AppStartup.derive(aesTaxCounter, currentTotalCash, secretKeySpec);
                        } catch (Exception e) {
                            AppLogger.wtf("ReceiptSignatureAustria.signReceipt: AESUtil.encryptCTR Exception " + e.getClass().toString());
                            result = Message2.newError();
                            result.setResource(R.string.txt_receiptSignatureError);
                            result.appendText("AESUtil.encryptCTR Exception" + e.getClass().toString());
                            return result;
                        }
                    }

                    // A null driver or any card failure that is tolerated sets
                    // isSmartcardDeviceError; from then on the card is not used, and the receipt
                    // gets the fallback signature and status 101.
                    SmartCardAccess smartcardDriver = null;
                    boolean isSmartcardDeviceError = false;

                    // Smartcard-Adressen einlesen
                    // und Smartcard-Treiber instanziieren
                    AppLogger.warn("ReceiptSignatureAustria.signReceipt: getSmartcardDriver...");
                    // Driver type and address come from settings. SmartcardManager.lastStatus
                    // reports how this lookup went.
                    smartcardDriver = SmartcardManager.getSmartcardDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString());
                    if (SmartcardManager.lastStatus.isError() || smartcardDriver == null) {
                        // This pattern repeats for every card step: during the first signing a
                        // failure aborts with an error, and otherwise the receipt goes on with a
                        // warning and the fallback.
                        if (signatureDeviceStarted) {
                            result = Message2.newError();
                            result.setResource(R.string.txt_smartcardError);
                            result.appendMessage(SmartcardManager.lastStatus);
                            return result;
                        } else {
                            result = Message2.newWarning();
                            result.setResource(R.string.txt_smartcardError);
                            result.appendText(SmartcardManager.lastStatus.text);
                            isSmartcardDeviceError = true;
                        }
                    }


                    // Smartcard Serialnummer ermitteln
                    String smartCardSerialHex = "";
                    if (!isSmartcardDeviceError) {
                        AppLogger.warn("ReceiptSignatureAustria.signReceipt: call smartcard driver getSmartcardSerialNumberHex()...");
                        // The card id is the key used to find a stored certificate.
                        smartCardSerialHex = smartcardDriver.readCardId();
                        if (smartcardDriver.getDeviceStatus().isError()) {
                            AppLogger.wtf("ReceiptSignatureAustria.signReceipt: error reading smartcard serial number. " + smartcardDriver.getDeviceStatus().text);
                            if (signatureDeviceStarted) {
                                result = Message2.newError();
                                result.setResource(R.string.txt_smartcardError);
                                result.appendMessage(smartcardDriver.getDeviceStatus());
                                return result;
                            } else {
                                result = Message2.newWarning();
                                result.setResource(R.string.txt_smartcardError);
                                result.appendText(smartcardDriver.getDeviceStatus().text);
                                isSmartcardDeviceError = true;
                            }
                        }
                    }


                    // Zertifikat ermitteln
                    String certificateSerialHex = "";
                    // Starts as the empty certificate so that the payload serial stays empty when
                    // the card is skipped.
                    Certificate2 smartcardCertificate = Certificate2.EMPTY;
                    if (!isSmartcardDeviceError) {
                        // A certificate is read from the card only when none is stored for this
                        // card id. A stored id of -1 counts as not stored.
                        smartcardCertificate = Certificate2.findByCardSerial(smartCardSerialHex);
                        // -1: noch kein Zertifikat zur Karte gespeichert
                        if (smartcardCertificate == null || smartcardCertificate.certificateId == -1L) {
                            try {
                                AppLogger.warn("ReceiptSignatureAustria.signReceipt: call smartcard driver getCertificate()...");
                                ByteArrayOutputStream certificateAsString = smartcardDriver.readFile();
                                // An empty read counts as a failure just like a device error
                                // status.
                                if (certificateAsString == null || certificateAsString.size() == 0 || smartcardDriver.getDeviceStatus().isError()) {
                                    AppLogger.wtf("ReceiptSignatureAustria.signReceipt: error reading smartcard certificate. " + smartcardDriver.getDeviceStatus().text);
                                    if (signatureDeviceStarted) {
                                        result = Message2.newError();
                                        result.setResource(R.string.txt_smartcardError);
                                        result.appendMessage(smartcardDriver.getDeviceStatus());
                                        return result;
                                    } else {
                                        result = Message2.newWarning();
                                        result.setResource(R.string.txt_smartcardError);
                                        result.appendText(smartcardDriver.getDeviceStatus().text);
                                        isSmartcardDeviceError = true;
                                    }
                                } else {
                                    String certificateSerialString;
                                    // The raw bytes are kept twice: encoded text for storage, and
                                    // a byte stream for parsing.
                                    String decompressedCertificateString = Utility.decompressString(certificateAsString.toByteArray(), false);
                                    // Zertifikat parsen um Seriennummer zu ermitteln
                                    ByteArrayInputStream certificateBufferStream = new ByteArrayInputStream(certificateAsString.toByteArray());
                                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                    // Parsing as X.509 yields the serial number as a decimal
                                    // string. Certificate2.create stores it together with the card
                                    // id and the encoded certificate, so later receipts find it by
                                    // card id.
                                    X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateBufferStream);
                                    certificateSerialString = certificate.getSerialNumber().toString();
                                    smartcardCertificate = Certificate2.create(smartCardSerialHex, certificateSerialString, decompressedCertificateString);
                                }
                            } catch (CertificateException e) {
                                AppLogger.wtf("ReceiptSignatureAustria.signReceipt: error reading smartcard certificate (2). " + smartcardDriver.getDeviceStatus().text);
                                if (signatureDeviceStarted) {
                                    result = Message2.newError();
                                    result.setResource(R.string.txt_smartcardError);
                                    result.appendMessage(smartcardDriver.getDeviceStatus());
                                    return result;
                                } else {
                                    result = Message2.newWarning();
                                    result.setResource(R.string.txt_smartcardError);
                                    result.appendText(smartcardDriver.getDeviceStatus().text);
                                    isSmartcardDeviceError = true;
                                    // Set to null so that the check below marks the device as
                                    // failed and setSignature receives -1 as the certificate id.
                                    smartcardCertificate = null;
                                }
                            }
                        }
                        // The decimal certificate serial is converted with
                        // Utility.decimalStringToHexString. A missing or empty serial leaves the
                        // payload field empty.
                        if (smartcardCertificate != null) {
                            if (smartcardCertificate.certificateSerialNumber != null && !smartcardCertificate.certificateSerialNumber.isEmpty()) {
                                certificateSerialHex = Utility.decimalStringToHexString(smartcardCertificate.certificateSerialNumber);
                            }
                        } else {
                            isSmartcardDeviceError = true;
                        }
                    }

                    // Zertifikats-Provider-ID ermitteln
                    String certificateProviderId = null;
                    // The label is read whenever a driver exists, even after an earlier card
                    // error; it supplies the provider id for the payload prefix.
                    if (smartcardDriver != null) {
                        AppLogger.warn("ReceiptSignatureAustria.signReceipt: call smartcard driver getCertificationProviderID()...");
                        certificateProviderId = smartcardDriver.getLabel();
                    }
                    // A missing label falls back to "AT1" but also flags a device error. Even with
                    // a working card, the receipt then gets the fallback signature and status 101.
                    if (certificateProviderId == null || certificateProviderId.length() == 0) {
                        certificateProviderId = "AT1";
                        isSmartcardDeviceError = true;
                    }


                    // Prefix definieren
                    String certificateRKP = "R1-".concat(certificateProviderId);

                    // JWS Header als Base64URL
                    String base64URLHeader = Utility.decompressString("{\"alg\":\"ES256\"}".getBytes(), true);
                    // The receipt time is written to the second with no zone, for example
                    // 2000-01-31T14:05:09 for a time in that format.
                    DateFormatter dateFormat = DateFormatFactory.forPattern("yyyy-MM-dd'T'HH:mm:ss");
                    // German number format with exactly two decimals, so 1234.5 becomes "1.234,50"
                    // and 0 becomes "0,00" in the payload.
                    DecimalFormat amountFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.GERMAN);
                    amountFormat.setMinimumFractionDigits(2);
                    amountFormat.setMaximumFractionDigits(2);

                    // The payload has 13 underscore-separated fields after the leading underscore:
                    // prefix, cashbox id, sequence number, time, five tax buckets, counter,
                    // certificate serial and chain hash.
                    StringBuilder payloadBuilder = new StringBuilder("_");
                    payloadBuilder.append(certificateRKP);
                    payloadBuilder.append('_');
                    payloadBuilder.append(cashboxId);
                    payloadBuilder.append('_');
                    payloadBuilder.append(nextNumber);
                    payloadBuilder.append('_');
                    payloadBuilder.append(dateFormat.print(dateTime));
                    payloadBuilder.append('_');
                    payloadBuilder.append(amountFormat.format(totalStandardVat));
                    payloadBuilder.append('_');
                    payloadBuilder.append(amountFormat.format(totalReducedVat));
                    payloadBuilder.append('_');
                    payloadBuilder.append(amountFormat.format(totalReducedVat2));
                    payloadBuilder.append('_');
                    payloadBuilder.append(amountFormat.format(totalZeroVatGross));
                    payloadBuilder.append('_');
                    payloadBuilder.append(amountFormat.format(totalSpecialRateVatGross));

                    payloadBuilder.append('_');
                    payloadBuilder.append(currentReceiptAmountSumsList);

                    payloadBuilder.append('_');
                    payloadBuilder.append(certificateSerialHex);

                    payloadBuilder.append('_');
                    payloadBuilder.append(base64hash);


                    String base64URLPayload = payloadBuilder.toString();
                    // The header and payload are encoded with the true flag, then joined with a
                    // dot; this dot-joined text is exactly what the card signs.
                    base64URLPayload = Utility.decompressString(base64URLPayload.getBytes(), true);
                    String headerPayloadStringForDataToBeSigned = base64URLHeader + "." + base64URLPayload;

                    ByteArrayOutputStream signature = null;
                    // The card PIN from settings is passed with every signing call.
                    if (!isSmartcardDeviceError) {
                        AppLogger.warn("ReceiptSignatureAustria.signReceipt: call smartcard driver createSignature()...");
                        signature = smartcardDriver.createSignature(headerPayloadStringForDataToBeSigned, SettingKey.SMARTCARD_PIN.getString());
                        if (smartcardDriver.getDeviceStatus().isError() || signature == null || signature.size() == 0) {
                            if (signatureDeviceStarted) {
                                AppLogger.wtf("ReceiptSignatureAustria.signReceipt: error when signing start receipt. " + smartcardDriver.getDeviceStatus().text);
                                result = Message2.newError();
                                result.setResource(R.string.txt_smartcardError);
                                result.appendMessage(smartcardDriver.getDeviceStatus());
                                return result;
                            } else {
                                result = Message2.newWarning();
                                result.setResource(R.string.txt_smartcardError);
                                result.appendText(smartcardDriver.getDeviceStatus().text);
                                isSmartcardDeviceError = true;
                            }
                        }
                    }

                    // Any device error, including one flagged for a missing provider label,
                    // replaces the signature with the fixed text and writes a protocol entry for
                    // this receipt.
                    if (isSmartcardDeviceError) {
                        // Im Fehlerfall wird "Sicherheitseinrichtung ausgefallen" als Signatur verwendet
                        signature = new ByteArrayOutputStream();
                        byte[] fallbackSignature = "Sicherheitseinrichtung ausgefallen".getBytes();
                        signature.write(fallbackSignature, 0, fallbackSignature.length);
                        ProtocolEntry.log(receipt.getReceiptId(), receipt.getReceiptNumber(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_smartcardError), EntityType.RECEIPT);
                    }

                    // The stored signature has three dot-separated parts: header, payload and
                    // signature. formatRange depends on exactly three parts.
                    String signatureString = base64URLHeader + "." + base64URLPayload + "." + Utility.decompressString(signature.toByteArray(), true);

                    // Status codes as used here: 2 for a normal signature, 1 for the start receipt
                    // signed by the card, 101 for the fallback. A device error takes precedence
                    // over the start case.
                    int signatureStatus = 2; // ok
                    if (isSmartcardDeviceError) {
                        signatureStatus = 101; // Fehler, Sicherheitseinrichtung ausgefallen
                    } else if (signatureDeviceStarted) {
                        signatureStatus = 1; // Sicherheitseinrichtung in Betrieb genommen
                    }
                    // The receipt stores the status, the certificate id (-1 when there is none)
                    // and the full string.
                    receipt.setSignature(signatureStatus, smartcardCertificate != null ? smartcardCertificate.certificateId : -1L, signatureString);
                    // Aktuellen Signaturstring in Settings ablegen
                    SettingKey.RECEIPT_LAST_SIGNATURE.setString(signatureString, true);
                    // Ablegen: lfd. Nummer in Settings ablegen
                    SettingKey.RECEIPT_NUMBER_NEXT_SIGN.setLong(SettingKey.RECEIPT_NUMBER_NEXT_SIGN.getLong() + 1L);

                    // Umsatzzähler in Settings ablegen
                    if (toStatus != ReceiptStatus.CANCELED && toStatus != ReceiptStatus.DELETED) {
                        // Turnover only grows for non-cancelling receipts, and by the same
                        // non-deposit gross that was counted into the encrypted counter above.
                        SettingKey.TURNOVER_CASH_SUM_SIGN.setDouble(SettingKey.TURNOVER_CASH_SUM_SIGN.getDouble() + receipt.sumNonDepositGross());
                    }

                    // No warning was raised, so a plain info message marks a normal signing.
                    if (result == null) {
                        result = Message2.newInfo();
                    }
                }
            }
        } else {
            // All other transitions are allowed without signing.
            result = Message2.newInfo();
        }


        return result;
    }


    /**
     * No action is needed for this callback.
     */
    @Override
    public void onRequest(Receipt receipt) {
    }

    /**
     * No action is needed for this callback.
     */
    @Override
    public void onCancel(Receipt receipt) {
    }

    /**
     * Only the output type and the input signature affect the result; the two receipt number
     * arguments are not read here.
     */
    @Override
    public String formatRange(long currentBeleg, long belegNummerNext, int outputType, String inSignatur) {
        final String outSignatur;
        // Types 1, 2 and 4 produce an empty string, type 3 passes the signature through unchanged,
        // and type 0 reformats it.
        switch (BarcodeTypes.ordinal(outputType)) {
            case 0:
                // Null or empty input gives an empty output instead of an error.
                if (inSignatur != null && inSignatur.length() != 0) {
                    // Anything other than three dot-separated parts is logged and produces empty
                    // output, for example a string with one dot.
                    String[] split = DOT_PATTERN.split(inSignatur);
                    if (split.length != 3) {
                        AppLogger.errorTagged("Speedy", "prepareSignatureForOutput: Signature " + inSignatur + " is not a JWS compact representation!! Stop output processing!");
                        outSignatur = "";
                        break;
                    } else {
                        // The third part is decoded with the true flag and re-encoded with false,
                        // so only its encoding changes.
                        String base64Sign = split[2];
                        base64Sign = Utility.decompressString(Utility.compressString(base64Sign, true), false);
                        String base64Header = split[1];
                        // The second part (the payload) is decoded with the true flag and read as
                        // US-ASCII text.
                        base64Header = new String(Utility.compressString(base64Header, true), StandardCharsets.US_ASCII);
                        // Output is the second part and the re-encoded third part joined by an
                        // underscore; the first part is dropped.
                        outSignatur = base64Header + "_" + base64Sign;
                        break;
                    }
                } else {
                    outSignatur = "";
                    break;
                }
            case 1:
            case 2:
            case 4:
                outSignatur = "";
                break;
            case 3:
                outSignatur = inSignatur;
                break;
            // Unknown output types are logged with their type name and give an empty string.
            default:
                AppLogger.wtfTagged("Speedy", "prepareSignatureForOutput: unsupported output type ".concat(CommonUtils.typeNameFromCode(outputType)));
                outSignatur = "";
        }
        return outSignatur;
    }
}
