/*
 * Unattended sale flow. It builds a richer card-payment request that adds acquirer data, e-receipt
 * texts, Eichrecht data and terminal display windows. At the delivery-box step it hands control to
 * the delegate, and the delegate's callback decides between the success and failure device
 * responses. Before the base result handling, it passes a card UID to the delegate when the
 * response carries flexo data.
 */
package eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine;

import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptAdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.RequestCardCircuitCollection;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class UnattendedSaleOpiNlStateMachine extends SaleOpiNlStateMachine {

  /**
   * Maps one display text to a Window, using the window type's description as the target and
   * copying its display lines.
   */
  public static Window toWindow(TerminalDisplayText terminalDisplayText) {
    return Window.builder()
      .targetWindow(terminalDisplayText.terminalDisplayTextWindow().description())
      .displayLines(terminalDisplayText.displayLines())
      .build();
  }

  /**
   * Sets this class's own shiftNumber field, which is separate from the private one in
   * SaleOpiNlStateMachine; only this field is read by the override below.
   */
  public static void setShiftNumber(UnattendedSaleOpiNlStateMachine unattendedSaleOpiNlStateMachine, Integer shiftNumber) {
    unattendedSaleOpiNlStateMachine.shiftNumber = shiftNumber;

  }

  private List<EReceiptAdditionalText> additionalTextList = new ArrayList<>();
  private Payment payment;
  private Integer shiftNumber;

  @Override
  public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
    // Keeps the current payment on the instance.
    payment = context.payment();
    Money amount = payment.amount();
    // Filled step by step below and built once at the end, unlike the parent, which builds the
    // context's private data unchanged.
    PrivateData.PrivateDataBuilder privateDataBuilder = context().privateData();

    CardServiceRequest.CardServiceRequestBuilder<?, ?> cardServiceRequestBuilder = CardServiceRequest.builder();
    if (shiftNumber != null) {
      context.posData().shiftNumber(String.valueOf(shiftNumber));
    }
    if (payment != null && !ValueChecks.isEmpty(payment.acquirerDiscretionaryData())) {
      context.posData().acquirerDiscretionaryData(payment.acquirerDiscretionaryData());
    }
    // Checks only for null, so an empty approval code is still forwarded; the parent skips empty
    // ones.
    if (payment.approvalCode() != null) {
      context.posData().approvalCode(payment.approvalCode());
    }
    // E-receipt texts and Eichrecht data go into private data only when non-empty.
    if (ValueChecks.isNotEmpty(payment.eReceiptAdditionalTextRequests())) {
      privateDataBuilder.eReceiptAdditionalText(payment.eReceiptAdditionalTextRequests());
    }
    if (ValueChecks.isNotEmpty(payment.germanEichrecht())) {
      privateDataBuilder.germanEichreicht(payment.germanEichrecht());
    }

    // Each terminal display text becomes one Window, in list order.
    if (context().terminal().terminalDisplayText() != null) {
      List<Window> windowList =
        context().terminal()
          .terminalDisplayText()
          .stream()
          .map(UnattendedSaleOpiNlStateMachine::toWindow)
          .collect(Collectors.toList());
      privateDataBuilder.window(windowList);
    }
    if (payment.cardCircuitCollectionRequest() != null) {
      // Enum circuits win over the plain collection, matching the parent's rule.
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
    return cardServiceRequestBuilder
      .requestType(RequestType.CARD_PAYMENT.value())
      .totalAmount(new TotalAmount(amount.currency().getCurrencyCode(), amount.value()))
      .requestId((payment.requestId() != null && payment.requestId().length() > 0 ? payment.requestId() : String.valueOf(new Random().nextInt(Integer.MAX_VALUE))))
      .workstationId(context().workstationId())
      .privateData(privateDataBuilder.build())
      .referenceNumber(payment.referenceNumber())
      .posData(context.posData().merchantReference(context.payment().merchantReference()))
      .build();
  }

  @Override
  public void handleReturningResult() {
    // The card UID is passed to the delegate only when the response has flexo data, and before
    // super runs, so it is set before the base result handling.
    if (context().serviceResponse().flexo() != null) {
      context().delegate().cardUID(getCardUIDFromCardServiceResponse(context().serviceResponse()));
    }

    super.handleReturningResult();
  }

  @Override
  public void processDeliveryBoxOutput() {
    // Inside the anonymous callback "this" would mean the callback, so the machine is captured as
    // "that".
    final UnattendedSaleOpiNlStateMachine that = this;
    // The flow continues only when the delegate calls proceed: true leads to the success device
    // response, false to the failure one.
    context().delegate().onDeliverGoodsOrServices(new DeliveryBoxCallback() {
      @Override
      public void proceed(boolean success) {
        if (success) {
          that.handleSuccessDeviceResponse();
        } else {
          that.handleFailureDeviceResponse();
        }
      }
    });
  }


  public static class Builder extends SaleOpiNlStateMachine.Builder {

    @Override
    public UnattendedSaleOpiNlStateMachine.Builder shiftNumber(final Integer shiftNumber) {
      // The cast holds because createConstruction below always builds an
      // UnattendedSaleOpiNlStateMachine; it routes the value to this class's own field rather than
      // the parent's.
      UnattendedSaleOpiNlStateMachine.setShiftNumber((UnattendedSaleOpiNlStateMachine) construction, shiftNumber);
      return this;
    }

    @Override
    public UnattendedSaleOpiNlStateMachine createConstruction() {
      return new UnattendedSaleOpiNlStateMachine();
    }
  }
}
