/*
 * Sends a card refund to the terminal and maps its card service reply into a payment result.
 * getServiceRequest copies the payment's amount, references and transaction id from the context
 * into the request. Both reply paths then share one conversion, which logs the refund and attaches
 * decline details when the terminal gives a diagnosis. Customer identification and signature are
 * never requested, and a merchant signature only when the reply asks for one.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import text.util.StringUtils;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.Random;

import util.TextChecks;

public class RefundStateMachine extends AbstractOpiNlStateMachine<RefundStateMachine, CardServiceResponse> {
    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The timestamp and merchant reference are copied into POS data only when non-empty;
        // otherwise whatever the POS data already holds is left as it is.
        if(TextChecks.isNotEmpty(context.payment().posTimestamp())) {
            context.posData().posTimeStamp(context.payment().posTimestamp());
        }

        if(TextChecks.isNotEmpty(context.payment().merchantReference())) {
            context.posData().merchantReference(context.payment().merchantReference());
        }

        eu.elnerex.mapi.core.payment.Money money = context.payment().amount();

        // The amount is sent as currency code plus value. A null or empty request id is replaced
        // by a random non-negative int below Integer.MAX_VALUE, sent as a decimal string. The
        // payment's transaction id goes into the POS data's approval code field.
        return CardServiceRequest.builder()
                .requestType(RequestType.PAYMENT_REFUND.value())
                .totalAmount(new TotalAmount(money.currency().getCurrencyCode(), money.value()))
                .requestId((context.payment().requestId() == null || context.payment().requestId().isEmpty() ? String.valueOf(new Random().nextInt(Integer.MAX_VALUE)) : context.payment().requestId()) )
                .workstationId(context.workstationId())
                .posData(context.posData().approvalCode(context.payment().transactionId()))
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(final CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public Result convertServiceResponseToFailureResult(final CardServiceResponse serviceResponse) {
        // Failure and success take the same path, and the overall result value set as the state is
        // what tells them apart.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(final CardServiceResponse serviceResponse) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
                .transaction_type("refund");
        // The refund is logged as completed whatever its outcome, with the terminal's overall
        // result recorded as the transaction result.
        logger.log(StringUtils.addContext(context(), logRequestBuilder)
                .transaction_result(serviceResponse.overallResultType().value())
                .transaction_status(LogStatus.COMPLETED)
                .type(LogType.TRANSACTION).build());
        // Decline information is built from the diagnosis module and the host and terminal decline
        // reasons only when a diagnosis is present; otherwise null is passed.
        return Result.builder()
            .initialiseAsPaymentResult(PaymentDetails.fromCardServiceResponse(serviceResponse))
            .withState(serviceResponse.overallResultType().value())
            .withTransactionDeclineInformation(
                serviceResponse.diagnosis() != null
                    ? new TransactionDeclineInformation(
                        serviceResponse.diagnosis().module(),
                        serviceResponse.diagnosis().hostDeclineReason(),
                        serviceResponse.diagnosis().terminalDeclineReason())
                    : null)
            .build();
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        // The flag is read through the chain from tender to authorisation response inside
        // PropertyResolver, and when that yields no value the answer is false.
        return PropertyResolver
            .resolve(
                new PropertyExpression<Boolean>() {
                    @Override
                    public Boolean execute() {
                        return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
                    }
                })
            .orElse(Boolean.FALSE);
    }

    public static class Builder extends AbstractPaymentFlowBuilder<RefundStateMachine, RefundStateMachine.Builder, CardServiceResponse> {
        @Override
        public RefundStateMachine createConstruction() {
            return new RefundStateMachine();
        }
    }

}
