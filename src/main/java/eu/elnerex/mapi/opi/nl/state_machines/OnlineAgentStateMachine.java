/*
 * Drives an online-agent exchange that can show a window with buttons on the terminal, pass a card
 * command through a tunnel, or both, as described by an OnlineAgentRequest injected through the
 * nested Builder. getServiceRequest turns that request into private data on the context's shared
 * builder and picks the application ID; the reply is parsed as a ServiceResponse. On success the
 * response is logged and converted into a Result carrying the display outcome, the tunnel reply
 * and the overall state; on failure the display outcome is left out. The identification and
 * signature hooks all return false.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import text.util.StringUtils;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TunnelRequest;
import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.CardStatus;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.BottomLineButton;
import eu.elnerex.mapi.opi.nl.transfer_objects.Button;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tunnel;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class OnlineAgentStateMachine extends AbstractOpiNlStateMachine<OnlineAgentStateMachine, ServiceResponse> {

   /**
    * Set only through setOnlineAgentRequest; when it is still null at request time,
    * getServiceRequest keeps the default "OnlineAgent" application ID and adds no window or
    * tunnel.
    */
   private OnlineAgentRequest onlineAgentRequest;

   /**
    * Returns null when the response has no private data or no window response, so the Result then
    * carries no display response. A pressed button in the window body takes precedence over a
    * pressed bottom-line button; with neither, the pressed name is null. A missing window result
    * becomes "Unknown" before ResultState.from maps it. For example, a response with a window name
    * but no result and no buttons yields that name, a null button name and the state mapped from
    * "Unknown".
    */
   private DisplayResponse getDisplayResponse(ServiceResponse serviceResponse) {
      if (serviceResponse.privateData() != null && serviceResponse.privateData().windowResponse() != null) {
         DisplayResponse.DisplayResponseBuilder builder = DisplayResponse.builder();
         Optional<String> pressedBtnNameOpt = nameOfButtonPressed(serviceResponse);
         if (!pressedBtnNameOpt.isPresent()) {
            pressedBtnNameOpt = nameOfBottomLineButtonPressed(serviceResponse);
         }
         String pressedButtonName = pressedBtnNameOpt.orElse(null);
         String windowName = nameOfWindow(serviceResponse).orElse(null);
         String windowResult = windowResult(serviceResponse).orElse("Unknown");
         
         return builder
            .nameOfPressedButton(pressedButtonName)
            .name(windowName)
            .result(ResultState.from(windowResult))
            .build();
      }
      return null;
   }
   
   /**
    * Builds the tunnel reply only when both the private data and its tunnel block are non-empty.
    * The raw slot number and card status values go through their enums' findByValue lookups, and
    * the response payload is passed through unchanged.
    */
   private TunnelResponse getTunnelResponse(ServiceResponse serviceResponse) {
      if (ValueChecks.isNotEmpty(serviceResponse.privateData()) && ValueChecks.isNotEmpty(serviceResponse.privateData().tunnel())) {
         return TunnelResponse.builder()
            .cardSlotNo(CardSlotNo.findByValue(serviceResponse.privateData().tunnel().cardSlotNo()))
            .response(serviceResponse.privateData().tunnel().response())
            .cardStatus(CardStatus.findByValue(serviceResponse.privateData().tunnel().cardStatus()))
            .build();
      }
      return null;
   }
   
   /**
    * Each map step yields an empty Optional as soon as any link in the chain is null: response,
    * private data, window response, button or name. So this helper and the three below never throw
    * on a partial response.
    */
   private Optional<String> nameOfBottomLineButtonPressed(ServiceResponse serviceResponse) {
      return Optional.ofNullable(serviceResponse)
         .map(ServiceResponse::privateData)
         .map(PrivateData::windowResponse)
         .map(windowResponse -> windowResponse.bottomLineButtonPressed())
         .map(buttonResponse -> buttonResponse.name());
   }

   /**
    * Same null-tolerant chain, but it reads the ordinary button rather than the bottom-line one;
    * getDisplayResponse checks this one first.
    */
   private Optional<String> nameOfButtonPressed(ServiceResponse serviceResponse) {
      return Optional.ofNullable(serviceResponse)
         .map(ServiceResponse::privateData)
         .map(PrivateData::windowResponse)
         .map(windowResponse -> windowResponse.buttonPressed())
         .map(buttonResponse -> buttonResponse.name());
   }

   private Optional<String> nameOfWindow(ServiceResponse serviceResponse) {
      return Optional.ofNullable(serviceResponse)
         .map(ServiceResponse::privateData)
         .map(PrivateData::windowResponse)
         .map(windowResponse -> windowResponse.name());
   }

   private Optional<String> windowResult(ServiceResponse serviceResponse) {
      return Optional.ofNullable(serviceResponse)
         .map(ServiceResponse::privateData)
         .map(PrivateData::windowResponse)
         .map(windowResponse -> windowResponse.result());
   }

   /**
    * Static so the nested Builder can assign the private field on the instance it is constructing;
    * it must run before getServiceRequest for the request to have any effect.
    */
   public static void setOnlineAgentRequest(OnlineAgentStateMachine stateMachine, OnlineAgentRequest onlineAgentRequest) {
      stateMachine.onlineAgentRequest = onlineAgentRequest;
   }

   @Override
   public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
      String applicationId = "OnlineAgent";
      // Takes the context's shared private-data builder, which the context creates lazily and
      // seeds with the terminal's email addresses, so the window and tunnel added here travel
      // alongside those addresses.
      PrivateData.PrivateDataBuilder privateDataBuilder = context().privateData();
      if (ValueChecks.isNotEmpty(onlineAgentRequest)) {
         if (ValueChecks.isNotEmpty(onlineAgentRequest.displayRequest())) {
            DisplayRequest displayRequest = onlineAgentRequest.displayRequest();
            // Exactly one window is sent, with each DisplayRequest field mapped one-to-one onto
            // it; an empty button list or an empty bottom-line button is sent as null rather than
            // as an empty value.
            ArrayList<Window> windows = new ArrayList<>(1);
            windows.add(Objects.requireNonNull(
               Window.builder()
                  .targetWindow(displayRequest.name())
                  .delayedResponse(displayRequest.delayedResponse())
                  .timeout(displayRequest.timeout())
                  .screenBeep(displayRequest.screenBeep())
                  .displayLines(displayRequest.displayLines())
                  .buttons(ValueChecks.isEmpty(displayRequest.buttons()) ? null : displayRequest.buttons().stream().map(button -> new Button(button)).collect(Collectors.toList()))
                  .bottomLineButton(ValueChecks.isEmpty(displayRequest.bottomLineButton()) ? null : new BottomLineButton(displayRequest.bottomLineButton()))
                  .eReceiptUrl(displayRequest.eReceiptUrl())
                  .build()
            ));
            privateDataBuilder.window(Collections.unmodifiableList(windows));
         }
         if (ValueChecks.isNotEmpty(onlineAgentRequest.tunnelRequest())) {
            TunnelRequest tunnelRequest = onlineAgentRequest.tunnelRequest();
            // Only the slot's value and the raw command are forwarded; the terminal's answer is
            // read back in getTunnelResponse.
            privateDataBuilder.tunnel(Tunnel.builder()
               .cardSlotNo(tunnelRequest.cardSlotNo().value())
               .command(tunnelRequest.command())
               .build());
         }
         // An explicit application ID from the request overrides the "OnlineAgent" default; an
         // empty one keeps the default.
         if (ValueChecks.isNotEmpty(onlineAgentRequest.applicationId())) {
            applicationId = onlineAgentRequest.applicationId();
         }
      }
      // Request type is ONLINE_AGENT whatever the application ID, and the shared builder's current
      // contents become the request's private data.
      return ServiceRequest.builder()
         .requestType(RequestType.ONLINE_AGENT.toString())
         .workstationId(context.workstationId())
         .applicationID(applicationId)
         .privateData(privateDataBuilder.build())
         .build();
   }

   @Override
   public Class<ServiceResponse> getServiceResponseClass() {
      return ServiceResponse.class;
   }

   @Override
   public boolean requestCustomerIdentification(ServiceResponse serviceResponse) {
      return false;
   }

   @Override
   public boolean requestCustomerSignature(ServiceResponse serviceResponse) {
      return false;
   }

   @Override
   public boolean requestMerchantSignature(ServiceResponse serviceResponse) {
      return false;
   }


   @Override
   public Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
      // Unlike the success path, no display response is attached, so a failed exchange reports
      // only its state and any tunnel reply.
      ElkLogger elkLogger = ElkLogger.instance();
      LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder().terminal_action_type("OnlineAgent");
      return StringUtils.logResult(OpiChHelpers.addResponse(serviceResponse,
         StringUtils.addContext(context(), logRequestBuilder))
         .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger
      )
         .withState(serviceResponse.overallResultType().value())
         .withTunnel(getTunnelResponse(serviceResponse))
         .build();
   }

   @Override
   public Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
      ElkLogger elkLogger = ElkLogger.instance();
      LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder().terminal_action_type("OnlineAgent");
      return StringUtils.logResult(OpiChHelpers.addResponse(serviceResponse,
         StringUtils.addContext(context(), logRequestBuilder))
         .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger
      )
         .withDisplayResponse(getDisplayResponse(serviceResponse))
         .withTunnel(getTunnelResponse(serviceResponse))
         .withState(serviceResponse.overallResultType().value())
         .build();
   }

   public static class Builder extends AbstractAdministrationFlowBuilder<OnlineAgentStateMachine, Builder, ServiceResponse> {

      /**
       * Stores the request on the builder's construction instance and returns the builder, so the
       * call can be chained.
       */
      public Builder onlineAgentRequest(OnlineAgentRequest onlineAgentRequest) {
         OnlineAgentStateMachine.setOnlineAgentRequest(construction, onlineAgentRequest);
         return this;
      }

      @Override
      public OnlineAgentStateMachine createConstruction() {
         return new OnlineAgentStateMachine();
      }
   }
}
