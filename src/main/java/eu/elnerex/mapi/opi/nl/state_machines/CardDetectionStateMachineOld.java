/*
 * Runs a card-detection request as a token flow and reports the outcome to the context's token
 * service delegate instead of returning a Result. The Builder stores a token purpose and total
 * amount. getServiceRequest turns these, with the terminal's display texts, into a
 * CardServiceRequest whose environment is always EVCHARGING. handleReturningResult logs the
 * terminal action, then branches on the overall result. On SUCCESS it builds a TokenResult and
 * calls onTokenSuccess; otherwise it reports a token error. In both cases it moves the machine to
 * STOPPING_STATE_MACHINE. The display methods forward cashier and customer text to the same
 * delegate.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TokenItem;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.stream.Collectors;

import static text.util.ValueChecks.checkNullOrEmptyOrBlank;
import static text.util.ValueChecks.isNotNull;

@Deprecated
public class CardDetectionStateMachineOld
    extends AbstractOpiNlStateMachine<CardDetectionStateMachineOld, CardServiceResponse> {

  /**
   * When null, no token item is added to the request's private data.
   */
  private TokenPurpose tokenPurpose;

  /**
   * An incomplete amount is replaced by EUR 0.00 in getServiceRequest, and the replacement is
   * stored back in this field.
   */
  private TotalAmount totalAmount;

  /**
   * Each setter writes onto the inherited construction instance through the static setters below.
   */
  public static class Builder
      extends AbstractTokenFlowBuilder<CardDetectionStateMachineOld, CardDetectionStateMachineOld.Builder, CardServiceResponse> {

    @Override
    public CardDetectionStateMachineOld createConstruction() {
      return new CardDetectionStateMachineOld();
    }


    public CardDetectionStateMachineOld.Builder tokenPurpose(TokenPurpose tokenPurpose) {
      setTokenPurpose(construction, tokenPurpose);
      return this;
    }

    public CardDetectionStateMachineOld.Builder totalAmount(TotalAmount totalAmount) {
      setTotalAmount(construction, totalAmount);
      return this;
    }

  }

  public static void showCashierLine(CardDetectionStateMachineOld stateMachine, String value) {
    // The delegate takes a list, so the single line is wrapped in a one-element list.
    stateMachine.context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(value));
  }

  public static void setTokenPurpose(CardDetectionStateMachineOld stateMachine, TokenPurpose tokenPurpose) {
    stateMachine.tokenPurpose = tokenPurpose;
  }

  public static void setTotalAmount(CardDetectionStateMachineOld stateMachine, TotalAmount totalAmount) {
    stateMachine.totalAmount = totalAmount;
  }

  /**
   * Returns the sub-class-specific service request.
   *
   * @param context is the {@link OpiNlStateMachineContext}
   * @return sub-class-specific service request
   */
  @Override
  public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {

    final PrivateData.PrivateDataBuilder privateDataBuilder = PrivateData.builder();

    if (tokenPurpose != null) {
      // The token item always carries the fixed secret ID "Default" alongside the chosen purpose.
      privateDataBuilder.tokenItem(TokenItem.builder()
          .tokenPurpose(tokenPurpose.getValue()).secretID("Default")
          .build());

    }

    if (null != context().terminal().terminalDisplayText()) {
      // Each display text becomes a Window through toWindow; with no display text, no windows are
      // set.
      privateDataBuilder.window(context().terminal().terminalDisplayText().stream()
          .map(CardDetectionStateMachineOld::toWindow).collect(Collectors.toList()));
    }

    // For example, an amount of 5.00 with a blank currency becomes EUR 0.00. The field is
    // overwritten, so later calls also see the zero amount.
    if (checkNullOrEmptyOrBlank(totalAmount)
        || checkNullOrEmptyOrBlank(totalAmount.amount())
        || checkNullOrEmptyOrBlank(totalAmount.currency())) {
      totalAmount = new TotalAmount("EUR", new BigDecimal("0.00"));
    }

    // Unlike the token and window data, the environment is not configurable here and is always
    // EVCHARGING.
    return CardServiceRequest.builder()
        .requestType(RequestType.CARD_DETECTION.value())
        .totalAmount(totalAmount)
        .workstationId(context().workstationId())
        .posData(context.posData())
        .privateData(privateDataBuilder.environment(Environment.EVCHARGING.value).build())
        .build();
  }

  /**
   * @return Specific type of the service response
   */
  @Override
  public Class<CardServiceResponse> getServiceResponseClass() {
    return CardServiceResponse.class;
  }

  @Override
  public void handleCustomerDisplay() {

    // The customer display is written only when the device request carries customer display
    // output.
    if (context().deviceRequest().hasCustomerDisplayOutput()) {
      context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
    }
  }

  @Override
  public void handleDisplayCashier() {

    // Both the output and its text lines are null-checked, and line texts are forwarded in their
    // original order.
    if (isNotNull(context().deviceRequest().output())
        && isNotNull(context().deviceRequest().output().textLines())) {

      context().tokenServiceDelegate().showTerminalOutput(
          context().deviceRequest().output().textLines().stream()
              .map(textLine -> textLine.text())
              .collect(Collectors.toList()));
    }

    // Any extra cashier line from processCashierDisplayOutputDeviceRequest is shown after the
    // explicit lines.
    this.processCashierDisplayOutputDeviceRequest().ifPresent(line -> {
      this.showCashierLine(this, line);
    });
  }

  @Override
  public void handleReturningResult() {

    // The response is read from the context, and the log entry is typed "token" with the overall
    // result value.
    final CardServiceResponse serviceResponse = context().serviceResponse();
    final ElkLogger elkLogger = ElkLogger.instance();
    elkLogger.log(aavax.xml.stream.a_2.c(context(), LogRequest.builder().terminal_action_type("token"))
        .terminal_action_result(serviceResponse.overallResultType().value()).terminal_action_status(LogStatus.COMPLETED)
        .type(LogType.TERMINAL_ACTION).build());

    // The state is derived from the overall result value, and the request ID is copied from the
    // response. Only the success branch builds this.
    final eu.elnerex.mapi.core.api.response.result.TokenResult.TokenResultBuilder<?, ?> tokenResultBuilder = TokenResult.builder()
        .state(ResultState.from(serviceResponse.overallResultType().value())).requestID(serviceResponse.requestId());

    if (OverallResultType.SUCCESS.equals(serviceResponse.overallResultType())) {

      final Tender tender = serviceResponse.tender();

      // Stays null when the response has no private data.
      TrackingToken trackingToken = null;
      if (serviceResponse.privateData() != null) {
        final TokenItem tokenItem = serviceResponse.privateData().tokenItem();
        trackingToken = TrackingToken.builder()
            .tokenPurpose(tokenItem.tokenPurpose())
            .token(tokenItem.token())
            .build();
      }

      final TokenResult tokenResult = tokenResultBuilder
          .authorisationResponse(tender.authorisationResponse())
          .cardLanguageCode(tender.languageCode())
          .trackingToken(trackingToken)
          .build();

      // The card UID is reported only when the stored response has flexo data, and before
      // onTokenSuccess is called.
      if (context().serviceResponse().flexo() != null) {
        context().tokenServiceDelegate().cardUID(getCardUIDFromCardServiceResponse(serviceResponse));
      }

      context().tokenServiceDelegate().onTokenSuccess(tokenResult);

    } else {

      // onTokenError is called only when the delegate is a TokenServiceDelegate, using the core
      // token TokenResult type rather than the API one. onError with TOKEN_ERROR is then called
      // for any delegate.
      if (context().tokenServiceDelegate() instanceof TokenServiceDelegate) {
        ((TokenServiceDelegate) context().tokenServiceDelegate()).onTokenError(
            eu.elnerex.mapi.opi.core.token.TokenResult.builder().state(ResultState.from(serviceResponse.overallResultType().value()))
                .requestID(serviceResponse.requestId()).build());
      }

      context().tokenServiceDelegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TOKEN_ERROR));
    }

    // Runs after either branch, so the machine stops after reporting a single outcome.
    this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
  }


  @Override
  public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
    // The resolver evaluates the chained getters, and an empty result yields false.
    return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return
            serviceResponse
                .tender()
                .authorisationResponse()
                .requestCustomerIdentification();
      }
    })
        .orElse(Boolean.FALSE);
  }

  @Override
  public boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
    // Same resolver pattern as above, defaulting to false.
    return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return
            serviceResponse
                .tender()
                .authorisationResponse()
                .requestCustomerSignature();
      }
    })
        .orElse(Boolean.FALSE);
  }

  @Override
  public boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
    // Same resolver pattern, defaulting to false when the merchant signature flag is not
    // available.
    return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
      @Override
      public Boolean execute() {
        return
            serviceResponse
                .tender()
                .authorisationResponse()
                .requestMerchantSignature();
      }
    })
        .orElse(Boolean.FALSE);
  }

  private static Window toWindow(TerminalDisplayText tdt) {
    // The window's description becomes the target window name, and its display lines are passed on
    // unchanged.
    return Window.builder().targetWindow(tdt.terminalDisplayTextWindow().description()).displayLines(tdt.displayLines()).build();
  }

  /**
   * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
   * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
   */
  public static Window e(TerminalDisplayText terminalDisplayText) {
    // Delegates to toWindow.
    return toWindow(terminalDisplayText);
  }

  public static void f(CardDetectionStateMachineOld machine, String line) {
    // Static alias that delegates to showCashierLine.
    showCashierLine(machine, line);
  }
}
