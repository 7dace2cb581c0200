/*
 * Sends a PAYMENT_REVERSAL request to the terminal, reversing an earlier transaction, and turns
 * the reply into a payment Result. Before building the request, getServiceRequest copies payment
 * fields into the shared POS data, but only the ones that are present. Those fields are the
 * approval code, POS timestamp, the original request type, token and merchant reference. Both
 * converters log the outcome as a "void" transaction and build the result from the whole card
 * service response. Customer identification and signature are never requested. A merchant
 * signature is requested only if the terminal's authorisation response asks for one.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.LogRequestHelper;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.payment.Payment;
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
import text.util.StringUtils;

import java.util.Random;

public class ReversalStateMachine
    extends AbstractOpiNlStateMachine<ReversalStateMachine, CardServiceResponse>
{

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {

        final Payment payment = context.payment();

        // Empty or missing strings are skipped, so existing values in the POS data are not
        // overwritten with blanks.
        if (StringUtils.isNotEmpty(context.payment().approvalCode())) {
            context.posData().approvalCode(context.payment().approvalCode());
        }

        if (StringUtils.isNotEmpty(context.payment().posTimestamp())) {
            context.posData().posTimeStamp(context.payment().posTimestamp());
        }

        // Tells the terminal which kind of transaction is being reversed.
        if (context.payment().originalTransactionRequestType() != null) {
            context.posData().relatedRequestType(context.payment().originalTransactionRequestType().value());
        }

        if (StringUtils.isNotEmpty(context.payment().token())) {
            context.posData().token(context.payment().token());
        }

        if (StringUtils.isNotEmpty(context.payment().merchantReference())) {
            context.posData().merchantReference(context.payment().merchantReference());
        }

        // When the payment has no request id, or an empty one, the request id falls back to a
        // random non-negative int below Integer.MAX_VALUE, written as a decimal string.
        CardServiceRequest.CardServiceRequestBuilder builder = CardServiceRequest.builder()
            .requestType(RequestType.PAYMENT_REVERSAL.value())
            .requestId((payment.requestId() != null && !payment.requestId().isEmpty()) ? payment.requestId() : String.valueOf(new Random().nextInt(Integer.MAX_VALUE)))
            .workstationId(context.workstationId())
            .posData(context.posData());

        // A reversal may be sent without an amount; the total amount is added only when the
        // payment has one.
        if (context.payment().amount() != null) {
            builder.totalAmount(new TotalAmount(payment.amount().currency().getCurrencyCode(), payment.amount().value()));
        }
        return builder.build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    /**
     * Reversals never ask for customer identification or a customer signature, whatever the
     * response holds.
     */
    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(final CardServiceResponse serviceResponse) {
        return false;
    }

    /**
     * Failed reversals are mapped the same way as successful ones, so the state and any decline
     * details always come back.
     */
    @Override
    public Result convertServiceResponseToFailureResult(final CardServiceResponse serviceResponse) {
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(final CardServiceResponse serviceResponse) {
        final ElkLogger elkLogger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .transaction_type("void");
        final LogRequest request = LogRequestHelper.addContext((OpiNlStateMachineContext) context(), logRequestBuilder)
            .transaction_result(serviceResponse.overallResultType().value())
            .transaction_status(LogStatus.COMPLETED)
            .type(LogType.TRANSACTION)
            .build();
        elkLogger.log(request);

        // Payment details are built in one step from the whole response. Decline information is
        // attached only when the response has a diagnosis.
        return Result.builder()
            .initialiseAsPaymentResult(PaymentDetails.fromCardServiceResponse(serviceResponse))
            .withState(serviceResponse.overallResultType().value())
            .withTransactionDeclineInformation(serviceResponse.diagnosis() != null
                ? new TransactionDeclineInformation(
                serviceResponse.diagnosis().module(),
                serviceResponse.diagnosis().hostDeclineReason(),
                serviceResponse.diagnosis().terminalDeclineReason()) : null)
            .build();
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        // Reads the merchant-signature flag from the authorisation response and falls back to
        // false when the resolver gives no value.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>()
        {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    /**
     * Gives the payment-flow builder base a new reversal machine to configure.
     */
    public static class Builder
        extends AbstractPaymentFlowBuilder<ReversalStateMachine, Builder, CardServiceResponse>
    {
        @Override
        public ReversalStateMachine createConstruction() {
            return new ReversalStateMachine();
        }
    }
}
