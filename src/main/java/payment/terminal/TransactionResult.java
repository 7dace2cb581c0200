/*
 * Mutable record of one terminal transaction's outcome: status flags, amounts, card data, receipt
 * text and identifiers. The constructor fills every field with a neutral default: success true,
 * approved false, timestamp set to creation time, and most strings empty. It then tries to read
 * the terminal id from the classpath resource hobex.properties. All fields are public, so callers
 * may write them directly as well as through the setters. The amount getters return values rounded
 * to two decimals, while the fields keep the raw doubles.
 */
package payment.terminal;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import app.database.DBManager;
import logging.Logger2;

public class TransactionResult {
	/**
	 * Starts true and is independent of approved, which starts false; the two flags are set
	 * separately.
	 */
	public boolean success;
	public TransactionType type;
	public String message;

	public String authorisationCode;
	public double originalAmount;
	public double amount;
	public String maskedPan;

	public String cardType;
	public String cardExpiry;
	public String cardToken;

	public String terminalId;
	public String merchantId;

	public Date timestamp;
	public String transactionId;
	public String receiptNumber;
	public String receiptText;
	public String cardholderReceipt;

	public String routingCode;
	public String responseCode;

	public String errorMessage;
	public String reference;
	/**
	 * Only ever set to true by markApproved; clearing it needs a direct field write.
	 */
	public boolean approved;
	public String currency;
	public String serialNumber;
	public boolean offline;
	/**
	 * Created once when the class is loaded and shared by every instance.
	 */
	public final static Logger2 LOG = DBManager.getOrCreateLogger();

	public TransactionResult() {
		this.success = true;
		this.type = TransactionType.UNKNOWN;

		this.message = "";

		this.authorisationCode = "";
		this.amount = 0.0;
		this.originalAmount = 0.0;

		// Holds the object's creation time until setTimestamp replaces it.
		this.timestamp = new Date();
		this.transactionId = "";
		this.receiptNumber = "";
		this.receiptText = "";

		this.errorMessage = "";

		this.cardType = "";
		this.maskedPan = "";
		this.cardToken = "";
		this.cardholderReceipt = "";
		this.routingCode = "";
		this.responseCode = "";

		this.terminalId = "";
		this.merchantId = "";

		this.reference = "";

		this.receiptText = "";
		this.receiptNumber = "";

		new ArrayList<>();
		new ArrayList<>();

		Properties prop = new Properties();
		try {
			// If the resource is absent the stream is null, prop.load then throws, and the catch
			// below leaves terminalId as the empty string set earlier.
			InputStream stream = getClass().getClassLoader().getResourceAsStream("hobex.properties");
			prop.load(stream);
			// If the file loads but has no "tid" key, getProperty returns null, so terminalId
			// becomes null rather than empty.
			this.terminalId = prop.getProperty("tid");
		} catch (Exception e) {
			// Any failure while loading is only logged at debug level; construction still
			// completes.
			LOG.debug("Response - hobex.properties file not found!");
		}
		this.serialNumber = "";

		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		this.approved = false;
		this.offline = false;
		this.currency = "";
	}

	public final String getResponseCode() {
		return this.responseCode;
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, so 2.675 (stored just below that value)
	 * rounds to 2.67, while 0.125, which is exact, rounds half-even to 0.12.
	 */
	public final double getAmount() {
		return new BigDecimal(this.amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
	}

	public final String getReceiptNumber() {
		return this.receiptNumber;
	}

	public final String getMessage() {
		return this.message;
	}

	public final String getErrorMessage() {
		return this.errorMessage;
	}

	public final String getReference() {
		return this.reference;
	}

	public final String getAuthorisationCode() {
		return this.authorisationCode;
	}

	/**
	 * Returns the same field as getMessage.
	 */
	public final String getMessageText() {
		return this.message;
	}

	public final String getCardType() {
		return this.cardType;
	}

	public final String getCardToken() {
		return this.cardToken;
	}

	public final String getMerchantId() {
		return this.merchantId;
	}

	public final String getCurrency() {
		return this.currency;
	}

	public final double getOriginalAmount() {
		return new BigDecimal(this.originalAmount).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
	}

	public final Date getTimestamp() {
		return this.timestamp;
	}

	public final String getTransactionId() {
		return this.transactionId;
	}

	public final TransactionType getType() {
		return this.type;
	}

	public final String getSerialNumber() {
		return this.serialNumber;
	}

	public final boolean isOffline() {
		return this.offline;
	}

	public final boolean isSuccess() {
		return this.success;
	}

	public final void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public final void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public final void setCardholderReceipt(String cardholderReceipt) {
		this.cardholderReceipt = cardholderReceipt;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final void setReference(String reference) {
		this.reference = reference;
	}

	public final void setRoutingCode(String routingCode) {
		this.routingCode = routingCode;
	}

	public final void markApproved() {
		this.approved = true;
	}

	public final void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final void setCurrency(String currency) {
		this.currency = currency;
	}

	public final void setOriginalAmount(double originalAmount) {
		this.originalAmount = originalAmount;
	}

	public final void setAmount(double amount) {
		this.amount = amount;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public final void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
