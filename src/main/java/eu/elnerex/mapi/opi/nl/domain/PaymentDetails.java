/*
 * Maps a card service response into a flat record of payment results. The factory copies fields
 * from the terminal, tender amount and authorisation sections, and it skips any section that is
 * null, so the fields that section feeds stay null. Callers read the values through accessors,
 * which return them unchanged.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TerminalResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentDetails {

    private String                           requestId;
    private String                           stan;
    private String                           terminalId;
    private String                           currency;
    private BigDecimal                       amount;
    private String                           timestamp;
    /**
     * fromCardServiceResponse never fills acquirerId, merchantId, token or cardToken, so they
     * carry values only when the builder or the all-args constructor sets them.
     */
    private String                           acquirerId;
    private String                           acquirerBatch;
    private String                           merchantId;
    private PaymentCard                      paymentCard;
    private String                           approvalCode;
    private String                           workstationId;
    /**
     * These flags are boxed Booleans, so null means "not copied" and stays distinct from false.
     */
    private Boolean                          requestCustomerSignature;
    private Boolean                          requestMerchantSignature;
    private Boolean                          requestCustomerIdentification;
    private String                           trxReferenceNumber;
    private String                           token;
    private String                           cardToken;

    /**
     * Starts with requestId and workstationId, then fills each group only when its source object
     * exists. For example, a response with a terminal but no tender yields stan and terminalId,
     * but a null amount, approvalCode and card.
     */
    public static PaymentDetails fromCardServiceResponse(CardServiceResponse cardServiceResponse) {
        final PaymentDetailsBuilder builder = PaymentDetails.builder();
        builder.requestId(cardServiceResponse.requestId());
        builder.workstationId(cardServiceResponse.workstationId());
        final TerminalResponse terminalResponse = cardServiceResponse.terminal();
        if (terminalResponse != null) {
            builder.stan(terminalResponse.stan());
            builder.terminalId(terminalResponse.terminalId());
        }
        if (cardServiceResponse.tender() != null) {
            final TotalAmount totalAmount = cardServiceResponse.tender().totalAmount();
            if (totalAmount != null) {
                // Currency and amount are always set together from one TotalAmount, so either both
                // come from it or both stay null.
                builder.currency(totalAmount.currency())
                         .amount(totalAmount.amount());
            }
            final AuthorisationResponse authorisationResponse = cardServiceResponse.tender().authorisationResponse();
            if (authorisationResponse != null) {
                // The nested card carries only the circuit and the masked number as its PAN, so
                // its expiryDate and cardUID are always null here.
                builder.timestamp(authorisationResponse.timestamp())
                        .acquirerBatch(authorisationResponse.acquirerBatch())
                        .approvalCode(authorisationResponse.approvalCode())
                        .paymentCard(PaymentCard.builder()
                                .cardCircuit(authorisationResponse.cardCircuit())
                                .pan(authorisationResponse.maskedCardNumber())
                                .build())
                        .trxReferenceNumber(authorisationResponse.trxReferenceNumber());
                // Calling equals on the constant means a null requestType compares false instead
                // of failing. For every other request type, the three request flags stay null even
                // when the authorisation reports them.
                if (RequestType.REPEAT_LAST_MESSAGE.equals(cardServiceResponse.requestType())) {
                    builder.requestCustomerIdentification(authorisationResponse.requestCustomerIdentification())
                           .requestMerchantSignature(authorisationResponse.requestMerchantSignature())
                           .requestCustomerSignature(authorisationResponse.requestCustomerSignature());
                }
            }
        }
        return builder.build();
    }

    public String acquirerBatch() {
        return acquirerBatch;
    }

    public String acquirerId() {
        return acquirerId;
    }

    public BigDecimal amount() {
        return amount;
    }

    public String approvalCode() {
        return approvalCode;
    }

    public String cardToken() {
        return cardToken;
    }

    public String currency() {
        return currency;
    }

    public String merchantId() {
        return merchantId;
    }

    public PaymentCard paymentCard() {
        return paymentCard;
    }

    /**
     * Returns null unless the response was a repeat-last-message with an authorisation section.
     */
    public Boolean requestCustomerIdentification() {
        return requestCustomerIdentification;
    }

    public Boolean requestCustomerSignature() {
        return requestCustomerSignature;
    }

    public String requestId() {
        return requestId;
    }

    public Boolean requestMerchantSignature() {
        return requestMerchantSignature;
    }

    public String stan() {
        return stan;
    }

    public String terminalId() {
        return terminalId;
    }

    public String timestamp() {
        return timestamp;
    }

    public String token() {
        return token;
    }

    public String trxReferenceNumber() {
        return trxReferenceNumber;
    }

    public String workstationId() {
        return workstationId;
    }

}
