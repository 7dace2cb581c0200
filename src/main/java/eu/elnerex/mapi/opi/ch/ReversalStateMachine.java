/*
 * Builds and interprets a payment reversal, logged as a void, on the card terminal.
 * getServiceRequest copies optional original-transaction data from the payment into the context's
 * POS data and adds the amount when there is one. The CardServiceResponse that comes back goes
 * through one converter for both success and failure. So a Result always carries payment details
 * and the terminal's overall result as its state, plus a tracking token and decline information
 * when the response has them. A merchant signature is the only prompt that can be requested.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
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

import aavax.xml.stream.LogRequestHelper;
import util.TextChecks;

public class ReversalStateMachine extends AbstractOpiNlStateMachine<ReversalStateMachine, CardServiceResponse> {


    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // Each field is set only when present, so a blank approval code or timestamp leaves
        // whatever the POS data already holds; the POS data is then passed whole into the request.
        if (TextChecks.isNotEmpty(context.payment().approvalCode())) {
            context.posData().approvalCode(context.payment().approvalCode());
        }
        if (TextChecks.isNotEmpty(context.payment().posTimestamp())) {
            context.posData().posTimeStamp(context.payment().posTimestamp());
        }
        // The original transaction's request type is sent as relatedRequestType, using its string
        // value.
        if (context.payment().originalTransactionRequestType() != null) {
            context.posData().relatedRequestType(context.payment().originalTransactionRequestType().value());
        }

        CardServiceRequest.CardServiceRequestBuilder builder =
                CardServiceRequest.builder()
                        .requestType(RequestType.PAYMENT_REVERSAL.value())
                        .workstationId(context.workstationId())
                        .posData(context.posData());

        // Without an amount the request carries no total; with 12.50 in EUR, for example, it sends
        // currency code "EUR" and value 12.50.
        if (context.payment().amount() != null) {
            builder.totalAmount(new TotalAmount(context.payment().amount().currency().getCurrencyCode(), context.payment().amount().value()));
        }

        return builder.build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public boolean requestCustomerIdentification(CardServiceResponse response) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse response) {
        return false;
    }

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse response) {
        return this.convertServiceResponseToSuccessResult(response);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response) {
        ElkLogger.instance().log(LogRequestHelper.applyContext(context(), LogRequest.builder()
                        .transaction_type("void"))
                .transaction_result(response.overallResultType().value())
                .transaction_status(LogStatus.COMPLETED)
                .type(LogType.TRANSACTION)
                .build()
        );

        // A tracking token is built only when both privateData and its tokenItem are present;
        // otherwise null is passed on.
        TrackingToken trackingToken = response.privateData() != null
                && response.privateData().tokenItem() != null
                ? TrackingToken.builder()
                .token(response.privateData().tokenItem().token())
                .tokenPurpose(response.privateData().tokenItem().tokenPurpose())
                .build()
                : null;

        return Result.builder()
                .initialiseAsPaymentResult(PaymentDetails.fromCardServiceResponse(response))
                .withState(response.overallResultType().value())
                .withTrackingToken(trackingToken)
                .withTransactionDeclineInformation(response.diagnosis() != null
                        ?  new TransactionDeclineInformation(response.diagnosis().module(),
                        response.diagnosis().hostDeclineReason(), response.diagnosis().terminalDeclineReason())
                        : null)
                .build();
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        // The resolver evaluates the chain inside the expression; when it yields no value, false
        // is returned and no merchant signature is requested.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    /**
     * createConstruction supplies a new reversal machine for the payment-flow builder to
     * configure.
     */
    public static class Builder extends AbstractPaymentFlowBuilder<ReversalStateMachine, Builder, CardServiceResponse> {


        @Override
        public ReversalStateMachine createConstruction() {
            return new ReversalStateMachine();
        }
    }

}
