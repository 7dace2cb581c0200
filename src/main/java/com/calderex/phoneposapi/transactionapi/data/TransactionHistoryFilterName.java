/*
 * Each constant's string is its name in lower camel case, e.g. MASKED_PAN holds "maskedPan".
 * Because the builder stores that string, renaming a constant leaves the wire value unchanged,
 * while editing the string changes what is sent.
 */
package com.calderex.phoneposapi.transactionapi.data;

/**
 * Collection of the basic transaction filter names, filterName will be converted to string using {@link #getValue()} method
 */
public enum TransactionHistoryFilterName {
    TRANSACTION_ID("transactionId"),
    REF_TRANSACTION_ID("refTransactionId"),
    RETRIEVAL_REFERENCE_NUMBER("retrievalReferenceNumber"),
    INSTITUTIONS("institutions"),
    MERCHANT("merchant"),
    TERMINAL_ID("terminalId"),
    MERCHANT_ID("merchantId"),
    MERCHANT_LANGUAGE("merchantLanguage"),
    TRACE_NUMBER("traceNumber"),
    RECEIPT_NUMBER("receiptNumber"),
    TRANSACTION_TYPE("transactionType"),
    TRANSACTION_TIME("transactionTime"),
    LOCAL_TRANSACTION_TIME("localTransactionTime"),
    AMOUNT("amount"),
    CURRENCY_CODE("currencyCode"),
    MINOR_UNITS("minorUnits"),
    AUTHORIZATION_CODE("authorizationCode"),
    MASKED_PAN("maskedPan"),
    CARD_SEQUENCE_NUMBER("cardSequenceNumber"),
    EXPIRATION_DATE("expirationDate"),
    CARD_SCHEME("cardScheme"),
    CARD_TYPE("cardType"),
    CARD_COUNTRY_CODE("cardCountryCode"),
    CARD_HOLDER_NAME("cardHolderName"),
    AID("aid"),
    ANSWER_CODE("answerCode"),
    ANSWER_TEXT("answerText"),
    EXTERNAL_RETURN_CODE("externalReturnCode");

    /**
     * Fixed per constant at declaration; this string, never name(), is what reaches a filter's
     * filterName field.
     */
    private final String value;

    TransactionHistoryFilterName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
