/*
 * Card-payment sale flow for the OPI NL protocol. getServiceRequest copies payment fields onto the
 * context's POS data builder and turns them into a CardServiceRequest. The terminal's
 * CardServiceResponse then becomes a Result through convertServiceResponseToSuccessResult, which
 * also handles failures. The request* methods read authorisation flags from the same response.
 * Subclasses choose what happens at the delivery-box step, and the nested Builder sets the shift
 * number on the instance their builders create.
 */
package eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine;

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
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.PaymentCardHelper;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.RequestCardCircuitCollection;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.Random;
import java.util.stream.Collectors;

import aavax.xml.stream.LogRequestHelper;
import text.util.StringUtils;
import text.util.ValueChecks;

public abstract class SaleOpiNlStateMachine extends AbstractOpiNlStateMachine<SaleOpiNlStateMachine, CardServiceResponse> {

  /**
   * Holds no per-sale state here; it copies response fields into the card and details builders.
   */
  private final PaymentCardHelper paymentCardHelper = new PaymentCardHelper();
  /**
   * Stays null unless the Builder sets it; when null, no shift number is put on the POS data.
   */
  private Integer shiftNumber;

  /**
   * Lets the Builder write the private field on a given instance; getServiceRequest reads the
   * value later.
   */
  public static void setShiftNumber(SaleOpiNlStateMachine saleOpiNlStateMachine, Integer shiftNumber) {
    saleOpiNlStateMachine.shiftNumber = shiftNumber;
  }

  /**
   * Edits context.posData() in place, so the merchant reference added at the end goes onto the
   * same builder that already holds shift number, approval code, token and timestamp.
   */
  @Override
  public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
    Payment payment = context.payment();
    Money amount = payment.amount();
    CardServiceRequest.CardServiceRequestBuilder<?, ?> cardServiceRequestBuilder = CardServiceRequest.builder();
    if (shiftNumber != null) {
      // The integer is sent as text, e.g. shift 7 becomes "7".
      context.posData().shiftNumber(String.valueOf(shiftNumber));
    }
    // Approval code, token and POS timestamp are copied only when non-empty, so an empty string
    // leaves the POS field unset.
    if (StringUtils.isNotEmpty(payment.approvalCode())) {
      context.posData().approvalCode(payment.approvalCode());
    }
    if (StringUtils.isNotEmpty(context.payment().token())) {
      context.posData().token(context.payment().token());
    }
    if (StringUtils.isNotEmpty(payment.posTimestamp())) {
      context.posData().posTimeStamp(payment.posTimestamp());
    }
    if (payment.cardCircuitCollectionRequest() != null) {
      // Enum card circuits take priority and are sent by their toString names; the plain
      // cardCircuitCollection is used only when that enum list is empty.
      if (!ValueChecks.isEmpty(payment.cardCircuitCollectionRequest().cardCircuits())) {
        cardServiceRequestBuilder.requestCardCircuitCollection(new RequestCardCircuitCollection(
          payment.cardCircuitCollectionRequest().cardCircuits().stream()
            .map(Enum::toString)
            .collect(Collectors.toUnmodifiableList())));
      } else if (!ValueChecks.isEmpty(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
        cardServiceRequestBuilder.requestCardCircuitCollection(new RequestCardCircuitCollection(
          payment.cardCircuitCollectionRequest().cardCircuitCollection()));
      }
    }
    // Without a request id on the payment a random one is used
    return cardServiceRequestBuilder.requestType(RequestType.CARD_PAYMENT.value())
      .totalAmount(new TotalAmount(amount.currency().getCurrencyCode(), amount.value()))
      .requestId((payment.requestId() != null && !payment.requestId().isEmpty() ? payment.requestId() : String.valueOf(new Random().nextInt(Integer.MAX_VALUE))))
      .workstationId(context().workstationId())
      .posData(context.posData().merchantReference(context.payment().merchantReference()))
      .privateData(context().privateData().build())
      .build();
  }

  @Override
  public Class<CardServiceResponse> getServiceResponseClass() {
    return CardServiceResponse.class;
  }

  /**
   * Success and failure share one mapping, because state and decline details both come from the
   * response itself.
   */
  @Override
  public Result convertServiceResponseToFailureResult(CardServiceResponse cardServiceResponse) {
    return convertServiceResponseToSuccessResult(cardServiceResponse);
  }

