/*
 * Holds one transaction record from a transaction-history response, with each field filled from
 * the JSON key named in its Gson SerializedName annotation. Lombok supplies the builder with
 * with-prefixed setters, the accessors, equality and the constructors. Both time fields are stored
 * as the strings received, and callers can read either that raw string or a LocalDateTime parsed
 * on each call.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder(setterPrefix = "with")
@Getter
@Setter
@ToString()
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TransactionHistoryTransaction {
	/**
	 * This pattern has no zone and needs exactly three fraction digits, so a time string without
	 * milliseconds fails to parse.
	 */
	private static final DateTimeFormatter localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	/**
	 * The trailing Z is matched as literal text, not read as an offset, so the parsed value
	 * carries no zone and the caller must treat it as UTC.
	 */
	private static final DateTimeFormatter localDateTimeUtcFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	@SerializedName("transactionId")
	private String transactionId;
	
	@SerializedName("amount")
	private String amount;
	
	@SerializedName("minorUnits")
	private Integer minorUnits;
	
	@SerializedName("currencyCode")
	private String currencyCode;
	
	@SerializedName("transactionTime")
	private String transactionTime;
	
	@SerializedName("localTransactionTime")
	private String localTransactionTime;
	
	@SerializedName("terminalId")
	private String terminalId;
	
	@SerializedName("transactionType")
	private String transactionType;
	
	@SerializedName("answerCode")
	private String answerCode;
	
	@SerializedName("receiptNumber")
	private Integer receiptNumber;
	
	@SerializedName("refTransactionId")
	private String refTransactionId;
	
	@SerializedName("retrievalReferenceNumber")
	private String retrievalReferenceNumber;
	
	@SerializedName("institutions")
	private Set<String> institutions;
	
	@SerializedName("merchant")
	private TransactionHistoryTransactionMerchant merchant;
	
	@SerializedName("merchantId")
	private String merchantId;
	
	@SerializedName("merchantLanguage")
	private String merchantLanguage;
	
	@SerializedName("traceNumber")
	private Integer traceNumber;
	
	@SerializedName("authorizationCode")
	private String authorizationCode;
	
	@SerializedName("maskedPan")
	private String maskedPan;

	@SerializedName("cardSequenceNumber")
	private Integer cardSequenceNumber;
	
	@SerializedName("expirationDate")
	private String expirationDate;
	
	@SerializedName("cardScheme")
	private String cardScheme;
	
	@SerializedName("cardType")
	private String cardType;
	
	@SerializedName("cardCountryCode")
	private String cardCountryCode;
	
	@SerializedName("cardHolderName")
	private String cardHolderName;
	
	@SerializedName("aid")
	private String aid;
	
	@SerializedName("answerText")
	private String answerText;
	
	@SerializedName("externalReturnCode")
	private String externalReturnCode;

	/**
	 * Lombok's generated equals calls this, so the check passes for any instance of this class,
	 * subclasses included.
	 */
	public boolean canEqual(Object o) {
		return o instanceof TransactionHistoryTransaction;
	}

	public String getTransactionTimeAsString() {
		return transactionTime;
	}

	/**
	 * Parses again on every call and throws DateTimeParseException if the stored string does not
	 * match. It also fails when transactionTime is null.
	 */
	public LocalDateTime getTransactionTime() {
		return LocalDateTime.parse(transactionTime, localDateTimeUtcFormatter);
	}

	public String getLocalTransactionTimeAsString() {
		return localTransactionTime;
	}

	/**
	 * Uses the zone-less pattern, so a string ending in Z is rejected here even though the UTC
	 * field accepts it.
	 */
	public LocalDateTime getLocalTransactionTime() {
		return LocalDateTime.parse(localTransactionTime, localDateTimeFormatter);
	}
}
