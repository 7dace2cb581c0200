/*
 * Builds a card payment (sale) request for the terminal and turns the terminal's answer into a
 * payment Result. The request combines several parts: the payment amount and a request id; an
 * optional shift number set through Builder; an optional approval code, timestamp and merchant
 * reference in the POS data; and an optional set of card circuits. On unattended terminals the
 * delivery-box step hands control to the delegate, and its callback chooses between the success
 * and failure device paths. Success and failure responses share one converter that copies card and
 * transaction fields, logs the sale, and attaches decline information and a tracking token when
 * present.
 */
package eu.elnerex.mapi.opi.ch;

import app.group.MappingFunction;

import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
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
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.PaymentCardHelper;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.RequestCardCircuitCollection;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.List;
import java.util.stream.Collectors;

import java.util.Random;

import aavax.xml.stream.LogRequestHelper;
import util.TextChecks;
import text.util.ValueChecks;

public class SaleOpiChStateMachine extends AbstractOpiNlStateMachine<SaleOpiChStateMachine, CardServiceResponse> {

    /**
     * Null unless set through Builder.shiftNumber; when set it is sent as text, so 3 becomes "3".
     */
    private Integer shiftNumber;
    private final PaymentCardHelper paymentCardHelper = new PaymentCardHelper();

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        Payment payment = context.payment();
        // The amount is used below without a null check, so a sale payment must carry one.
        Money money = payment.amount();

        CardServiceRequest.CardServiceRequestBuilder<?, ?> builder = CardServiceRequest.builder();

        // Shift number, approval code and timestamp are each written into the POS data only when
        // present.
        if (shiftNumber != null) {
            context.posData().shiftNumber(String.valueOf(shiftNumber));
        }
        if (TextChecks.isNotEmpty(payment.approvalCode())) {
            context.posData().approvalCode(payment.approvalCode());
        }
        if (TextChecks.isNotEmpty(payment.posTimestamp())) {
            context.posData().posTimeStamp(payment.posTimestamp());
        }

        // The cardCircuits list takes priority: it is mapped element by element and collected into
        // an unmodifiable list. Only when it is empty is cardCircuitCollection passed through as
        // it stands, and when both are empty no collection is sent.
        if (payment.cardCircuitCollectionRequest() != null) {
            if (!ValueChecks.isEmpty(payment.cardCircuitCollectionRequest().cardCircuits())) {
                builder.requestCardCircuitCollection(new RequestCardCircuitCollection((List) payment.cardCircuitCollectionRequest().cardCircuits()
                        .stream().map(new MappingFunction(2)).collect(Collectors.toUnmodifiableList())));
            } else if (!ValueChecks.isEmpty(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
                builder.requestCardCircuitCollection(new RequestCardCircuitCollection(payment.cardCircuitCollectionRequest()
                        .cardCircuitCollection()));
            }
        }

        return builder.requestType(RequestType.CARD_PAYMENT.value())
                .totalAmount(new TotalAmount(money.currency().getCurrencyCode(), money.value()))
                .requestId(payment.requestId() != null && payment.requestId().length() > 0
                        ? payment.requestId()
                        : String.valueOf(new Random().nextInt(Integer.MAX_VALUE)))
                .workstationId(context().workstationId())
                .posData(context.posData().merchantReference(context.payment().merchantReference()))
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public void processDeliveryBoxOutput() {
        // Attended terminals skip this step entirely. On unattended ones the flow waits until the
        // delegate calls proceed: true leads to handleSuccessDeviceResponse and false to
        // handleFailureDeviceResponse.
        if (!this.context().terminal().isAttendedTerminal()) {
            context().delegate().onDeliverGoodsOrServices(new DeliveryBoxCallback() {
                @Override
                public void proceed(boolean success) {
                    if (success) {
                        handleSuccessDeviceResponse();
                    } else {
                        handleFailureDeviceResponse();
                    }
                }
            });
        }
    }

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse response) {
        return this.convertServiceResponseToSuccessResult(response);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response) {
        PaymentCard.PaymentCardBuilder builder = PaymentCard.builder();
        paymentCardHelper.convertCardCircuit(response, builder);
        paymentCardHelper.convertMaskedCardNumber(response, builder);

        // The request id and workstation id are taken from the response, not from the request this
        // machine built.
        PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder = PaymentDetails.builder()
                .paymentCard(builder.build())
                .requestId(response.requestId())
                .workstationId(response.workstationId());

        paymentCardHelper.convertStan(response, paymentDetailsBuilder);
        paymentCardHelper.convertTerminalId(response, paymentDetailsBuilder);
        paymentCardHelper.convertCurrency(response, paymentDetailsBuilder);
        paymentCardHelper.convertAmount(response, paymentDetailsBuilder);
        paymentCardHelper.convertTimeStamp(response, paymentDetailsBuilder);
        paymentCardHelper.convertApprovalCode(response, paymentDetailsBuilder);
        paymentCardHelper.convertAcquirerBatch(response, paymentDetailsBuilder);
        paymentCardHelper.convertTrxReferenceNumber(response, paymentDetailsBuilder);

        // A tracking token is built only when both privateData and tokenItem are present;
        // otherwise null is passed on.
        TrackingToken trackingToken = response.privateData() != null
                && response.privateData().tokenItem() != null
                ? TrackingToken.builder()
                .token(response.privateData().tokenItem().token())
                .tokenPurpose(response.privateData().tokenItem().tokenPurpose())
                .build()
                : null;

        // The sale is logged with the overall result after the details are gathered and before the
        // Result is built.
        ElkLogger.instance().log(LogRequestHelper.applyContext(context(), LogRequest.builder().transaction_type("sale"))
                        .transaction_result(response.overallResultType().value())
                        .transaction_status(LogStatus.COMPLETED)
                        .type(LogType.TRANSACTION)
                        .build());

        return Result.builder()
                .initialiseAsPaymentResult(paymentDetailsBuilder.build())
                .withState(response.overallResultType().value())
                .withTransactionDeclineInformation(response.diagnosis() != null
                        ?  new TransactionDeclineInformation(response.diagnosis().module(),
                        response.diagnosis().hostDeclineReason(), response.diagnosis().terminalDeclineReason())
                : null)
                .withTrackingToken(trackingToken)
                .build();
    }

    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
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
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    public static class Builder extends AbstractPaymentFlowBuilder<SaleOpiChStateMachine, Builder, CardServiceResponse> {

        /**
         * Writes straight into the machine under construction and returns the builder for
         * chaining; it must be called before the request is built for the shift number to be sent.
         */
        public Builder shiftNumber(Integer shiftNumber) {
            construction.shiftNumber = shiftNumber;
            return this;
        }

        @Override
        public SaleOpiChStateMachine createConstruction() {
            return new SaleOpiChStateMachine();
        }
    }

}
