/*
 * Runs a card pre-authorisation. getServiceRequest builds a CARD_PRE_AUTHORISATION
 * CardServiceRequest from the stored PreAuthorisationRequest and the context, and
 * handleServiceResponse parses the terminal's reply into the context and picks the next states.
 * The print, display and e-journal handlers pass output on to the token service delegate.
 * handleReturningResult logs the outcome, reports a TokenResult as a success or an error, and
 * moves to STOPPING_STATE_MACHINE. The context is the shared state: the parsed response stored by
 * handleServiceResponse is what handleReturningResult later reads, and the pre-authorisation
 * request must be supplied through the builder before getServiceRequest runs.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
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
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.transfer_objects.TokenItem;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;

import aavax.xml.stream.LogRequestHelper;
import text.util.StringUtils;
import text.util.ValueChecks;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class PreAuthorisationStateMachine
    extends AbstractOpiNlStateMachine<PreAuthorisationStateMachine, CardServiceResponse>
{

    /**
     * Set only through the builder; getServiceRequest reads it without a null check, so a machine
     * built without it fails there.
     */
    private PreAuthorisationRequest preAuthorisationRequest;

    /**
     * Static wrapper around sendCashierOutput; handleDisplayCashier and e call through it.
     */
    public static void showCashierOutput( PreAuthorisationStateMachine preAuthorisationStateMachine, String s )
    {
        preAuthorisationStateMachine.sendCashierOutput( s );
    }

    /**
     * Public mapping used as a method reference when getServiceRequest turns the terminal's
     * display texts into windows.
     */
    public static Window toWindow( TerminalDisplayText terminalDisplayText )
    {
        return buildWindow( terminalDisplayText );
    }

    public static void setPreAuthorisationRequest( PreAuthorisationStateMachine preAuthorisationStateMachine, PreAuthorisationRequest preAuthorisationRequest )
    {
        preAuthorisationStateMachine.preAuthorisationRequest = preAuthorisationRequest;
    }

    private static Window buildWindow( TerminalDisplayText terminalDisplayText )
    {
        // The target window is the description of the text's window kind, paired with its display
        // lines.
        return Window.builder().targetWindow( terminalDisplayText.terminalDisplayTextWindow().description() ).displayLines( terminalDisplayText.displayLines() ).build();
    }

    private void sendCashierOutput( String s )
    {
         // Wraps the single string in a one-element list, since the delegate's terminal output
         // takes a list of lines.
         context().tokenServiceDelegate().showTerminalOutput( Collections.singletonList( s ) );
    }

    private PaymentReceipt paymentReceipt( List<TextLine> textLines )
    {
        // Receipt lines are formatted by convertTextlines before being wrapped in a
        // PaymentReceipt.
        return PaymentReceipt.builder().formattedTextLines( convertTextlines( textLines ) ).build();
    }

    @Override
    public AbstractServiceRequest getServiceRequest( OpiNlStateMachineContext context )
    {
        // Uses the context's private data builder; the token item, windows and minimum delivery
        // amount below are each added only when their source is present.
        PrivateData.PrivateDataBuilder privateData = context().privateData();

        // A token purpose adds a token item with secret ID "Default"; without one the request
        // carries no token item.
        if ( this.preAuthorisationRequest.tokenPurpose() != null )
        {
            privateData.tokenItem(
                TokenItem.builder()
                    .tokenPurpose( this.preAuthorisationRequest.tokenPurpose().getValue() )
                    .secretID( "Default" )
                    .build()
            );
        }

        if ( context().terminal().terminalDisplayText() != null )
        {
            privateData.window( context().terminal().terminalDisplayText().stream().map( PreAuthorisationStateMachine::toWindow )
                .collect( Collectors.toList() ) );
        }

        // The minimum amount is sent as its ISO currency code plus its value.
        if ( this.preAuthorisationRequest.minimumAmount() != null )
        {
            privateData.minimumDeliveryAmount(
                this.preAuthorisationRequest.minimumAmount().currency().getCurrencyCode(), this.preAuthorisationRequest.minimumAmount().value()
            );
        }

        // Only a non-empty merchant reference is copied into the POS data.
        if ( StringUtils.isNotEmpty( this.preAuthorisationRequest.merchantReference() ) ) {
            context.posData().merchantReference( this.preAuthorisationRequest.merchantReference() );
        }

        // An empty request ID is replaced by a random number from 0 to 2147483646 as text, e.g.
        // "48213". The total amount is split into its currency code and value, and the environment
        // is set on the private data just before it is built.
        return
            CardServiceRequest.builder()
                .requestId( !ValueChecks.isEmpty(this.preAuthorisationRequest.requestId()) ? this.preAuthorisationRequest.requestId() : String.valueOf( new Random().nextInt(Integer.MAX_VALUE) ) )
                .requestType( RequestType.CARD_PRE_AUTHORISATION.value() )
                .totalAmount(
                    new TotalAmount( this.preAuthorisationRequest.totalAmount().currency().getCurrencyCode(), this.preAuthorisationRequest.totalAmount().value() )
                )
                .workstationId( context().workstationId() )
                .referenceNumber( this.preAuthorisationRequest.referenceNumber() )
                .privateData( privateData.environment( this.preAuthorisationRequest.environment().value ).build() )
                .posData( context.posData() )
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass()
    {
        return CardServiceResponse.class;
    }

    @Override
    public void handleCustomerDisplay()
    {
        // Customer display output is sent only when the device request carries some.
        if ( context().deviceRequest().hasCustomerDisplayOutput() )
        {
            context().tokenServiceDelegate().showOnCustomerDisplay(
                customerDisplayMainText(),
                customerDisplaySubText()
            );
        }
    }

    @Override
    public void handleDisplayCashier()
    {
        // Text lines are forwarded only when the output and its lines are present. The first
        // branch runs when delegate() is non-null, the second only when it is null and
        // tokenServiceDelegate() is non-null, and both send the same texts to
        // tokenServiceDelegate().
        if ( ValueChecks.isNotNull(context().deviceRequest().output() ))
        {
            if ( ValueChecks.isNotNull( context().deviceRequest().output().textLines() ) )
            {
                if ( ValueChecks.isNotNull(context().delegate())) {
                    context().tokenServiceDelegate().showTerminalOutput(
                        context().deviceRequest().output().textLines().stream().map( textLine -> textLine.text() ).collect( Collectors.toList() )
                    );
                }
                else if ( ValueChecks.isNotNull( context().tokenServiceDelegate()) ){
                    context().tokenServiceDelegate().showTerminalOutput(
                        context().deviceRequest().output().textLines().stream().map( textLine -> textLine.text() ).collect( Collectors.toList() )
                    );
                }
            }
        }
        // Separately from the step above, any text produced from the cashier display request is
        // also shown as cashier output.
        processCashierDisplayOutputDeviceRequest()
            .ifPresent( text -> showCashierOutput( this, text ) );
    }

    @Override
    public void handlePrintCustomerReceipt()
    {
        // Each print handler formats the matching receipt from the context with paymentReceipt and
        // passes it to the delegate's printing method.
        context().tokenServiceDelegate().printCustomerReceiptAndSignature(
            paymentReceipt( context().customerReceipt() )
        );
    }

    @Override
    public void handlePrintJournalReceipt()
    {
        context().tokenServiceDelegate().printJournalReceipt(
            paymentReceipt( context().journalReceipt() )
        );
    }

    @Override
    public void handlePrintMerchantReceipt()
    {
        context().tokenServiceDelegate().printMerchantReceiptAndSignature(
            paymentReceipt( context().merchantReceipt() )
        );
    }

    /**
     * reports the result of the pre-authorisation to the delegate
     */
    @Override
    public void handleReturningResult()
    {
        // Reads the response that handleServiceResponse stored, so this handler must run after
        // that step.
        CardServiceResponse response = context().serviceResponse();

        ElkLogger logger = ElkLogger.instance();

        // Logs a transaction entry with the overall result before any delegate is called.
        logger.log( LogRequestHelper.addContext( context(), LogRequest.builder().transaction_type( "pre authorisation" ) )
                .transaction_result( response.overallResultType().value() )
                .transaction_status( LogStatus.COMPLETED )
                .type( LogType.TRANSACTION )
                .build() );

        // State, request ID and decline information are shared by both outcomes; decline
        // information is null when there is no diagnosis.
        TokenResult.TokenResultBuilder<?, ?> builder = TokenResult.builder().state( ResultState.from( response.overallResultType().value() ) ).requestID( response.requestId() )
            .transactionDeclineInformation(
                response.diagnosis() != null ? new TransactionDeclineInformation(
                    response.diagnosis().module(),
                    response.diagnosis().hostDeclineReason(),
                    response.diagnosis().terminalDeclineReason()
                    ) : null
            );

        // On success the result gains the tracking token, amount, pre-auth reference,
        // authorisation response and card language; any other overall result takes the error path.
        if ( OverallResultType.SUCCESS.equals( response.overallResultType() ) )
        {
            TokenItem responseTokenItem = response.privateData().tokenItem();
            Tender responseTender = response.tender();
            TrackingToken trackingToken = null;
            // A tracking token is built only when the response's private data holds a token item;
            // otherwise both results carry none.
            if (responseTokenItem != null) {
                trackingToken = TrackingToken.builder().tokenPurpose( responseTokenItem.tokenPurpose() ).token( responseTokenItem.token() ).build();
                builder.trackingToken( trackingToken );
            }
            Money amount = null;
            // The amount is set only for a non-empty currency code, e.g. "EUR" gives Money in
            // euros; an unknown code makes Currency.getInstance throw IllegalArgumentException.
            if (responseTender.totalAmount() != null) {
                if ( responseTender.totalAmount().currency() != null && 0 != responseTender.totalAmount().currency().length() ) {
                    amount = new Money( responseTender.totalAmount().amount(), Currency.getInstance( responseTender.totalAmount().currency() ) );
                }
            }

            TokenResult tokenResult = builder
                .totalAmount( amount )
                .preAuthReference( response.privateData().preAuthReferenceRequest().orElse( null ) )
                .authorisationResponse( responseTender.authorisationResponse() )
                .cardLanguageCode( responseTender.languageCode() )
                .build();

            // A delegate that is a TokenServiceDelegate is first told through its own TokenResult
            // type, and then every delegate receives the generic result below, so such a delegate
            // gets onTokenSuccess twice.
            if ( context().tokenServiceDelegate() instanceof TokenServiceDelegate ) {
                ((TokenServiceDelegate)context().tokenServiceDelegate()).onTokenSuccess(
                    eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                        .requestID( response.requestId() )
                        .authorisationResponse( responseTender.authorisationResponse() )
                        .cardLanguageCode( responseTender.languageCode() )
                        .preAuthReference( response.privateData().preAuthReferenceRequest().orElse( null ) )
                        .state( ResultState.from( response.overallResultType().value() ) )
                        .trackingToken( trackingToken )
                        .build()
                );
            }

            context().tokenServiceDelegate().onTokenSuccess( tokenResult );
        } else {
            // On failure the result keeps only state, request ID and decline information.
            TokenResult tokenResult = builder.build();

            if ( context().tokenServiceDelegate() instanceof TokenServiceDelegate ) {
                ((TokenServiceDelegate)context().tokenServiceDelegate()).onTokenError(
                    eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                        .state( ResultState.from( response.overallResultType().value() ) )
                        .requestID( response.requestId() )
                        .transactionDeclineInformation(
                            response.diagnosis() != null ? new TransactionDeclineInformation(
                                response.diagnosis().module(),
                                response.diagnosis().hostDeclineReason(),
                                response.diagnosis().terminalDeclineReason()
                                ) : null
                        )
                        .build()
                );
            }

            // The card UID is passed on only when the response has a flexo part, and this happens
            // before the error is reported.
            if ( context().serviceResponse().flexo() != null ) {
                context().tokenServiceDelegate().cardUID( getCardUIDFromCardServiceResponse( response ) );
            }
            // Every failure, whatever its overall result, is reported as PRE_AUTHENTICATION_FAILED
            // carrying the token result.
            context().tokenServiceDelegate().onError(
                new eu.elnerex.mapi.core.api.response.result.Error( MAPIError.PRE_AUTHENTICATION_FAILED, tokenResult )
            );
        }

        // Both paths end by moving to the stopping state.
        this.nextState( OpiNlStateMachineStateType.STOPPING_STATE_MACHINE );
    }

    @Override
    public void handleServiceResponse()
    {
        // Parses the terminal's latest message text into a CardServiceResponse and stores it in
        // the context for the later handlers.
        CardServiceResponse cardServiceResponse = xmlMapper.convertToInstance( context().newTerminalMessageText(), getServiceResponseClass() );
        context().serviceResponse( cardServiceResponse );

        // Sets the receipt and e-journal state first, then the identification or signature state
        // depending on the response.
        this.nextState( OpiNlStateMachineStateType.PRINTING_RECEIPTS_AND_STORING_E_JOURNAL );

        if ( requestCustomerIdentification( cardServiceResponse ) )
        {
            this.nextState( OpiNlStateMachineStateType.ASKING_CUSTOMER_IDENTIFICATION );
        }
        else
        {
            this.nextState( OpiNlStateMachineStateType.ASKING_SIGNATURE );
        }
    }

    @Override
    public void handleStoreEJournal()
    {
        context().tokenServiceDelegate().storeEJournal( context().eJournal() );
    }

    @Override
    public boolean requestCustomerIdentification( CardServiceResponse serviceResponse )
    {
        // PropertyResolver evaluates the nested tender lookup, and the answer is false when it
        // yields no value; the two signature checks below follow the same pattern.
        return PropertyResolver.resolve( new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        } ).orElse( Boolean.FALSE );
    }

    @Override
    public boolean requestCustomerSignature( CardServiceResponse serviceResponse )
    {
        return PropertyResolver.resolve( new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        } ).orElse( Boolean.FALSE );
    }

    @Override
    public boolean requestMerchantSignature( CardServiceResponse serviceResponse )
    {
        return PropertyResolver.resolve( new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        } ).orElse( Boolean.FALSE );
    }

    /**
     * Creates the machine and fills in its pre-authorisation request, which must be given before
     * the machine's service request is built.
     */
    public static class Builder
        extends AbstractOpiNlStateMachine.AbstractTokenFlowBuilder<PreAuthorisationStateMachine, PreAuthorisationStateMachine.Builder, CardServiceResponse>
    {

        @Override
        public PreAuthorisationStateMachine createConstruction()
        {
            return new PreAuthorisationStateMachine();
        }

        public PreAuthorisationStateMachine.Builder preAuthorisationRequest( PreAuthorisationRequest preAuthorisationRequest )
        {
            setPreAuthorisationRequest( construction, preAuthorisationRequest );
            return this;
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(PreAuthorisationStateMachine machine, String s) {
        // Forwards to showCashierOutput with the same arguments.
        showCashierOutput(machine, s);
    }
}
