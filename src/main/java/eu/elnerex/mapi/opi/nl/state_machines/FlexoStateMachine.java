/*
 * Runs the fixed Flexo administration flow: getServiceRequest sends an online-agent service
 * request for the context's workstation with application ID "Flexo" and no private data, and the
 * reply is parsed as a ServiceResponse. The three request hooks all return false, so the flow
 * never asks for customer identification or for either signature. Success and failure are
 * converted the same way. The response and the machine context are added to a log request tagged
 * "flexo" and logged as a completed terminal action. The resulting builder then takes the
 * response's overall result value as its state.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import text.util.StringUtils;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class FlexoStateMachine extends AbstractOpiNlStateMachine<FlexoStateMachine, ServiceResponse> {

   @Override
   public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
      // Private data is left unset here, unlike the online-agent machine, so the terminal receives
      // only request type, workstation and application ID.
      return ServiceRequest.builder()
         .requestType(RequestType.ONLINE_AGENT.toString())
         .workstationId(context.workstationId())
         .applicationID("Flexo")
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
      // This body is the same as the success conversion, so a failed response is still logged with
      // terminal action status COMPLETED and keeps its own overall result as state.
      ElkLogger elkLogger = ElkLogger.instance();
      LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder().terminal_action_type("flexo");
      return StringUtils.logResult(OpiChHelpers.addResponse(serviceResponse,
         StringUtils.addContext(context(), logRequestBuilder))
         .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger
      )
         .withState(serviceResponse.overallResultType().value())
         .build();
   }

   @Override
   public Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
      ElkLogger elkLogger = ElkLogger.instance();
      LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder().terminal_action_type("flexo");
      return StringUtils.logResult(OpiChHelpers.addResponse(serviceResponse,
         StringUtils.addContext(context(), logRequestBuilder))
         .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger
      )
         .withState(serviceResponse.overallResultType().value())
         .build();
   }

   public static class Builder extends AbstractAdministrationFlowBuilder<FlexoStateMachine, Builder, ServiceResponse> {

      @Override
      public FlexoStateMachine createConstruction() {
         return new FlexoStateMachine();
      }
   }
}
