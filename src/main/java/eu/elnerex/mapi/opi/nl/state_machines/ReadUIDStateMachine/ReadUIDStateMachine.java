/*
 * Base card UID read flow: it sends a zero-amount card detection request asking for flexo data and
 * transaction information, then turns the card service response into token delegate callbacks.
 * handleReturningResult first logs the completed terminal action, then on success passes the
 * tender's authorisation data and, when present, the card UID to the delegate, and on any other
 * result reports token errors. The customer identification and signature checks read flags from
 * the tender's authorisation response and fall back to false. Subclasses supply the concrete
 * machine through their builders.
 */
package eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine;

import aavax.xml.stream.a_2;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.math.BigDecimal;

public abstract class ReadUIDStateMachine extends AbstractOpiNlStateMachine<ReadUIDStateMachine, CardServiceResponse> {


    /**
     * Requests CARD_DETECTION for 0.00 EUR; the workstation ID is taken from the machine's
     * context() and POS data from the passed context, with both flexo inclusion and transaction
     * information requested.
     */
    @Override
    public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_DETECTION.value())
                .totalAmount(new TotalAmount("EUR", new BigDecimal("0.00")))
                .workstationId(context().workstationId())
                .posData(context.posData().includeFlexo(true).requestTransactionInformation(true))
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public void handleReturningResult() {
        final CardServiceResponse resp = context().serviceResponse();
        // Logging happens before any delegate callback and for every result type, recording the
        // overall result value as a completed terminal action.
        ElkLogger.instance().log(a_2.c(
                context(),
                LogRequest.builder()
                        .terminal_action_type("read mifare uid")
                )
                .terminal_action_result(resp.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        TokenResult.TokenResultBuilder resultBuilder = TokenResult.builder()
                .state(ResultState.from(resp.overallResultType().value()))
                .requestID(resp.requestId());
        // Only SUCCESS counts as success here; any other overall result, including FAILURE with
        // flexo data, takes the error branch.
        if (OverallResultType.SUCCESS.equals(resp.overallResultType())) {
            final Tender tender = resp.tender();

            final TokenResult result = (TokenResult) resultBuilder
                    .authorisationResponse(tender.authorisationResponse())
                    .cardLanguageCode(tender.languageCode())
                    .build();

            // The card UID is extracted and passed to the delegate only when the response carries
            // flexo data; a successful response without it still reports token success.
            if (context().serviceResponse().flexo() != null) {
                context().tokenServiceDelegate().cardUID(getCardUIDFromCardServiceResponse(resp));
            }


            context().tokenServiceDelegate().onTokenSuccess(result);
        } else {
            resultBuilder.build();
            // On failure the OPI token delegate, if that is the delegate's type, first receives a
            // detailed result with state and request ID, and then every delegate receives the
            // generic TOKEN_ERROR.
            if (context().tokenServiceDelegate() instanceof TokenServiceDelegate) {
                ((TokenServiceDelegate) context().tokenServiceDelegate()).onTokenError(
                        eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                                .state(ResultState.from(resp.overallResultType().value()))
                                .requestID(resp.requestId())
                                .build()
                );
            }
            context().tokenServiceDelegate()
                    .onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TOKEN_ERROR));
        }
        nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }


    public static class Builder extends eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine.AbstractTokenFlowBuilder<ReadUIDStateMachine, ReadUIDStateMachine.Builder, CardServiceResponse> {
        /**
         * The base builder produces no instance; the attended and unattended builders override
         * this to construct their own machine.
         */
        @Override
        public ReadUIDStateMachine createConstruction() {
            return null;
        }
    }

    /**
     * Resolves the customer identification flag through the tender's authorisation response and
     * answers false when the resolver yields no value; the two methods below follow the same
     * pattern for customer and merchant signature.
     */
    @Override
    public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        }).orElse(false);
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        }).orElse(false);
    }

    @Override
    public boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(false);
    }

}
