/*
 * Maps each kind of terminal request to its wire name. findByValue turns a received name back into
 * a constant, and toString or value gives the name to send. Lookup is a linear scan over values()
 * in declaration order that returns the first match.
 */
package eu.elnerex.mapi.core;

import java.util.Optional;

public enum RequestType {

    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    CARD_PREAUTHORIZATION("CardPreAuthorisation"),
    CARD_EXTENDED_PREAUTHORIZATION("ExtendedCardPreAuthorisation"),
    FINANCIAL_ADVICE("CardFinancialAdvice"),
    EXTENDED_FINANCIAL_ADVICE("ExtendedCardFinancialAdvice"),
    TICKET_REPRINT("TicketReprint"),
    REPEAT_LAST_MESSAGE("RepeatLastMessage"),
    /**
     * The wire name differs from the constant name here: findByValue("Login") yields STATUS.
     */
    STATUS("Login"),
    ABORT_REQUEST("AbortRequest"),
    RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
    PARTIAL_RECONCILIATION_WITH_CLOSURE("PartialReconciliationWithClosure"),
    TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE("TicketReprintReconciliationWithClosure"),
    RECONCILIATION("Reconciliation"),
    INITIALISATION("Initialisation"),
    CARD_READ("CardRead"),
    STATUS_QUERY("StatusQuery"),
    OUTPUT("Output"),
    ADMINISTRATION("Administration"),
    INPUT("Input"),
    SERVICE_MENU("ServiceMenu"),
    DISPENSER("Dispenser"),
    DIAGNOSIS("Diagnosis"),
    EMV_DIAGNOSIS("EmvDiagnosis"),
    CONFIGURATION_DIAGNOSIS("ConfigurationDiagnosis"),
    GET_STATUS("GetStatus"),
    START_MENU("StartMenu"),
    CARD_DETECTION("CardDetection"),
    CARD_VALIDATION("CardValidation"),
    /**
     * Shares its value with the earlier CARD_PREAUTHORIZATION, so
     * findByValue("CardPreAuthorisation") returns CARD_PREAUTHORIZATION and never this constant.
     */
    CARD_PRE_AUTHORISATION("CardPreAuthorisation"),

    /**
     * Same value as FINANCIAL_ADVICE, which findByValue returns first.
     */
    CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),

    CARD_RESERVATION("CardReservation"),
    CARD_PAYMENT_AFTER_RESERVATION("CardPaymentAfterReservation"),
    GET_CARD_CIRCUITS("GetCardCircuits"),
    AUTHORISATION_BY_VOICE("AuthorisationByVoice"),
    ONLINE_AGENT("OnlineAgent"),
    FACTORY_RESET("FactoryReset"),
    CHECK_PASSWORD("CheckPassword"),

    ELME_VERSION_INFO("ElmeVersionInfo"),

    GIFT_CARD_BALANCE("CardBalanceQuery"),
    GIFT_CARD_ACTIVATION("ActivateCard"),

    MENU("Menu"),

    ACCOUNT_STATUS_QUERY("AccountStatusQuery"),

    ACTIVATE_CARD_READER("ActivateCardReader"),

    BATCH_TOTAL("BatchTotal"),

    EXTENDED_PRE_AUTHORISATION("ExtendedPreAuthorisation"),

    LINE_DIAGNOSIS("LineDiagnosis"),

    SEND_OFFLINE_TRANSACTIONS("SendOfflineTransactions"),

    STORE_VALUE_IN_CARD("StoreValueInCard"),

    TIP("Tip"),

    CLOSE_DAY("Closeday"),

    ACTIVATE_TERMINAL("ActivateTerminal"),

    STARTUP("Startup"),

    EVENT("Event");

    private final String value;

    RequestType(final String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "cardpayment" or null gives an empty Optional, since
     * equals on a non-null string with null is false.
     */
    public static Optional<RequestType> findByValue(final String input) {
        for (final var requestType : values()) {
            if (requestType.value().equals(input)) {
                return Optional.of(requestType);
            }
        }

        return Optional.empty();
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return value;
    }

}
