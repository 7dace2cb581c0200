/*
 * Holds a payment terminal's connection settings and runs refund and cancel requests against it.
 * Each operation first stamps a new transaction id from the clock, then checks its input and
 * builds a TecsRequest from this object's fields. It sends the request through this same object
 * cast to TecsClient, so a concrete subclass must also be a TecsClient. The response is tagged
 * with its operation type and returned, and its transaction id replaces the one stored in
 * transactionId. The logger field must be set before any method is called, because every method
 * logs through it.
 */
package payment.terminal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import app.dispatch2.PaymentException;
import logging.Logger2;
import lombok.SneakyThrows;
import payment.tecs.TecsClient;
import payment.tecs.TecsRequest;
import payment.tecs.TecsResponse;

public abstract class TransactionBase {
	public String password;
	/**
	 * Parsed with Long.valueOf when a request is built, so a null, empty or non-numeric value
	 * makes refund and cancel fail with the "Mandatory property tid is empty!" message.
	 */
	public String terminalId;
	public String currency;
	public int timeoutSeconds;
	public boolean testMode;
	public Logger2 logger;
	/**
	 * Overwritten twice per operation: first by generateTransactionId, then by the id carried in
	 * the terminal's response.
	 */
	public String transactionId;
	public SSLSocketFactory sslSocketFactory;
	public String language;
	public String cardholderName;
	public int port;

	/**
	 * Builds the id from the current time, stores it in transactionId as a side effect and returns
	 * it, so callers can use either the return value or the field.
	 */
	public final String generateTransactionId() {
		// The leading zeros are literal text, not pattern letters. The milliseconds field SS pads
		// to at least two digits, so 7 ms gives "07" and 345 ms gives "345", and the id is 20 or
		// 21 characters long. A new formatter on each call means no SimpleDateFormat instance is
		// shared between threads.
		SimpleDateFormat tidFormatter = new SimpleDateFormat("0000yyyyMMddHHmmssSS");
		Date date = new Date();
		transactionId = tidFormatter.format(date);
		logger.debug("Generated new transactionId {" + transactionId + "}");
		return transactionId;
	}

	/**
	 * Lombok's SneakyThrows lets the checked TransactionException and the checked exceptions
	 * raised inside the method leave it without a throws clause.
	 */
	@SneakyThrows
	public final TecsResponse refund(String reference, double amount) {
		String transactionId = generateTransactionId();
		// Throws ClassCastException unless the runtime subclass implements TecsClient, so a plain
		// subclass cannot call refund.
		TecsClient client = (TecsClient) this;
		logger.debug("Entering refund(txId: {" + transactionId + "}, originalTxId: {" + ""
				+ "}, currency: {" + this.currency + "}, amount: {" + amount + "}, reference: {" + reference + "}, client: {1}, cardToken: {null})");

		// Accepts 0 to 20 characters from the listed set; an empty reference passes, and the 21st
		// character of any reference fails the match.
		if (!Pattern.matches("[a-zA-Z0-9\\-_+*#.()/%!\"$\\\\/=?:,;\\{\\[\\]}~<>| ]{0,20}", reference)) {
			logger.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new PaymentException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		// discarded instance; the constructor reads the terminal properties
		new TransactionResult();
		TecsResponse result;
		try {
			TecsRequest requestTemplate = new TecsRequest();

			requestTemplate.transactionType = 5;

			try {
				// Long.valueOf throws NumberFormatException for unparsable text; it is turned into
				// the generic tid message, which the outer catch then wraps in PaymentException.
				requestTemplate.terminalId = Long.valueOf(client.terminalId);
			} catch (Exception e) {
				logger.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			requestTemplate.password = client.password;
			requestTemplate.txId = transactionId;
			requestTemplate.extTransactionId = "";
			requestTemplate.currency = this.currency;
			requestTemplate.amount = amount;
			requestTemplate.reference = reference;
			requestTemplate.sequence = String.valueOf(1);
			requestTemplate.language = client.language;

			// The request goes out through the TecsClient side of this same object, so its
			// password and language fields feed the request as well as this call.
			result = client.sendRequest(requestTemplate);
			result.type = TransactionType.REFUND;
			if (result.approved) {
				logger.info("Refund of " + amount + " successfully completed with TransactionID " + result.transactionId + ".");
			} else {
				logger.info("Refund with TransactionID " + result.transactionId + " not successful.");
			}
		} catch (TransactionException e) {
			// TransactionException is rethrown unchanged; every other exception from building or
			// sending the request is wrapped in PaymentException below.
			throw e;
		} catch (Exception e) {
			throw new PaymentException(e);
		}
		// Runs only when no exception escaped, so a failed request leaves transactionId holding
		// the freshly generated id.
		this.transactionId = result.getTransactionId();
		logger.debug("Leaving refund with OK " + result.approved);
		return result;
	}

	/**
	 * Cancels an earlier transaction by its id. It follows the same build, send and tag steps as
	 * refund, but it does not validate its input and it passes the original id as
	 * extTransactionId.
	 */
	@SneakyThrows
	public final TecsResponse cancel(String transactionId, double amount) {
		// Copied once so the entry log, the request and the result logs all show the same currency
		// even if the field changes meanwhile.
		String currency = this.currency;
		String txId = generateTransactionId();
		TecsClient client = (TecsClient) this;
		logger.debug("Entering cancel(currency: {" + currency + "}, amount: {" + amount + "}, txId: {" + txId
				+ "}, originalTxId: {" + transactionId + "}, client: {1}");

		// discarded instance; the constructor reads the terminal properties
		new TransactionResult();
		TecsResponse result;
		try {
			TecsRequest requestTemplate = new TecsRequest();

			requestTemplate.txId = txId;
			requestTemplate.transactionType = 6;

			try {
				requestTemplate.terminalId = Long.valueOf(client.terminalId);
			} catch (Exception e) {
				logger.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			requestTemplate.password = client.password;
			requestTemplate.sequence = String.valueOf(1);
			// Unlike refund, which sends an empty string here, this carries the id of the
			// transaction being cancelled.
			requestTemplate.extTransactionId = transactionId;
			requestTemplate.paymentCode = 1;
			requestTemplate.currency = currency;
			requestTemplate.amount = amount;
			requestTemplate.language = client.language;

			result = client.sendRequest(requestTemplate);
			result.type = TransactionType.CANCEL;
			result.success = false;
			if (result.approved) {
				logger.info("Cancel of " + currency + " " + amount + " successfully completed with TransactionID " + result.transactionId + ".");
			} else {
				logger.info("Cancel of " + currency + " " + amount + " with TransactionID " + result.transactionId + " not successful.");
			}
		} catch (TransactionException e) {
			throw e;
		} catch (Exception e) {
			throw new PaymentException(e);
		}
		this.transactionId = result.getTransactionId();
		logger.debug("Leaving cancel with OK " + result.approved);
		return result;
	}
}
