/*
 * Starts and aborts OPI NL tokenisation and card-validation flows on an external terminal. Each
 * entry point logs the action, gets a connection manager and communication delegate, builds a
 * state machine, and hands it to the shared state-machine manager to run on an executor. Card
 * detection and card validation record the connection they open, and abort later reuses that
 * connection with a shorter T2 timeout. abortOnNewConnection instead opens its own channel-0
 * connection on a fresh one-thread pool. The state-machine and connection managers are static and
 * shared, while the executor and the recorded connection belong to one instance, so abort only
 * sees flows started on the same instance.
 */
package eu.elnerex.mapi.opi.nl.token;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TokenRequest;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachineOld;
import eu.elnerex.mapi.opi.nl.state_machines.CardValidationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachineOld;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import static text.util.ValueChecks.isPresent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpiNlTokenService implements TokenApi {
    
    /**
     * Created lazily on the first instance() call and reused afterwards; the other constructors do
     * not set it.
     */
    private static OpiNlTokenService instance;
    /**
     * Used for detection, validation and abort on an existing connection; abortOnNewConnection
     * never uses it.
     */
    private final ExecutorService executorService;
    private static final StateMachineManager stateMachineManager = new StateMachineManager();
    private static final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Written by cardDetection and validateCard and read by abort; nothing in this class resets it
     * to null once set.
     */
    private OngoingConnectionInformation ongoingConnectionInformation;
    /**
     * Abort delegates get 6000 against 150000 for normal flows, in whatever unit
     * createOpiCommunicationDelegate takes, so an unanswered abort gives up 25 times sooner.
     */
    private static final long ABORT_T2_TIMEOUT = 6000L;
    private static final long DEFAULT_T2_TIMEOUT = 150000L;
    
    public OpiNlTokenService() {
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * With isTest true a SameThreadExecutorService replaces the one-thread pool; with false this
     * matches the no-argument constructor.
     */
    public OpiNlTokenService(boolean isTest) {
        if (isTest) {
            executorService = new SameThreadExecutorService();
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    public static OpiNlTokenService instance() {
        if (instance == null) {
            instance = new OpiNlTokenService();
        }
        return instance;
    }
    
    /**
     * Shared by both token overloads: the request supplies purpose and optional amount, and the
     * terminal supplies workstation, language and access mode.
     */
    private void cardDetection(ExternalTerminal externalTerminal, final TokenRequest tokenRequest, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder()
                .terminal_action_type("token"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate);
        
        // Cloud-accessed terminals hand the caller's delegate straight to the connection manager;
        // all others get the multicaster wrapper.
        OpiConnectionManager connectionManager = OpiNlTokenService.connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy())
                        ? delegate
                        : errorDelegateMulticaster,
                externalTerminal, executorService, OpiDialect.OPI_NL);

        // A cloud terminal that brings its own communication delegate keeps it, and
        // DEFAULT_T2_TIMEOUT is not applied here; a cloud terminal with a null one falls back to a
        // new delegate like any other terminal.
        OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy()) && externalTerminal.communicationDelegate() != null
                ? externalTerminal.communicationDelegate()
                : connectionManager.createOpiCommunicationDelegate(errorDelegateMulticaster, DEFAULT_T2_TIMEOUT);
        // Recorded before the state machine starts, so an abort issued while detection runs
        // targets this connection.
        ongoingConnectionInformation = new OngoingConnectionInformation(connectionManager);
        
        CardDetectionStateMachineOld stateMachine =  new CardDetectionStateMachineOld.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(externalTerminal.workstationId()))
                .logger(OpiNlTokenService.stateMachineManager.createLogger())
                .xmlMapper()
                .tokenPurpose(tokenRequest.tokenPurpose())
                .totalAmount(moneyToTotalAmount(tokenRequest.amount()))
                .languageCode(externalTerminal.languageCode())
                .terminal(externalTerminal)
                .build();
        
        OpiNlTokenService.stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                connectionManager,
                delegate);
    }

    /**
     * Returns null unless amount, currency and value are all present; for example a Money in EUR
     * with value 12.50 becomes TotalAmount("EUR", 12.50).
     */
    private TotalAmount moneyToTotalAmount(Money amount) {
        if (isPresent(amount) && isPresent(amount.currency()) && isPresent(amount.value())) {
            return new TotalAmount(amount.currency().getCurrencyCode(), amount.value());
        }
        return null;
    }

    @Override
    public void abort(boolean silent, ExternalTerminal externalTerminal, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder()
                .terminal_action_type((silent?"silent ":"").concat("abort")))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        
        // Set before the flow check below, so it stays set even when the abort is refused.
        ElkLogger.instance().setAbortByMerchant(true);

        // No detection or validation has run on this instance, so the caller gets
        // NOT_A_FLOW_HAPPENING through onError and no abort is sent.
        if (ongoingConnectionInformation == null) {
            delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
            Error error = new Error(MAPIError.NOT_A_FLOW_HAPPENING);
            delegate.onError(error);
            return;
        }
        
        OpiConnectionManager opiConnectionManager = ongoingConnectionInformation.getOpiConnectionManager();

        // A new communication delegate on the flow's existing connection, limited to the abort
        // timeout.
        OpiCommunicationDelegate opiCommunicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(new ErrorDelegateMulticaster(delegate), ABORT_T2_TIMEOUT);

        AbortStateMachine stateMachine = new UnattendedAbortStateMachineOld.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(externalTerminal.workstationId()))
                .logger(OpiNlTokenService.stateMachineManager.createLogger())
                .xmlMapper()
                .silentAbort(silent)
                .languageCode(externalTerminal.languageCode())
                .terminal(externalTerminal)
                .build();
        
        OpiNlTokenService.stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate);
    }

    @Override
    public void abortOnNewConnection(boolean silent, ExternalTerminal externalTerminal, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder()
                .terminal_action_type((silent?"silent ":"").concat("abort")))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        
        ElkLogger.instance().setAbortByMerchant(true);
        ElkLogger.instance().setAbortOnNewConnection(true);
        
        // A new one-thread pool is made on every call, separate from the instance executor.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        // CHANNEL_0_ONLY confines the new connection to channel 0; ongoingConnectionInformation is
        // neither read nor replaced.
        OpiConnectionManager opiConnectionManager = OpiNlTokenService.connectionManager.getConnectionManager(delegate,
                externalTerminal,
                executorService,
                OpiDialect.OPI_NL,
                ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);

        OpiCommunicationDelegate opiCommunicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(new ErrorDelegateMulticaster(delegate), ABORT_T2_TIMEOUT);

        AbortStateMachine stateMachine = new UnattendedAbortStateMachineOld.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(externalTerminal.workstationId()))
                .logger(OpiNlTokenService.stateMachineManager.createLogger())
                .xmlMapper()
                .silentAbort(silent)
                .terminal(externalTerminal)
                .build();
        
        OpiNlTokenService.stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate);
    }

    @Override
    public void token(ExternalTerminal externalTerminal, TokenRequest tokenRequest, TokenDelegate delegate) {
        cardDetection(externalTerminal, tokenRequest, delegate);
    }

    /**
     * Unlike cardDetection it always uses the multicaster, has no cloud branch, carries no amount
     * and fixes the purpose to TRACKING.
     */
    @Override
    public void validateCard(ExternalTerminal externalTerminal, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder()
                .terminal_action_type("validate card"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate);
        OpiConnectionManager connectionManager = OpiNlTokenService.connectionManager.getConnectionManager(errorDelegateMulticaster, externalTerminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(errorDelegateMulticaster, DEFAULT_T2_TIMEOUT);
        ongoingConnectionInformation = new OngoingConnectionInformation(connectionManager);
        
        CardValidationStateMachine stateMachine = new CardValidationStateMachine.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(externalTerminal.workstationId()))
                .logger(OpiNlTokenService.stateMachineManager.createLogger())
                .xmlMapper()
                .tokenPurpose(TokenPurpose.TRACKING)
                .languageCode(externalTerminal.languageCode())
                .terminal(externalTerminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                connectionManager,
                delegate);
    }
    
    /**
     * The built request carries only the purpose, so the amount reaching moneyToTotalAmount is
     * unset.
     */
    @Override
    public void token(ExternalTerminal externalTerminal, TokenPurpose purpose, TokenDelegate delegate) {
        TokenRequest tokenRequest = TokenRequest.builder().tokenPurpose(purpose).build();
        cardDetection(externalTerminal, tokenRequest, delegate);
    }

}
