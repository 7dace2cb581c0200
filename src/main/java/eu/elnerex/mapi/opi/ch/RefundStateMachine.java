/*
 * Refund state machine for the OPI flow. getServiceRequest turns the payment held in the context
 * into a PAYMENT_REFUND CardServiceRequest, and replies are read as CardServiceResponse. Success
 * and failure replies go through the same conversion, which logs the completion and builds a
 * Result with the payment details, the overall result state, an optional tracking token and
 * optional decline information. A merchant signature can be requested, but customer identification
 * and customer signature never are. Instances are made through the nested Builder.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.Random;

import aavax.xml.stream.LogRequestHelper;
import util.TextChecks;

public class RefundStateMachine extends AbstractOpiNlStateMachine<RefundStateMachine, CardServiceResponse> {

    @Override
    public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // When the payment's POS timestamp is non-empty, it overwrites the timestamp in posData;
        // otherwise posData keeps what it already holds.
        if (TextChecks.isNotEmpty(context.payment().posTimestamp())) {
            context.posData().posTimeStamp(context.payment().posTimestamp());
        }
        final Money amount = context.payment().amount();
        // A null or empty request id is replaced by a random value from 0 to 2147483646, which
        // lies within the unsigned 32-bit range that validatePaymentInput enforces on supplied
        // ids. The payment's transactionId is sent as the approval code in posData.
        return CardServiceRequest.builder()
                .requestType(RequestType.PAYMENT_REFUND.value())
                .totalAmount(new TotalAmount(amount.currency().getCurrencyCode(), amount.value()))
                .requestId(
                        context.payment().requestId() != null && context.payment().requestId().length() > 0
                                ? context.payment().requestId()
                                : String.valueOf(new Random().nextInt(Integer.MAX_VALUE))
                )
                .workstationId(context.workstationId())
                .posData(context.posData().approvalCode(context.payment().transactionId()))
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse communicationResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(final CardServiceResponse communicationResponse) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
         // The resolver evaluates the nested tender and authorisation-response chain, and the
         // result falls back to false when it yields no value.
         return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    public Result convertServiceResponseToFailureResult(final CardServiceResponse card) {
        // Failures reuse the success conversion, so only the Result's state, taken from
        // overallResultType, tells the two apart; the log entry still says COMPLETED.
        return convertServiceResponseToSuccessResult(card);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(final CardServiceResponse card) {
        final ElkLogger logger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder builder =
                LogRequest.builder()
                        .transaction_type("refund");
        // context() is cast to the OPI context the helper expects, and the log records the
        // response's overall result type.
        final LogRequest request = LogRequestHelper.addContext((OpiNlStateMachineContext) context(), builder)
                .transaction_result(card.overallResultType().value())
                .transaction_status(LogStatus.COMPLETED)
                .type(LogType.TRANSACTION)
                .build();
        logger.log(request);
        final TrackingToken token;
        // A tracking token is attached only when both privateData and its tokenItem are present;
        // otherwise the token is null.
        if (card.privateData() != null && card.privateData().tokenItem() != null) {
            token = TrackingToken.builder()
                    .token(card.privateData().tokenItem().token())
                    .tokenPurpose(card.privateData().tokenItem().tokenPurpose())
                    .build();
        } else {
            token = null;
        }
        // Decline information is built from the diagnosis module and the host and terminal decline
        // reasons only when a diagnosis is present; otherwise null is passed.
        return Result.builder()
                .initialiseAsPaymentResult(PaymentDetails.fromCardServiceResponse(card))
                .withState(card.overallResultType().value())
                .withTrackingToken(token)
                .withTransactionDeclineInformation(
                        card.diagnosis() != null ?
                                new TransactionDeclineInformation(
                                        card.diagnosis().module(),
                                        card.diagnosis().hostDeclineReason(),
                                        card.diagnosis().terminalDeclineReason()
                                ) : null
                )
                .build();
    }

    /**
     * Supplies new RefundStateMachine instances to the payment-flow builder that
     * PaymentService.doRefund configures.
     */
    public static class Builder extends AbstractPaymentFlowBuilder<RefundStateMachine, Builder, CardServiceResponse> {

        @Override
        public RefundStateMachine createConstruction() {
            return new RefundStateMachine();
        }

    }

}