  @Override
  public Result convertServiceResponseToSuccessResult(CardServiceResponse cardServiceResponse) {
    PaymentCard.PaymentCardBuilder paymentCardBuilder = PaymentCard.builder();

    // Card circuit and masked number go on the card first, so the finished card can be attached to
    // the details builder below.
    paymentCardHelper.convertCardCircuit(cardServiceResponse, paymentCardBuilder);
    paymentCardHelper.convertMaskedCardNumber(cardServiceResponse, paymentCardBuilder);

    PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder = PaymentDetails.builder()
      .paymentCard(paymentCardBuilder.build())
      .requestId(cardServiceResponse.requestId())
      .workstationId(cardServiceResponse.workstationId());

    paymentCardHelper.convertStan(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertTerminalId(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertCurrency(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertAmount(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertTimeStamp(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertApprovalCode(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertAcquirerBatch(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertToken(cardServiceResponse, paymentDetailsBuilder);
    paymentCardHelper.convertCardToken(cardServiceResponse, paymentDetailsBuilder);
    // Every converted response is logged as a completed sale, with the terminal's overall result
    // as transaction_result; this includes responses routed through the failure path.
    ElkLogger.instance().log(
      LogRequestHelper.withContext(context(), LogRequest.builder()
        .transaction_type("sale"))
        .transaction_result(cardServiceResponse.overallResultType().value())
        .transaction_status(LogStatus.COMPLETED)
        .type(LogType.TRANSACTION)
        .build()
    );
    // The Result state is the raw overall result value. Decline information is built from the
    // diagnosis module and host and terminal reasons only when a diagnosis exists; otherwise it is
    // null.
    return Result.builder()
      .initialiseAsPaymentResult(paymentDetailsBuilder.build())
      .withState(cardServiceResponse.overallResultType().value())
      .withTransactionDeclineInformation(
        cardServiceResponse.diagnosis() != null
          ?
          new TransactionDeclineInformation(
            cardServiceResponse.diagnosis().module(),
            cardServiceResponse.diagnosis().hostDeclineReason(),
            cardServiceResponse.diagnosis().terminalDeclineReason()
          )
          :
          null)
      .build();
  }

  /**
   * Wraps the nested tender lookup in a PropertyExpression for PropertyResolver; when nothing
   * resolves, the flag defaults to false.
   */
  @Override
  public boolean requestCustomerIdentification(CardServiceResponse cardServiceResponse) {
    return PropertyResolver.<Boolean>resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return cardServiceResponse.tender().authorisationResponse().requestCustomerIdentification();
      }
    }).orElse(Boolean.FALSE);
  }

  /**
   * Same lookup pattern for the customer-signature flag, false when absent.
   */
  @Override
  public boolean requestCustomerSignature(CardServiceResponse cardServiceResponse) {
    return PropertyResolver.<Boolean>resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return cardServiceResponse.tender().authorisationResponse().requestCustomerSignature();
      }
    }).orElse(Boolean.FALSE);
  }

  /**
   * Same lookup pattern for the merchant-signature flag, false when absent.
   */
  @Override
  public boolean requestMerchantSignature(CardServiceResponse cardServiceResponse) {
    return PropertyResolver.<Boolean>resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return cardServiceResponse.tender().authorisationResponse().requestMerchantSignature();
      }
    }).orElse(Boolean.FALSE);
  }

  public static class Builder extends AbstractOpiNlStateMachine.AbstractPaymentFlowBuilder<SaleOpiNlStateMachine, SaleOpiNlStateMachine.Builder, CardServiceResponse> {

    /**
     * Returns null at this level; the attended and unattended builders override it to supply a
     * concrete instance.
     */
    @Override
    public SaleOpiNlStateMachine createConstruction() {
      return null;
    }

    /**
     * Writes through the static setter onto the builder's construction, so the instance must
     * already exist when this is called.
     */
    public SaleOpiNlStateMachine.Builder shiftNumber(final Integer shiftNumber) {
      SaleOpiNlStateMachine.setShiftNumber(construction, shiftNumber);
      return this;
    }
  }

}
