/*
 * Builds a card-detection request for the OPI NL terminal, forwards display text to the delegate
 * and turns the terminal's CardServiceResponse into a Result. The Builder stores the caller's
 * CardDetectionRequest on the machine. getServiceRequest combines that request with the context's
 * terminal settings to fill private data (display windows, environment, token item), the total
 * amount and flags on the shared posData. The two convert methods each log a completed "card
 * detection" terminal action. The success path also reads a tracking token, card UID and flexo
 * parameters, partly from the context's stored service response. The three request methods read
 * optional authorisation flags and default to false.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Param;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TokenItem;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static text.util.ValueChecks.checkNullOrEmptyOrBlank;
import static text.util.ValueChecks.isNotNull;

public class CardDetectionStateMachine
    extends eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine<eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine, CardServiceResponse> {

  /**
   * Assigned in getServiceRequest only when cardDetectionRequest is present; otherwise it keeps
   * its prior value (null on a new machine) and is sent as is.
   */
  private TotalAmount totalAmount;

  /**
   * May stay null, in which case getServiceRequest skips the environment, token item, amount and
   * flexo or card-tunnel handling entirely.
   */
  private CardDetectionRequest cardDetectionRequest;

  /**
   * createConstruction supplies the fresh machine that the inherited construction field holds, and
   * cardDetectionRequest writes onto that instance.
   */
  public static class Builder
      extends
      AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine, CardDetectionStateMachine.Builder, CardServiceResponse> {

    @Override
    public eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine createConstruction() {
      return new eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine();
    }

    public Builder cardDetectionRequest(eu.elnerex.mapi.core.api.request.CardDetectionRequest cardDetectionRequest) {
      setCardDetectionRequest(construction, cardDetectionRequest);
      return this;
    }

  }

  /**
   * Static so the Builder can set the private field on its construction instance.
   */
  public static void setCardDetectionRequest(
      eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine stateMachine,
      CardDetectionRequest cardDetectionRequest) {
    stateMachine.cardDetectionRequest = cardDetectionRequest;
  }

  /**
   * The delegate takes a list of lines, so the single value is wrapped in a one-element list.
   */
  public static void showCashierLine(CardDetectionStateMachine stateMachine, String value) {
    stateMachine.context().delegate().showTerminalOutput(Collections.singletonList(value));
  }

  @Override
  public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
    PrivateData.PrivateDataBuilder privateDataBuilder = PrivateData.builder();
    // Each TerminalDisplayText becomes a Window through toWindow; with no display text, no windows
    // are set.
    if (null != context().terminal().terminalDisplayText()) {
      privateDataBuilder.window(context().terminal().terminalDisplayText().stream()
          .map(eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine::toWindow).collect(Collectors.toList()));
    }

    // The token request is raised on the context's posData only when requestToken is explicitly
    // true; null or false leaves posData unchanged. That posData is later placed in the request.
    if (isNotNull(context().terminal()) && isNotNull(context().terminal().requestToken())
        && context().terminal().requestToken()) {
      context().posData().requestToken(true);
    }

    if (isNotNull(cardDetectionRequest)) {
      // A missing environment falls back to EVCHARGING, and the enum's value field is what is
      // sent.
      privateDataBuilder.environment(
          (isNotNull(cardDetectionRequest.environment()) ? cardDetectionRequest.environment() : Environment.EVCHARGING)
              .value);
      // A token item is added only when a purpose is given, always with the fixed secret ID
      // "Default".
      if (isNotNull(cardDetectionRequest.tokenPurpose())) {
        privateDataBuilder.tokenItem(TokenItem.builder()
            .tokenPurpose(cardDetectionRequest.tokenPurpose().getValue()).secretID("Default")
            .build());

      }
      // If the amount, its value or its currency is null, empty or blank, the request carries EUR
      // 0.00. For example, a value of 12.50 with no currency is sent as EUR 0.00, not 12.50.
      if (checkNullOrEmptyOrBlank(cardDetectionRequest.amount())
          || checkNullOrEmptyOrBlank(cardDetectionRequest.amount().value())
          || checkNullOrEmptyOrBlank(cardDetectionRequest.amount().currency())) {
        totalAmount = new TotalAmount("EUR", new BigDecimal("0.00"));
      } else {
        totalAmount = new TotalAmount(cardDetectionRequest.amount().currency().getCurrencyCode(),
            cardDetectionRequest.amount().value());
      }
      // Flexo and card tunnel are independent, but either one also switches on
      // requestTransactionInformation.
      if (cardDetectionRequest.includeFlexo()) {
        context().posData().includeFlexo(true).requestTransactionInformation(true);
      }
      if (cardDetectionRequest.includeCardTunnel()) {
        context().posData().includeCardTunnel(true).requestTransactionInformation(true);
      }
    }

    return CardServiceRequest.builder()
        .requestType(eu.elnerex.mapi.core.RequestType.CARD_DETECTION.value())
        .totalAmount(totalAmount)
        .workstationId(context().workstationId())
        .posData(context.posData())
        .privateData(privateDataBuilder.build())
        .build();
  }

  @Override
  public Class<CardServiceResponse> getServiceResponseClass() {
    return CardServiceResponse.class;
  }

  @Override
  public void handleCustomerDisplay() {

    // The customer display is written only when the device request carries customer display
    // output.
    if (context().deviceRequest().hasCustomerDisplayOutput()) {
      context().delegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
    }
  }

  @Override
  public void handleDisplayCashier() {

    // Both the output and its text lines are null-checked, and each line's text is forwarded in
    // its original order.
    if (isNotNull(context().deviceRequest().output())
        && isNotNull(context().deviceRequest().output().textLines())) {

      context().delegate().showTerminalOutput(
          context().deviceRequest().output().textLines().stream()
              .map(textLine -> textLine.text())
              .collect(Collectors.toList()));
    }

    // After the explicit lines, any line produced by processCashierDisplayOutputDeviceRequest is
    // shown as well.
    this.processCashierDisplayOutputDeviceRequest().ifPresent(line -> {
      this.showCashierLine(this, line);
    });
  }

  /**
   * Builds the failure Result with the overall result value as its state and MAPIError.TOKEN_ERROR
   * as its error, after logging a completed "card detection" terminal action.
   */
  @Override
  public Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
    final ElkLogger elkLogger = ElkLogger.instance();
    final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder().terminal_action_type("card detection");

    // logs the terminal action and starts the administration result
    return aavax.xml.stream.a_2.d(aavax.xml.stream.a_2.c(context(), logRequestBuilder)
            .terminal_action_result(serviceResponse.overallResultType().value())
            .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger)
        .withState(serviceResponse.overallResultType().value())
        .error(MAPIError.TOKEN_ERROR)
        .build();
  }

  @Override
  public Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {
    final ElkLogger elkLogger = ElkLogger.instance();
    // Logs the same completed terminal-action entry as the failure path before building the
    // success Result.
    elkLogger.log(aavax.xml.stream.a_2.c(context(),
        LogRequest.builder().terminal_action_type("card detection"))
        .terminal_action_result(serviceResponse.overallResultType().value())
        .terminal_action_status(LogStatus.COMPLETED)
        .type(LogType.TERMINAL_ACTION)
        .build());

    final Tender tender = serviceResponse.tender();

    // Stays null when the response carries no private data, so the Result then has no tracking
    // token.
    TrackingToken trackingToken = null;
    if (serviceResponse.privateData() != null) {
      final TokenItem tokenItem = serviceResponse.privateData().tokenItem();
      trackingToken = TrackingToken.builder()
          .tokenPurpose(tokenItem.tokenPurpose())
          .token(tokenItem.token())
          .build();
    }

    // The flexo check reads the context's stored response, while the card UID is taken from the
    // serviceResponse parameter.
    if (context().serviceResponse().flexo() != null) {
      context().delegate().cardUID(getCardUIDFromCardServiceResponse(serviceResponse));
    }

    // flexoParameters is null when no flexo parameters exist, so callers must allow a null list.
    return Result.builder().initialiseAsAdministrationResult()
        .trackingToken(trackingToken)
        .authorisationResponse(tender.authorisationResponse())
        .cardLanguageCode(tender.languageCode())
        .withState(serviceResponse.overallResultType().value())
        .flexoParameters(getFlexoParameters())
        .build();
  }

  @Override
  public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
    // The resolver evaluates the chained getters, and an empty result yields false.
    return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
          @Override
          public Boolean execute() {
            return serviceResponse.tender().authorisationResponse()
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
            return serviceResponse.tender().authorisationResponse()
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
            return serviceResponse.tender().authorisationResponse()
                .requestMerchantSignature();
          }
        })
        .orElse(Boolean.FALSE);
  }

  private static Window toWindow(TerminalDisplayText tdt) {
    // The window's description becomes the target window name, and its display lines are passed on
    // unchanged.
    return Window.builder().targetWindow(tdt.terminalDisplayTextWindow().description())
        .displayLines(tdt.displayLines()).build();
  }

  private static FlexoParameter toFlexoParameter(Param p) {
    return new FlexoParameter(p.name(), p.value());
  }

  /**
   * Builds the list from the context's stored response rather than from the response passed to the
   * convert method.
   */
  private List<FlexoParameter> getFlexoParameters() {
    if (isNotNull(context().serviceResponse().flexo())
        && isNotNull(context().serviceResponse().flexo().param())) {
      return context().serviceResponse().flexo().param().stream()
          .map(eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine::toFlexoParameter)
          .collect(Collectors.toList());
    }
    // Returns null rather than an empty list when flexo or its parameter list is absent.
    return null;
  }

  /**
   * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
   * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
   */
  public static FlexoParameter e(Param param) {
    // Delegates to toFlexoParameter.
    return toFlexoParameter(param);
  }

  public static Window f(TerminalDisplayText terminalDisplayText) {
    // Static alias that delegates to toWindow.
    return toWindow(terminalDisplayText);
  }

  public static void g(CardDetectionStateMachine machine, String line) {
    // Static alias that delegates to showCashierLine.
    showCashierLine(machine, line);
  }
}
