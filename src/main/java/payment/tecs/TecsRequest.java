/*
 * Builds the fixed-width request text for the terminal host and turns received text into
 * TecsResponse objects. Callers set the public fields and call toMessage to get the
 * length-prefixed message. They then pass each received block to parseResponse, which fills
 * missing amounts from this request.
 */
package payment.tecs;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.settings3.Conversions;
import enums.BarcodeTypes;

public final class TecsRequest {

    public final Date timestamp;
    public String sequence;
    public int transactionType;
    public String txId;
    public int paymentCode;
    public long terminalId;
       
	public double amount;
    public String currency;
    public String reference = "";
    public String additionalData = "";
    public final String receiptNumber;
    public final String authCode;
    public double tip;
    public String extTransactionId;
    public String language;
	public String password;
	public String cardData;

    public TecsRequest() {
		// Digits are literals in SimpleDateFormat, so the default txId is "0000" followed by the
		// timestamp digits, and toMessage parses it as a number.
		final Format sdfReference = new SimpleDateFormat("0000yyyyMMddHHmmssSS");
		timestamp = new Date();
		txId = sdfReference.format(timestamp);
		cardData = "";
		receiptNumber = "";
		authCode = "";
		sequence = "01";
		paymentCode = 1;
		language = "EN";
	}


    public final String toMessage() {
		final SimpleDateFormat simpleDateFormatTimestamp = new SimpleDateFormat(
                "yyyyMMddHHmmss");

    	String message = "";

		try {
			// A non-numeric txId throws here. Every exception in this method is printed, and
			// whatever was built so far is returned without the length prefix.
			message = String.format("%020d", Long.parseLong(txId));
			message = message.concat(Conversions.codeForChart(transactionType));
			message += simpleDateFormatTimestamp.format(timestamp);
			message += String.format("%02d", Integer.parseInt(sequence));

	        String stractualCardEntryMode = "0";
			// true when a TXID reference was written into the 40 character field
			boolean tokenSet = true;
			// These branches fill the 40-character token field with a TXID reference, using entry
			// mode 1 or 2, or leave it blank. The isType(…, 5) branch zero-pads its parts:
			// extTransactionId "123", sequence "01" and terminal 3510000 give
			// "TXID00000000000000000123_01_03510000".
			if (BarcodeTypes.isType(transactionType, 7)) {
				message += String.format("%1$-40s", ("TXID" + extTransactionId));
				stractualCardEntryMode = "1";
			} else if (!BarcodeTypes.isType(transactionType, 4)
					&& !BarcodeTypes.isType(transactionType, 6)) {
				if (BarcodeTypes.isType(transactionType, 5)
						&& (null != extTransactionId
						&& 0 != extTransactionId.length())) {
					message += String.format("%1$-40s",
							String.format("TXID%1$20s_%2$2s_%3$8s", extTransactionId, sequence, terminalId)
							.replace(' ', '0'));
					paymentCode = 2;
					stractualCardEntryMode = "2";
				} else {
					// Type 1 with a zero amount switches paymentCode to 6, which is written as
					// "8".
					if (BarcodeTypes.isType(transactionType, 1) && amount == 0) {
						paymentCode = 6;
					}
					tokenSet = false;
				}
			} else {
				message += String.format("%1$-40s", ("TXID" + extTransactionId));
				stractualCardEntryMode = "2";
			}

			message += (tokenSet ? "" : "                                        ");
			message += ("    ");

			// the tip is included in the transmitted amount
			amount = new BigDecimal(amount).add(BigDecimal.valueOf(tip)).doubleValue();
			message += new DecimalFormat("00000000000").format(amount * 100.0);
			if (tip > 0) {
				// The tip is sent in cents, so 1.00 becomes "TIP=100;", padded to 250 characters
				// below.
				additionalData = "TIP=" + (int) Math.round(tip * 100.0) + ";";
			}
			if (3 != currency.length()) {
				throw new Exception("Invalid length for currency field! Must be 3 chars.");
			}
			message += currency;
			// Eight digits with leading zeros, so 3510000 becomes "03510000".
			message += new DecimalFormat("00000000").format(terminalId);
			message += String.format("%-20s", reference);
			message += String.format("%-39s", cardData);
			message += String.format("%-13s", receiptNumber);
			message += String.format("%-9s", authCode);
			message += stractualCardEntryMode;
			message += String.format("%-8s", password);

			message += String.format("%-250s", additionalData);

			message += language;
			message += currency;

			message += "01";

			// Maps paymentCode 1 to 6 onto the digits 1, 2, 4, 5, 7 and 8. Any other value makes
			// throw null raise NullPointerException, which the catch handles like any other
			// failure.
			switch (paymentCode) {
			case 1:
				message += "1";
				break;
			case 2:
				message += "2";
				break;
			case 3:
				message += "4";
				break;
			case 4:
				message += "5";
				break;
			case 5:
				message += "7";
				break;
			case 6:
				message += "8";
				break;
			default:
				throw null;
			}

			message += String.format("%-50s", "");

			// four digit length prefix including the prefix itself
			message = new DecimalFormat("0000").format(message.length() + 4) + message;
		} catch (final Exception exception) {
			exception.printStackTrace();
		}

        return message;
    } //toMessage


	public final TecsResponse parseResponse(final String responseString)
	{
        TecsResponse response = new TecsResponse(responseString);
		
        // Zero values in the response are replaced by this request's amount, which after toMessage
        // already includes the tip, and by the tip itself.
        if (response.getAmount() == 0) response.amount = amount;
        if (response.getOriginalAmount() == 0) response.originalAmount = tip;

        //CHECK Terminal ID
        response.terminalId = ("" + terminalId);
        if (null != response.routingCode
        		&& !response.routingCode.isEmpty()
        		&& !response.routingCode.equals("" + terminalId)) {
        	//Unexpected response terminal id
        }
        response.receiptText = (sequence);
        return response;
    } //parseResponse
    
}
