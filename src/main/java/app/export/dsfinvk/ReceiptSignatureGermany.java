/*
 * Checks whether the signing device and shop configuration are ready, and signs each receipt in
 * two phases through a TSE driver chosen from settings. signReceiptCreated starts a TSE
 * transaction and stores its number and start time as JSON in the receipt's signature.
 * signReceiptFinished reads that JSON back, reruns the start phase if no transaction number is
 * stored, and builds a process-data string of gross totals per tax group plus payment. It then
 * finishes the transaction and adds the signature fields to the same JSON.
 * getAndCheckCertificateId links each transaction's serial number to a stored certificate record,
 * and failures are returned as Message2 warnings and in the finish phase also written into the
 * JSON's "message" field.
 */
package app.export.dsfinvk;

import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.async.ReceiptStatus;
import app.cashbox.data.Certificate2;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

/**
 * Declared abstract and holds only static members, so it is used through its static methods and
 * shared warning instances.
 */
public abstract class ReceiptSignatureGermany {

    /**
     * Built once in the static block and returned as the same instance on every call, so a caller
     * that changes one of these messages changes what later callers receive.
     */
    public static final Message2 tseMissingResult;
    public static final Message2 noTseDriverResult;
    public static final Message2 companyDataMissingResult;

    static {
        tseMissingResult = Message2.newWarning();
        tseMissingResult.setResource(R.string.lbl_tseMissingShort);

        noTseDriverResult = Message2.newWarning();
        noTseDriverResult.setResource(R.string.txt_tseNoDriver);

        companyDataMissingResult = Message2.newWarning();
        companyDataMissingResult.setResource(R.string.txt_companyDataMissing);
    }

    /**
     * Returns the first problem found, or Message2.frozenInstance when nothing is wrong or when
     * checking is skipped. A quick check tests only the driver. A full check also requires
     * non-empty company and cashbox settings, supported tax rates on every product, and EUR as
     * currency.
     */
    public static Message2 checkTseSetup(boolean isQuickCheck) {
        // Without licensed feature 1 the method returns the same frozenInstance as a passed check,
        // so callers cannot tell a skipped check from a successful one.
        if( !LicenseManager.hasLicensedFeature(1)) {
            return Message2.frozenInstance;
        }

        // ==================================================
        // check TSE driver
        TseDriverApi driver =
                TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString());
        // A dummy driver counts the same as no driver. A quick check reports the short missing-TSE
        // warning, and a full check reports the no-driver warning.
        if(driver == null || driver instanceof TSEDriver_Dummy) {
            if(isQuickCheck) {
                return tseMissingResult;
            }
            else {
                return noTseDriverResult;
            }
        }

