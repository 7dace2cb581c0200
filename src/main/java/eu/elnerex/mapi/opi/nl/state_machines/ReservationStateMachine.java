/*
 * Builds and interprets a card reservation exchange with the payment terminal. getServiceRequest
 * copies approval code, token and POS timestamp from the payment into the shared POS data, then
 * wraps them in a CARD_RESERVATION request. When the terminal answers, the success converter logs
 * the transaction and maps the card and payment fields of the response into a payment Result. The
 * failure converter reuses that same mapping. The signature and identification queries read flags
 * from the authorisation part of the response and default to false.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.LogRequestHelper;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;
import text.util.StringUtils;
import text.util.ValueChecks;

import java.util.Random;

public class ReservationStateMachine
    extends AbstractOpiNlStateMachine<ReservationStateMachine, CardServiceResponse> {

    /**
     * Shared helper that copies individual response fields into the card and payment-details
     * builders; one instance serves every conversion made by this machine.
     */
    private final PaymentCardHelper paymentCardHelper;

    public ReservationStateMachine() {
        this.paymentCardHelper = new PaymentCardHelper();
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        final Payment payment = context.payment();
        final Money money = payment.amount();

        // A known approval code marks the request as an adjustment of an earlier authorisation.
        if (payment.approvalCode() != null) {
            context.posData().approvalCode(payment.approvalCode()).adjustment(Boolean.TRUE);
        }
        // The token is sent only when it is non-null and the adjustment flag is set, which the
        // step above does whenever an approval code is present; a token without an approval code
        // is dropped unless the flag was already set elsewhere.
        if (!ValueChecks.isNull(payment.token()) && context.posData().adjustment()) {
            context.posData().token(payment.token());
        }

        if (StringUtils.isNotEmpty(context.payment().posTimestamp())) {
            context.posData().posTimeStamp(context.payment().posTimestamp());
        }

        // When the payment has no request id, or an empty one, a random non-negative int below
        // Integer.MAX_VALUE is sent as a decimal string, for example "1804289383". The merchant
        // reference is written into the POS data as the request is built.
        return CardServiceRequest.builder()
            .requestType(RequestType.CARD_RESERVATION.value())
            .totalAmount(new TotalAmount(money.currency().getCurrencyCode(), money.value()))
            .requestId((payment.requestId() != null && payment.requestId().length() > 0) ? payment.requestId() : String.valueOf(new Random().nextInt(Integer.MAX_VALUE)))
            .workstationId(this.context().workstationId())
            .posData(context.posData().merchantReference(context.payment().merchantReference()))
            .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    /**
     * Declined and failed reservations go through the same mapping as approved ones, so card data,
     * state and decline details are filled in either way.
     */
    @Override
    public Result convertServiceResponseToFailureResult(final CardServiceResponse serviceResponse) {
        return convertServiceResponseToSuccessResult(serviceResponse);

    }

    @Override
    public Result convertServiceResponseToSuccessResult(final CardServiceResponse serviceResponse) {
        final ElkLogger elkLogger = ElkLogger.instance();
        // Logged under the transaction type "reservation", with the terminal's overall result and
        // a COMPLETED status, whatever that result is.
        final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .transaction_type("reservation");
        final LogRequest request = LogRequestHelper.addContext((OpiNlStateMachineContext) context(), logRequestBuilder)
            .transaction_result(serviceResponse.overallResultType().value())
            .transaction_status(LogStatus.COMPLETED)
            .type(LogType.TRANSACTION)
            .build();
        elkLogger.log(request);

        // The card fields must be converted before paymentCardBuilder.build() is called below;
        // anything set on it afterwards would not reach the result.
        final PaymentCard.PaymentCardBuilder paymentCardBuilder = PaymentCard.builder();
        paymentCardHelper.convertCardCircuit(serviceResponse, paymentCardBuilder);
        paymentCardHelper.convertMaskedCardNumber(serviceResponse, paymentCardBuilder);

        final PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder =
            PaymentDetails.builder()
                .paymentCard(paymentCardBuilder.build())
                .requestId(serviceResponse.requestId())
                .workstationId(serviceResponse.workstationId());

        // Each converter reads one field from the response and sets it on the payment-details
        // builder, so these calls must all happen before that builder is built for the result.
        paymentCardHelper.convertStan(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTerminalId(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCurrency(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAmount(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTimeStamp(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertApprovalCode(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAcquirerBatch(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertToken(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCardToken(serviceResponse, paymentDetailsBuilder);

        // Decline information is attached only when the response carries a diagnosis, with its
        // module, host reason and terminal reason; otherwise it is null.
        return Result.builder()
            .initialiseAsPaymentResult(paymentDetailsBuilder.build())
            .withState(serviceResponse.overallResultType().value())
            .withTransactionDeclineInformation(serviceResponse.diagnosis() != null ?
                new TransactionDeclineInformation(
                    serviceResponse.diagnosis().module(),
                    serviceResponse.diagnosis().hostDeclineReason(),
                    serviceResponse.diagnosis().terminalDeclineReason()) : null)
            .build();
    }

    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
        // The getter chain runs inside a PropertyExpression handed to PropertyResolver; if the
        // resolver yields no value, the answer is false.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestCustomerSignature(final CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>()
        {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    /**
     * Supplies a fresh machine to the payment-flow builder base, which sets it up before use.
     */
    public static class Builder
        extends AbstractPaymentFlowBuilder<ReservationStateMachine, Builder, CardServiceResponse> {

        @Override
        public ReservationStateMachine createConstruction() {
            return new ReservationStateMachine();
        }
    }

}