        // perform more checks if not quick check
        if(!isQuickCheck) {
            // ==================================================
            // check basic company and cashbox details
            if (SettingKey.COMPANY_NAME.getString().length() == 0 ||
                    SettingKey.COMPANY_STREET.getString().length() == 0 ||
                    SettingKey.COMPANY_POSTALCODE.getString().length() == 0 ||
                    SettingKey.COMPANY_CITY.getString().length() == 0 ||
                    SettingKey.COMPANY_FISCALTAXID.getString().length() == 0 ||
                    SettingKey.COMPANY_VATNUMBER.getString().length() == 0 ||
                    SettingKey.CASHBOX_NAME.getString().length() == 0 ||
                    SettingKey.CASHBOX_LOCATION_NAME.getString().length() == 0 ||
                    SettingKey.CASHBOX_LOCATION_STREET.getString().length() == 0 ||
                    SettingKey.CASHBOX_LOCATION_POSTALCODE.getString().length() == 0 ||
                    SettingKey.CASHBOX_LOCATION_CITY.getString().length() == 0) {
                return companyDataMissingResult;
            }

            // ==================================================
            // check setup for tax-percentage (should match with TSE)
            ArrayList<Product> productList = Product.getAll();
            // Products are checked in list order, and the first product with an unsupported rate
            // ends the whole check.
            for (Product product : productList) {
                // check tax-percentage
                double taxPercentage = product.taxPercentage;
                // The accepted rates are 0, 19, 16, 7, 5, 10.7, 9.5, 9, 7.8 and 5.5, compared with
                // exact double equality. A product stored at 20.0 matches none of them and
                // produces an error naming the product, the rate and the country.
                if (taxPercentage != 0 &&
                        taxPercentage != 19.0 && // 19%
                        taxPercentage != 16.0 &&
                        taxPercentage != 7.0 && taxPercentage != 5.0 &&
                        taxPercentage != 10.7 && taxPercentage != 9.5 && taxPercentage != 9.0 && taxPercentage != 7.8 && taxPercentage != 5.5) {
                    Message2 result = Message2.newError();
                    // The resource text holds $1, $2 and $3 placeholders, replaced here with the
                    // product's short text, the rate formatted to at most two decimals with a "%"
                    // suffix, and the configured country.
                    result.setText(
                            DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_taxPercentageNotSupported)
                                    .replace("$1", product.textShort)
                                    .replace("$2", Utility.formatRounded(taxPercentage, 2, Utility.upToTwoDecimalsFormat) + "%")
                                    .replace("$3", SettingKey.COUNTRY.getString())
                    );
                    return result;
                }

                // check tax-percentage2 (could be 0)
                double taxPercentage2 = product.taxPercentage2;
                // The second rate uses the same list. Because 0 is accepted, a product without a
                // second rate passes.
                if (taxPercentage2 != 0 &&
                        taxPercentage2 != 19.0 && // 19%
                        taxPercentage2 != 16.0 &&
                        taxPercentage2 != 7.0 && taxPercentage2 != 5.0 &&
                        taxPercentage2 != 10.7 && taxPercentage2 != 9.5 && taxPercentage2 != 9.0 && taxPercentage2 != 7.8 && taxPercentage2 != 5.5) {
                    Message2 result = Message2.newError();
                    result.setText(
                            DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_taxPercentageNotSupported)
                                    .replace("$1", product.textShort)
                                    .replace("$2", Utility.formatRounded(taxPercentage2, 2, Utility.upToTwoDecimalsFormat) + "%")
                                    .replace("$3", SettingKey.COUNTRY.getString())
                    );
                    return result;
                }
            }

            // ==================================================
            // check currency (must be EUR)
            String currencyCode = AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getString(), false);
            if(!currencyCode.equals("EUR")) {
                Message2 result = Message2.newError();
                result.setResource(R.string.lbl_germanyWrongCurrency);
                return result;
            }
        }

        // Every success path in this class returns the same frozenInstance. Callers detect
        // problems through isWarningOrError rather than by comparing instances.
        return Message2.frozenInstance;
    }

    /**
     * Finds the certificate record for the transaction's serial number, creating one with empty
     * fields when none exists. It makes sure the record's JSON holds the public key and
     * certificate, fetching them from the driver when either is missing. It returns the record's
     * id even if those fields could not be filled.
     */
    public static long getAndCheckCertificateId(TseTransaction transaction, TseDriverApi tseDriver) {
        Certificate2 certificate = Certificate2.findByCardSerial(transaction.serialNumber);
        // An id of -1 marks a failed lookup. A new record is then created for this serial, so
        // later calls find it by serial.
        if(certificate.certificateId == -1L) {
            certificate = Certificate2.create(transaction.serialNumber, "", "");
        }

        // get certificate-JSON-data or create, if message could not be parsed
        JSONObject certJson;
        // Only text starting with "{" is parsed. Null, empty or other text starts from an empty
        // object, which forces the key data to be fetched again below.
        if(certificate.certificate == null || certificate.certificate.length() == 0 || !certificate.certificate.startsWith("{")) {
            certJson = new JSONObject();
        }
        else {
            try {
                certJson = new JSONObject(certificate.certificate);
            }
            catch(JSONException e) {
                // A parse failure is only logged. Starting from an empty object means the driver
                // data below replaces the unreadable content.
                AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: failed to parse certificate data '" + certificate.certificate + "'");
                certJson = new JSONObject();
            }
        }

        // if mandatory fields are missing or empty, update data
        if( AppUtils.getStringOrDefault(certJson, "publicKeyBase64", "").isEmpty() ||
                AppUtils.getStringOrDefault(certJson, "certificateBase64", "").isEmpty() ) {

            // determine public key etc. from TSE
            TseInfo tseInfo = tseDriver.getInfo();
            // Whether the driver's data is used depends only on the public key. The certificate
            // string is copied alongside it without a check of its own.
            if(tseInfo.publicKeyBase64 != null && tseInfo.publicKeyBase64.length() > 0) {
                AppUtils.putString(certJson, "publicKeyBase64", tseInfo.publicKeyBase64);
                AppUtils.putString(certJson, "certificateBase64", tseInfo.certificateBase64);
                String certJsonStr = certJson.toString();
                if(certJsonStr == null) certJsonStr = "";

                // update JSON string in certificate
                certificate.certificate = certJsonStr;
                certificate.toggleState();
                AppLogger.warnTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: certificate updated");
            }
            else {
                // The record is left unchanged, and because its fields stay empty the next call
                // queries the driver again.
                AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: could not determine TSE public key or certificate! Try next time...");
            }
        }

        return certificate.certificateId;
    }

    /**
     * Start phase of signing. It looks up the driver, starts it up with the cashbox id, PUK and
     * PIN, then starts a transaction. It resolves the certificate id and writes a fresh signature
     * JSON holding version, transactionNumber and startTimestamp. signReceiptFinished later reads
     * exactly these fields.
     */
    public static Message2 signReceiptCreated(Receipt receipt) {
        // Licenses older than version 3.7 skip signing entirely and report success.
        if(!LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) return Message2.frozenInstance;

        // ==================================================
        // check TSE driver
        TseDriverApi driver =
                TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString());
        // A missing driver yields a warning made of the smartcard-error text, a blank line, and
        // the connection-error text. The receipt is not touched.
        if(driver == null) {
            AppLogger.wtfTagged("Speedy", "ReceiptSignature for germany: could not get TSE driver! Stop signature processing");
            Message2 result = Message2.newWarning();
            result.setResource(R.string.txt_smartcardError);
            result.appendNewline();
            result.appendNewline();
            result.appendResource(R.string.lbl_connection_error);
            return result;
        }
        // A dummy driver ends signing with success and leaves the receipt's signature unchanged.
        if(driver instanceof TSEDriver_Dummy) {
            AppLogger.wtfTagged("Speedy", "ReceiptSignature for germany: no TSE driver defined! Stop signature processing");
            return Message2.frozenInstance;
        }

        // ==================================================
        // startup TSE (card will be enabled)
        String clientUUID = Long.toString(SettingKey.CASHBOX_ID.getLong()); // convert CASHBOX_ID to string
        Message2 result = driver.startup(clientUUID, SettingKey.SMARTCARD_PUK.getString(), SettingKey.SMARTCARD_PIN.getString());
        // On a startup failure, the driver's own message is returned after setType(2). No
        // signature is written.
        if(result.isWarningOrError()) {
            // setSmartcardError is applied only when the driver's text does not already contain
            // the localized smartcard-error string.
            if(!result.text.contains(AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardError))) {
                result.setSmartcardError();
            }
            AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptCreated: tseDriver.startup() failed with " + result.text);
            result.setType(2);
            return result;
        }

        // ==================================================
        // start transaction
        TseTransaction transaction = driver.transactionStart(clientUUID);
        // If the transaction fails to start, the driver's text is wrapped in a new smartcard-error
        // warning.
        if (transaction.result.isError()) { // could not start transaction!
            result = Message2.newWarning();
            result.setResource(R.string.txt_smartcardError);
            result.appendNewline();
            result.appendNewline();
            result.appendText(transaction.result.text);
            return result;
        }
        String tseSerialNrBase64 = transaction.serialNumber;
        // An empty serial number is rejected because getAndCheckCertificateId looks up and creates
        // certificate records by this serial.
        if(tseSerialNrBase64.length() == 0) { // no serial number => error
            result = Message2.newWarning();
            result.setResource(R.string.txt_smartcardError);
            result.appendNewline();
            result.appendNewline();
            result.appendText("TransactionStart failed! No TSE serialNr!");
            return result;
        }

        // ==================================================
        // determine certificate id
        long certificateId = getAndCheckCertificateId(transaction, driver);

        // write signature as JSON into receipt
        try {
            // The JSON is built fresh, so any earlier signature content on the receipt is
            // replaced. If the timestamp formatter returns null, org.json's put removes or omits
            // startTimestamp.
            JSONObject signatureData = new JSONObject();
            signatureData.put("version", 40402000);
            signatureData.put("transactionNumber", transaction.transactionNumber);
            signatureData.put("startTimestamp", Utility.formatDateTimeOrNull(transaction.timestamp, Utility.isoDateTimeUtc, false));
            // Signature state 2 and the certificate id are stored with the JSON.
            // signReceiptFinished later uses receipt.certificateId to find the TSE serial.
            receipt.setSignature(2, certificateId, signatureData.toString());
        }
        catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany: transactionStart failed with " + e.getClass().toString()+" "+e.getMessage());
            result = Message2.newWarning();
            result.setResource(R.string.txt_smartcardError);
            result.appendNewline();
            result.appendNewline();
            result.appendText("TransactionStart failed with " + e.getClass().toString()+" "+e.getMessage());
            return result;
        }

        return Message2.frozenInstance;
    }

    /**
     * Finish phase of signing. It restores the start data, running the start phase first if it is
     * missing, and checks serial, transaction number and client id. It totals gross amounts per
     * tax group, builds the process data, finishes the transaction, and adds the finish fields to
     * the JSON. Every failure except the dummy-driver case stores the error text with state 101.
     */
    public static Message2 signReceiptFinished(Receipt receipt, ReceiptStatus receiptStatus) {
        // check license
        if(!LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
            return Message2.frozenInstance;
        }

        // ==================================================
        // try to fetch signature-JSON-data from receipt
        JSONObject signatureData;
        try {
            // An empty signature gives an empty object. Unparsable text is logged and reset to
            // empty, which then triggers the start phase below.
            if(receipt.getSignature().length() > 0) {
                signatureData = new JSONObject(receipt.getSignature());
            }
            else {
                signatureData = new JSONObject();
            }
        }
        catch(Exception e) {
            AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: could not parse receipt.getSignature(), failed with "+e.getClass().toString()+" "+e.getMessage()+". Reset signature...");
            signatureData = new JSONObject();
        }

        // ==================================================
        // check, if transaction-starting was successful
        long oldTransactionNumber = AppUtils.getLongOrDefault(signatureData, "transactionNumber", -1L);
        // A missing key defaults to -1, so any value below zero means the start phase never stored
        // a transaction.
        if(oldTransactionNumber < 0) {
            AppLogger.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no start-transaction-signature existing. Perform it now...");

            Message2 result = signReceiptCreated(receipt);
            if(result.isWarningOrError()) {
                // starting transaction still has failed! We will leave this signature-processing and send error back
                AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: start-transaction-signature failed!!! Message: "+result.text);
                // The error text is stored in the JSON's "message" field, the receipt is marked
                // with state 101 and no certificate, and the result type is set to 2.
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.setType(2);
                return result;
            }
            else {
                // reload signature-JSON-data from receipt
                try {
                    // The JSON is reloaded because signReceiptCreated replaced the receipt's
                    // signature with new JSON.
                    if(receipt.getSignature().length() > 0) {
                        signatureData = new JSONObject(receipt.getSignature());
                    }
                    else {
                        signatureData = new JSONObject();
                    }
                }
                catch(Exception e) {
                    AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: could not parse receipt.getSignature(), failed with "+e.getClass().toString()+" "+e.getMessage()+". Reset signature...");
                    signatureData = new JSONObject();
                }
            }
        }

        // ==================================================
        // try to finish transaction
        try {
            // get serial nr. required for TSE
            Certificate2 certificate = Certificate2.findById(receipt.certificateId);
            String tseSerialNrBase64 = certificate.cardSerialNumber;
            // The transaction number is read again because the JSON may have been reloaded after
            // rerunning the start phase.
            long transactionNumber = AppUtils.getLongOrDefault(signatureData, "transactionNumber", -1L);
            // The client id for finishing comes from the receipt's own cashboxId, while the
            // startup call further down uses the CASHBOX_ID setting.
            String clientUUID = Long.toString(receipt.cashboxId); // convert cashbox id to string

            // do some checks
            if(tseSerialNrBase64 == null || tseSerialNrBase64.length() == 0) {
                // serial nr. missing! Means that starting transaction has failed => Error
                AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no tseSerialNrBase64 existing, start transaction signature has failed. Must stop here!");
                Message2 result = Message2.newWarning();
                result.setResource(R.string.txt_smartcardError);
                result.appendText("Start transaction signature has failed, no TSE serialnumber!");
                // The message is written to the JSON before the newlines and smartcard marker are
                // added, so the stored text lacks them.
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.prependNewline();
                result.prependNewline();
                result.setSmartcardError();
                return result;
            }
            if(transactionNumber < 0) {
                // transaction number missing! Means that starting transaction has failed => Error
                AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no transaction number existing!! Must stop here!");
                Message2 result = Message2.newWarning();
                result.setResource(R.string.txt_smartcardError);
                result.appendText("No transaction number!");
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.prependNewline();
                result.prependNewline();
                result.setSmartcardError();
                return result;
            }

            // ... finish processing if "signature" exists (and is not empty)!
            if(AppUtils.getStringOrDefault(signatureData, "signature", "").length() > 0) return Message2.frozenInstance; // finish-transaction-signature already done!!

            if(clientUUID == null || clientUUID.length() == 0) {
                // clientUUID missing!
                AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no clientID existing!! Must stop here!");
                Message2 result = Message2.newWarning();
                result.setResource(R.string.txt_internalError);
                result.appendText("No clientID!");
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.prependNewline();
                result.prependNewline();
                result.setSmartcardError();
                return result;
            }

            // ==================================================
            // determine sums for each taxPercentage value
            double fullTaxTotal = 0.0;
            double reducedTaxTotal = 0.0;
            double specialTaxTotal = 0.0;
            double averageTaxTotal = 0.0;
            double zeroTaxTotal = 0.0;

            for (ReceiptPosition position : receipt.getPositions()) {
                // only count totals for receipts and positions that are neither canceled nor deleted
                if (receiptStatus == ReceiptStatus.CANCELED || receiptStatus == ReceiptStatus.DELETED ||
                        position.status == ReceiptStatus.CANCELED || position.status == ReceiptStatus.DELETED) {
                    // do nothing
                }
                else {
                    // Each position adds its gross sales plus gross deposit. For example, a 19%
                    // position with 10.00 sales and 0.25 deposit adds 10.25 to fullTaxTotal.
                    if (position.taxPercentage == 0) {
                        zeroTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 19) {
                        fullTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 16) {
                        fullTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 7) {
                        reducedTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 5) {
                        reducedTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 10.7) {
                        averageTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 9.5) {
                        averageTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 9.0) {
                        averageTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 7.8) {
                        averageTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else if (position.taxPercentage == 5.5) {
                        specialTaxTotal += position.getSalesTotalGross() + position.getDepositTotalGross();
                    }
                    else {
                        // error: the tax percentage does not match, store it as error message
                        String message =
                                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_taxErrorNoMatchingTaxes)
                                        .replace("$1", receipt.getReceiptNumber())
                                        .replace("$2", (position.getPosTextShort().length() <= 20 ? position.getPosTextShort() : position.getPosTextShort().substring(0, 20) + "..."))
                                        .replace("$3", Utility.formatRounded(position.taxPercentage, 2, Utility.upToTwoDecimalsFormat)+"%");
                        AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: "+message);

                        Message2 result = Message2.newWarning();
                        result.setText(message);
                        result.setSmartcardError();
                        writeErrorMessageToReceipt(result, signatureData);
                        receipt.setSignature(101, -1L, signatureData.toString());
                        result.prependNewline();
                        result.prependNewline();
                        result.setSmartcardError();
                        return result;
                    }
                }
            }
            // The tip is always added to the zero-tax group, even when every position was skipped.
            zeroTaxTotal = zeroTaxTotal + receipt.getAmountTip();

            // general data are separated by "^", values are separated by "_"
            // decimal-separator is "." not ","!!!
            StringBuilder pd = new StringBuilder();
            pd.append("Beleg").append("^");
            pd.append(Utility.formatRounded(fullTaxTotal, 2, Utility.twoDecimalFormat).replace(",", ".")).append("_");
            pd.append(Utility.formatRounded(reducedTaxTotal, 2, Utility.twoDecimalFormat).replace(",", ".")).append("_");
            pd.append(Utility.formatRounded(averageTaxTotal, 2, Utility.twoDecimalFormat).replace(",", ".")).append("_");
            pd.append(Utility.formatRounded(specialTaxTotal, 2, Utility.twoDecimalFormat).replace(",", ".")).append("_");
            pd.append(Utility.formatRounded(zeroTaxTotal, 2, Utility.twoDecimalFormat).replace(",", ".")).append("^");
            // The amount is given minus amountChange, rounded to two decimals. With 20.00 given
            // and 6.25 change, "13.75:Bar" is appended, or "13.75:Unbar" when
            // getPaymentMethod(false) is non-empty. A zero amount leaves the string ending in "^".
            double change = receipt.getAmountGiven() - receipt.amountChange;
            change = Utility.roundTo(change, 2);
            if (change != 0) {
                pd.append(Utility.formatRounded(change, 2, Utility.twoDecimalFormat).replace(",", "."));
                pd.append(":");
                pd.append(receipt.getPaymentMethod(false).length() == 0 ? "Bar" : "Unbar");
            }

            StringBuilder finishTransactionData = pd;

            // The same process type string is sent to the TSE and stored in the JSON.
            String processType = "Kassenbeleg-V1";

            SettingKey driverKey = SettingKey.SMARTCARD_DRIVER;
            // The driver is looked up again from the current settings, so it may differ from the
            // one used at start. This is why the certificate id is resolved again later.
            TseDriverApi tseDriver = TSEDriverRegistry.getDriver(driverKey.getString(), SettingKey.SMARTCARD_ADDRESS.getString());
            if (tseDriver == null) {
                AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: TSE driver is NULL! This is a bug, stop signature processing!");
                Message2 result = Message2.newWarning();
                result.setResource(R.string.lbl_connection_error);
                result.appendText(driverKey.getString());
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.prependNewline();
                result.prependNewline();
                result.setSmartcardError();
                return result;
            }
            // A dummy driver stores the message with state -1 but returns success, so the caller
            // sees no failure.
            if (tseDriver instanceof TSEDriver_Dummy) {
                AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no TSE driver defined! Stop signature processing");
                Message2 result = Message2.newWarning();
                result.setResource(R.string.txt_tseNoDriver);
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(-1, -1L, signatureData.toString());
                return Message2.frozenInstance;
            }

            // startup TSE (card will be enabled)
            Message2 result = tseDriver.startup(Long.toString(SettingKey.CASHBOX_ID.getLong()), SettingKey.SMARTCARD_PUK.getString(), SettingKey.SMARTCARD_PIN.getString());
            if(result.isWarningOrError()) {
                if(!result.text.contains(AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardError))) {
                    result.setSmartcardError();
                }
                AppLogger.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: tseDriver.startup() failed with " + result.text);
                writeErrorMessageToReceipt(result, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                result.setType(2);
                result.prependNewline();
                result.prependNewline();
                result.setSmartcardError();
                return result;
            }

            // now finish transaction
            TseTransaction transaction = tseDriver.transactionFinish(clientUUID, tseSerialNrBase64, transactionNumber, processType, finishTransactionData.toString());
            if (transaction.result.isError()) { // could not finish transaction with TSE!
                Message2 signingInfo = Message2.newWarning();
                signingInfo.setText(transaction.result.text);
                writeErrorMessageToReceipt(signingInfo, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                signingInfo.prependNewline();
                signingInfo.prependNewline();
                signingInfo.setSmartcardError();
                return signingInfo;
            }
            String finishSignatureSerialNrBase64 = transaction.serialNumber;
            // A finish result without a serial number is stored as an internal error.
            if(finishSignatureSerialNrBase64.length() == 0) { // no serial number => error
                Message2 finishSignatureResult = Message2.newWarning();
                finishSignatureResult.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
                finishSignatureResult.appendText("No TSE serialNr!");
                writeErrorMessageToReceipt(finishSignatureResult, signatureData);
                receipt.setSignature(101, -1L, signatureData.toString());
                finishSignatureResult.prependNewline();
                finishSignatureResult.prependNewline();
                finishSignatureResult.setSmartcardError();
                return finishSignatureResult;
            }

            // ==================================================
            // determine certificate id (again, but could be different TSE!)
            long finishSignatureCertificateId = getAndCheckCertificateId(transaction, tseDriver);

            // put all data into JSON
            signatureData.put("finishTimestamp", Utility.formatDateTimeOrNull(transaction.timestamp, Utility.isoDateTimeUtc, false));
            signatureData.put("processType", processType);
            signatureData.put("processData", finishTransactionData);
            signatureData.put("signatureCounter", transaction.signatureCounter);
            signatureData.put("signatureAlgorithm", transaction.signatureAlgorithm);
            signatureData.put("signature", transaction.signature);
            signatureData.put("message", "");

            // write back receipt
            receipt.setSignature(2, finishSignatureCertificateId, signatureData.toString());

            return Message2.frozenInstance;
        }
        catch(Exception e) {
            AppLogger.wtfTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: failed with " + e.getClass().toString() + " " + e.getMessage());
            Message2 result = Message2.newWarning();
            result.setResource(R.string.txt_internalError);
            result.appendText("TransactionFinish failed with " + e.getClass().toString()+" "+e.getMessage());
            writeErrorMessageToReceipt(result, signatureData);
            receipt.setSignature(101, -1L, signatureData.toString());
            result.prependNewline();
            result.prependNewline();
            result.setSmartcardError();
            return result;
        }
    }

    /**
     * Writes the result's text, cut to 200 characters with a trailing ellipsis character, into the
     * "message" key of the given JSON. It changes and returns the same object. Failures are logged
     * and swallowed, so callers always go on to call setSignature with the JSON.
     */
    public static JSONObject writeErrorMessageToReceipt(Message2 result, JSONObject signatureData) {
        try {
            signatureData.put("message", Utility.truncateText(200, result.text, "\u2026"));
        }
        catch(Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("ReceiptSignatureGermany.writeErrorMessageToReceipt: failed with "), " ", "Speedy");
        }
        return signatureData;
    }

}
