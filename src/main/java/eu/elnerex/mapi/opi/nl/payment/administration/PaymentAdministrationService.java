/*
 * Routes administration requests for OPI NL payment terminals to state machines: menus, status,
 * card circuits, reconciliation and period closing, last-message repeat, ticket reprint, MIFARE
 * UID reads, online-agent and display requests, card detection, aborts and payment recovery. Each
 * public method logs an INITIATED terminal action, either directly or through a private return* or
 * do* helper. It then gets an OpiConnectionManager from the static ConnectionManager, builds the
 * matching state machine with a communication delegate and timeout, and hands it to the static
 * StateMachineManager along with this instance's executor. Results reach the caller only through
 * the supplied delegate, never through return values. Two pieces of state tie calls together:
 * cardDetection records its connection so that abort can reuse it, and recoverPayment stores its
 * wrapping delegate so that a timer task can find it later.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.OpiNLApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardCircuitStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OnlineAgentStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PartialReconciliationWithClosureStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.AttendedReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.ReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.UnattendedReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.RepeatLastMessageOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StartMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StatusStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SubMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TerminalAdministrationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TicketReprintOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both the OPI NL API and the generic OPI administration API. Many methods therefore
 * appear as overloads that differ only in the delegate type and route to the same private helper.
 */
public class PaymentAdministrationService implements OpiNLApi, OpiAdministrationApi {

    /**
     * 500000 ms is 500 seconds, or 8 minutes 20 seconds. Only the start-menu and sub-menu flows
     * pass this value to createOpiCommunicationDelegate.
     */
    private final static long MENU_ACCESS_T2_TIMEOUT_IN_MILLISECONDS = 500000;
    /**
     * 150000 ms is 150 seconds. Every other flow that creates its own communication delegate uses
     * this value, except the two abort flows.
     */
    private final static long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 150000;

    /**
     * Static, so every instance shares it, including the lazy singleton. Each flow calls
     * getConnectionManager with its delegate, the terminal, an executor and OpiDialect.OPI_NL to
     * obtain the OpiConnectionManager that it both creates its communication delegate from and
     * passes to startStateMachine.
     */
    private static final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Static and shared by all instances. Every flow starts its machine through this object and
     * takes each machine's logger from its createLogger method.
     */
    private static final StateMachineManager stateMachineManager = new StateMachineManager();
    /**
     * Filled lazily by instance(). Instances built with the public constructors are separate
     * objects and are not stored here.
     */
    private static PaymentAdministrationService instance;
    /**
     * 6000 ms is 6 seconds. Both abort flows use it instead of the 150-second default.
     */
    private static final long ABORT_T2_TIMEOUT = 6_000L;

    /**
     * Assigned only in cardDetection and read only in abort. Until card detection has run on this
     * instance, abort reports NOT_A_FLOW_HAPPENING. After that, abort always reuses the connection
     * manager from the latest card detection, because nothing here clears the field.
     */
    private OngoingConnectionInformation ongoingConnectionInformation;

    /**
     * Holds the most recent wrapper returned by proxyTerminalDelegate. The delayed ticket reprint
     * during payment recovery reads it back through getProxyTerminalDelegate rather than capturing
     * the wrapper directly.
     */
    private TerminalDelegate proxyTerminalDelegate;

    /**
     * Passed to every flow except abortOnNewConnection, both to look up connections and to build
     * each OpiPaymentAdministrationDelegate and start its machine.
     */
    private ExecutorService executorService;

    /**
     * A fixed pool of one thread runs any tasks submitted to it one at a time, in submission
     * order. instance() uses this constructor.
     */
    public PaymentAdministrationService() {
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * When true, the executor is a SameThreadExecutorService; otherwise it is the same one-thread
     * pool as the default constructor.
     */
    public PaymentAdministrationService(boolean isSingleThreaded) {
        if (isSingleThreaded) {
            executorService = new SameThreadExecutorService();
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Logs its own INITIATED entry, so displayStartMenu calls it directly without a logging
     * wrapper. Unlike most flows, exceptions thrown while building or starting the machine are not
     * caught here and reach the caller.
     */
    private void doDisplayStartMenu(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("display start menu"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // The local OpiConnectionManager shadows the static field of the same name. The static one
        // is therefore reached through the class name.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        // A start-menu machine waits up to the 500-second menu timeout, uses the process-wide
        // Workstation.id() rather than the terminal's workstation id, and displays in the
        // terminal's language code.
        AbstractOpiNlStateMachine startStateMachine = new StartMenuStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, MENU_ACCESS_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        // Starting the machine ends this method's part of the flow; the outcome is reported later
        // through the delegate wrapped above.
        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    //Administration scenario - Return card circuits
    private void doGetCardCircuits(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        // Card circuits use a freshly created communication delegate even when the terminal
        // carries its own.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        // Uses the default 150-second timeout. No language code is set, unlike the menu and token
        // flows.
        AbstractOpiNlStateMachine startStateMachine = new CardCircuitStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    //Administration scenario - Return status
    private void doGetStatus(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate, boolean returnOpenPreAuthorisations) {

        // Shared by status and retrieveOpenPreAuthorisations, which differ only in the
        // returnOpenPreAuthorisations flag passed in.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        // Status takes its workstation id from the terminal through
        // Workstation.id(terminal.workstationId()), unlike the start-menu and reconciliation
        // flows.
        AbstractOpiNlStateMachine startStateMachine = new StatusStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .requestListOfOpenPreAuthorisations(returnOpenPreAuthorisations)
                .terminal(terminal)
                .xmlMapper()
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);

    }

    //Administration scenario - Perform reconciliation with closure, the so-called 'Partial period closing'
    private void doPartialReconciliationWithClosure(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // Starts as null and is always set by one branch of the if below.
        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // The terminal's own communication delegate is used only when the terminal is accessed
        // through the cloud and actually has one. Any other access mode, or a cloud terminal with
        // none, gets a new delegate with the 150-second timeout.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }

        // Partial period closing has its own machine type and passes the terminal's shift number.
        // By contrast, full period closing goes through ReconciliationStateMachine with
        // withClosure true.
        AbstractOpiNlStateMachine startStateMachine = new PartialReconciliationWithClosureStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    //Administration scenario - Return MIFARE UID
    private void doReadCardUID(final ExternalTerminal terminal, final TokenDelegate TokenDelegate) {

        // The connection is looked up with a TokenDelegate instead of a TerminalDelegate.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TokenDelegate, terminal, executorService, OpiDialect.OPI_NL);

        AbstractOpiNlStateMachine startStateMachine;
        // Attended terminals get AttendedReadUIDStateMachine and all others get
        // UnattendedReadUIDStateMachine. Apart from the machine type, both branches build the
        // machine with identical settings.
        if (terminal.isAttendedTerminal()) {
            startStateMachine = new AttendedReadUIDStateMachine.Builder()
                    .initialiseAsTokenFlow(TokenDelegate)
                    .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TokenDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                    .workstationId(Workstation.id())
                    .logger(stateMachineManager.createLogger())
                    .xmlMapper()
                    .languageCode(terminal.languageCode())
                    .terminal(terminal)
                    .build();
        } else {
            startStateMachine = new UnattendedReadUIDStateMachine.Builder()
                    .initialiseAsTokenFlow(TokenDelegate)
                    .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TokenDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                    .workstationId(Workstation.id())
                    .logger(stateMachineManager.createLogger())
                    .xmlMapper()
                    .languageCode(terminal.languageCode())
                    .terminal(terminal)
                    .build();
        }

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TokenDelegate);
    }

    //Administration scenario - Perform reconciliation
    private void doReconciliation(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate, boolean doReconciliationWithClosure) {

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        AbstractOpiNlStateMachine startStateMachine = new ReconciliationStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .withClosure(doReconciliationWithClosure)
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    /**
     * Recovers a payment by repeating the last message and checking its request id
     */
    private void doRecoverPayment(final ExternalTerminal terminal, final String requestId, final TerminalDelegate TerminalDelegate) {
        // Logs "recover payment" as INITIATED. The matching COMPLETED entry is written later by
        // the wrapper's callbacks, once the outcome is known.
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("recover payment"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // Recovery runs the repeat-last-message flow, but with the caller's delegate wrapped by
        // proxyTerminalDelegate. The wrapper then checks the request id and may chain a ticket
        // reprint before anything reaches the caller.
        returnLastMessage(terminal, proxyTerminalDelegate(terminal, requestId, TerminalDelegate));
    }

    //Administration scenario - Repeat the last message of the terminal
    private void doRepeatLastMessage(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        // Repeat-last-message picks a communication delegate differently from the cloud-gated
        // flows.
        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // Any communication delegate the terminal already has is reused, whatever its access mode.
        // A new 150-second delegate is created only when the terminal has none.
        if (terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }

        // The only flow here that also passes the connection manager to its machine, through
        // socketManager. It also uses the terminal's workstation id.
        AbstractOpiNlStateMachine startStateMachine = new RepeatLastMessageOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .socketManager(connectionManager)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    //Administration scenario - Capability to request the entire receipt of the last performed transaction.
    private void doReprintTicket(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        // Reprint uses the same delegate rule as repeat-last-message: reuse the terminal's own if
        // present, otherwise create one with the 150-second timeout.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // Reused whenever non-null, whatever the terminal's access mode.
        if (terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }

        // The reprint machine takes its workstation id from the terminal.
        AbstractOpiNlStateMachine startStateMachine = new TicketReprintOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        PaymentAdministrationService.stateMachineManager
                .startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);
    }

    //Administration scenario - Perform a terminal administration operation
    private void doTerminalAdministrationOperation(final ExternalTerminal terminal, TerminalAdministrationRequest terminalAdministrationRequest, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("terminal administration"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        // The caller's TerminalAdministrationRequest is handed to the machine unchanged, together
        // with the default timeout and the terminal's language code.
        AbstractOpiNlStateMachine startStateMachine = new TerminalAdministrationStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .administrationRequest(terminalAdministrationRequest)
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);

    }

    /**
     * Creates the shared object on the first call, using the default constructor with its
     * one-thread pool. Every later call returns that same object.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }

        return instance;
    }

    //Administration scenario - Return card circuits
    private void returnCardCircuits(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("card circuits"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // Catches only exceptions thrown while the machine is built or started on this call.
        // Failures reported later by the machine arrive through the delegate instead.
        try {
            doGetCardCircuits(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            // The failure is reported twice, once through the MAPIError overload of onError and
            // once wrapped in an Error, so that listeners of either overload receive it.
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Administration scenario - Return MIFARE UID
    private void returnCardUID(final ExternalTerminal terminal, final TokenDelegate TokenDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("read mifare uid"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        try {
            doReadCardUID(terminal, TokenDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            // Reports TERMINAL_CONNECTION_LOST through both onError overloads of the token
            // delegate.
            TokenDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TokenDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Start menu
    private void returnDisplayStartMenu(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("display start menu"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        try {
            doDisplayStartMenu(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get start menu: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    /**
     * Does no logging and catches nothing; doDisplaySubMenu does both around this call.
     */
    private void returnDisplaySubMenu(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        AbstractOpiNlStateMachine startStateMachine = new SubMenuStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(TerminalDelegate, MENU_ACCESS_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine, connectionManager, TerminalDelegate);

    }

    //Administration scenario - Return sub menu
    public void doDisplaySubMenu(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        // Logs "display sub menu" as INITIATED before building the machine, so the log entry
        // exists even if building the machine fails.
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("display sub menu"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // Any exception from returnDisplaySubMenu is caught here.
        try {
            returnDisplaySubMenu(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during show sub menu: " + e);
            // Reports only the MAPIError overload of onError, not the wrapped Error that the other
            // wrappers also send.
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        }

    }

    //Administration scenario - Return transaction overview or often also described as EOD
    private void returnGetTransactionOverview(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {
        try {
            // false means the reconciliation runs without closure. The closing flavour is reached
            // through periodClosing.
            doReconciliation(terminal, TerminalDelegate, false);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during retrieving the transaction overview: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Administration scenario - Repeat the last message of the terminal
    private void returnLastMessage(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("repeat last message"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // Exceptions from doRepeatLastMessage are turned into TERMINAL_CONNECTION_LOST, sent
        // through both onError overloads.
        try {
            doRepeatLastMessage(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Administration scenario - Capability to request the entire receipt of the last performed transaction.
    private void returnLastTicket(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("retrieve last ticket"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);
        
        // Exceptions from doReprintTicket are caught and reported as a lost terminal connection.
        try {
            doReprintTicket(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Administration scenario - Capability to request a list of opened pre-authorisations.
    private void returnListOfOpenPreAuthorisations(final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("retrieve open preauthorisations"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        try {
            // true asks StatusStateMachine, through requestListOfOpenPreAuthorisations, to include
            // the open pre-authorisations.
            doGetStatus(terminal, TerminalDelegate, true);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during retrieve open preauthorisations: " + e);
            // Only the wrapped Error overload is called on failure here, not the plain MAPIError
            // one.
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));

        }
    }

    //Administration scenario - Perform reconciliation with closure, the so-called 'Partial period closing'
    private void returnPerformPartialPeriodClosing(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("partial period closing"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        // Exceptions are reported through both onError overloads as a lost terminal connection.
        try {
            doPartialReconciliationWithClosure(terminal, TerminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing period closing: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    //Administration scenario - Perform reconciliation with closure ('Period closing')
    private void returnPerformPeriodClosing(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("period closing"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        try {
            // true makes the reconciliation close the period, unlike the transaction overview,
            // which passes false.
            doReconciliation(terminal, TerminalDelegate, true);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing period closing: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    //Administration scenario - Return status
    private void returnStatus(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {

        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("status"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        try {
            // false leaves open pre-authorisations out of the status request.
            doGetStatus(terminal, TerminalDelegate, false);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            TerminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            TerminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Aborts the flow recorded by the latest cardDetection on this instance, over that flow's
     * connection manager.
     */
    @Override
    public void abort(boolean isManualAbort, final ExternalTerminal terminal, final TerminalDelegate TerminalDelegate) {
        // The action type becomes "silent abort" when isManualAbort is true and "abort" otherwise.
        // The same flag is passed to the machine as silentAbort.
        ElkLogger.instance().log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type((isManualAbort ? "silent " : "") + "abort")
                ).terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build()
        );

        // Marks the abort as requested by the merchant before the guard below, so the marker is
        // set even when there is no flow to abort.
        ElkLogger.instance().setAbortByMerchant(true);

        // Only cardDetection assigns this field. Without a prior card detection, the caller gets
        // NOT_A_FLOW_HAPPENING through both onError overloads and no machine is started.
        if (ongoingConnectionInformation == null) {
            MAPIError error = MAPIError.NOT_A_FLOW_HAPPENING;
            TerminalDelegate.onError(error);
            TerminalDelegate.onError(new Error(error));
            return;
        }

        // Reuses the connection manager recorded at card detection instead of looking one up for
        // this terminal.
        final OpiConnectionManager connectionManager = this.ongoingConnectionInformation.getOpiConnectionManager();
        // The abort's communication delegate gets the 6-second abort timeout, and its error side
        // is an ErrorDelegateMulticaster around the caller's delegate.
        final OpiCommunicationDelegate opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(new ErrorDelegateMulticaster(TerminalDelegate), ABORT_T2_TIMEOUT);
        // Always builds the unattended abort machine, whether or not the terminal is attended,
        // with the terminal's workstation id and language code.
        AbstractOpiNlStateMachine startStateMachine = new UnattendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .silentAbort(isManualAbort)
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        // Runs on this instance's shared executor, the same one that cardDetection passed to its
        // own machine.
        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, startStateMachine,
                connectionManager, TerminalDelegate);
    }

    /**
     * Aborts over a newly looked-up connection instead of relying on a flow recorded by
     * cardDetection, so it needs no prior state on this instance.
     */
    @Override
    public void abortOnNewConnection(boolean isManualAbort, ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type((isManualAbort ? "silent " : "") + "abort"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        ElkLogger.instance().setAbortByMerchant(true);
        // Sets a second marker besides the merchant-abort one, recording that the abort went
        // through a new connection.
        ElkLogger.instance().setAbortOnNewConnection(true);

        // Each call creates its own one-thread pool. The abort therefore does not wait for tasks
        // queued on the instance executor.
        ExecutorService newExecutorService = Executors.newFixedThreadPool(1);
        // Asks for the connection with ChannelSelector.CHANNEL_0_ONLY, the only lookup here that
        // passes a channel selector.
        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, newExecutorService, OpiDialect.OPI_NL, ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);
        // Uses the same 6-second timeout and error multicaster as abort.
        final OpiCommunicationDelegate opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(new ErrorDelegateMulticaster(TerminalDelegate), ABORT_T2_TIMEOUT);
        // Same machine as abort, but no language code is set and the new pool is used for both the
        // administration delegate and startStateMachine.
        AbstractOpiNlStateMachine startStateMachine = new UnattendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, newExecutorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .silentAbort(isManualAbort)
                .terminal(terminal)
                .build();
        PaymentAdministrationService.stateMachineManager.startStateMachine(newExecutorService,
                startStateMachine, connectionManager, TerminalDelegate);
    }

    /**
     * Casts the inner result to PaymentResult, so any other inner type throws ClassCastException.
     * Equality is decided by the inner result's requestId().equals, so a null requestId argument
     * gives false. Example: "R1" against "R1" gives true, and "R1" against "R2" gives false.
     */
    public boolean areRequestIdsEqual(PaymentAdministrationResult paymentAdministrationResult, String requestId) {
        return ((PaymentResult) paymentAdministrationResult.result()).requestId().equals(requestId);
    }

    /**
     * Logging and error handling both happen in returnCardCircuits.
     */
    @Override
    public void cardCircuits(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnCardCircuits(terminal, TerminalDelegate);
    }

    /**
     * Besides starting card detection, records which connection the flow uses so that a later
     * abort on this instance can reach it.
     */
    @Override
    public void cardDetection(ExternalTerminal terminal, CardDetectionRequest cardDetectionRequest, TerminalDelegate TerminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("card detection"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // The same cloud-gated rule as the other request flows: the terminal's own delegate is
        // used only for a cloud-accessed terminal that has one.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }
        // Overwrites any earlier record, so abort always targets the most recent card detection's
        // connection manager.
        ongoingConnectionInformation = new OngoingConnectionInformation(connectionManager);

        // The card-detection request is passed to the machine together with the terminal's
        // language code.
        AbstractOpiNlStateMachine stateMachine = new CardDetectionStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .cardDetectionRequest(cardDetectionRequest)
                .terminal(terminal)
                .build();
        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, TerminalDelegate);
    }

    /**
     * This overload compiles only because PaymentAdministrationDelegate is a TerminalDelegate; it
     * and the TerminalDelegate overload below share doDisplayStartMenu.
     */
    @Override
    public void displayStartMenu(ExternalTerminal terminal, PaymentAdministrationDelegate TerminalDelegate) {
        doDisplayStartMenu(terminal, TerminalDelegate);
    }

    /**
     * Goes through doDisplaySubMenu, which adds logging and catches exceptions.
     */
    @Override
    public void displaySubMenu(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        doDisplaySubMenu(terminal, TerminalDelegate);
    }

    /**
     * Logs "terminal online agent" and forwards the caller's OnlineAgentRequest unchanged to
     * OnlineAgentStateMachine. Exceptions here are not caught.
     */
    @Override
    public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest onlineAgentRequest, TerminalDelegate TerminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("terminal online agent"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // The terminal's own delegate is used only when the terminal is cloud-accessed and has
        // one; otherwise a new delegate with the 150-second timeout is created.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }

        AbstractOpiNlStateMachine stateMachine = new OnlineAgentStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .onlineAgentRequest(onlineAgentRequest)
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, TerminalDelegate);
    }

    /**
     * Partial closing has its own machine; see doPartialReconciliationWithClosure.
     */
    @Override
    public void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnPerformPartialPeriodClosing(terminal, TerminalDelegate);
    }

    /**
     * Full closing is a reconciliation with withClosure true.
     */
    @Override
    public void periodClosing(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnPerformPeriodClosing(terminal, TerminalDelegate);
    }

    /**
     * Wraps terminalDelegate so that a repeat-last-message can be turned into a payment recovery.
     * The first success is kept and checked against requestId. On a match, the last ticket is
     * reprinted 2000 ms later through the same wrapper; the reprint's success or failure then
     * decides what the caller finally receives.
     */
    public TerminalDelegate proxyTerminalDelegate(final ExternalTerminal terminal, final String requestId, final TerminalDelegate terminalDelegate) {

        // A one-element array, because the anonymous class can capture only effectively final
        // locals and still needs to keep the first result it receives.
        PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];

        // Also stores the wrapper in the instance field, so that the timer task can read it back
        // through getProxyTerminalDelegate.
        return proxyTerminalDelegate = new TerminalDelegate() {

            // Every callback except onError and onPaymentAdministrationSuccess is forwarded
            // unchanged to the wrapped delegate.
            @Override
            public void askCustomerIdentification(Callback callback) {
                terminalDelegate.askCustomerIdentification(callback);
            }

            @Override
            public void askCustomerSignature(Callback callback) {
                terminalDelegate.askCustomerSignature(callback);
            }

            @Override
            public void askMerchantSignature(Callback callback) {
                terminalDelegate.askMerchantSignature(callback);
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                terminalDelegate.eReceipt(eReceiptRequest);
            }

            // Only the Error overload is overridden; the logic below decides what the caller's
            // onError or success callback receives.
            @Override
            public void onError(Error e) {
                ElkLogger logger = ElkLogger.instance();
                // Writes the COMPLETED "recover payment" entry with the error's result state, or
                // with FAILURE when the error carries no result.
                OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                                .terminal_action_type("recover payment"))
                                .terminal_action_result(e.result() != null ? e.result().state().toString() : ResultState.FAILURE.toString())
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger);

                // A stored result means the repeat-last-message step succeeded and this error
                // comes from the later reprint. Without one, the error is forwarded untouched.
                if (paymentAdministrationResult[0] != null) {
                    if (e.result() instanceof PaymentAdministrationResult) {
                        // A FAILURE state from the reprint still counts as a recovered payment:
                        // the caller gets onPaymentAdministrationSuccess with the stored result
                        // instead of an error.
                        if (ResultState.FAILURE.equals(e.result().state())) {
                            terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                        } else {
                            ((PaymentAdministrationResult) e.result()).result(paymentAdministrationResult[0]);
                            terminalDelegate.onError(e);
                        }
                    } else if (e.result() == null) {
                        // An error without a result gets a new FAILURE result that wraps the
                        // stored one. Example: the reprint fails with no result, so the caller
                        // receives an error whose FAILURE result contains the recovered payment.
                        PaymentAdministrationResult result = PaymentAdministrationResult.failure(ResultState.FAILURE);
                        result.result(paymentAdministrationResult[0]);
                        e.result(result);
                        terminalDelegate.onError(e);
                    } else {
                        // A result of any other type is forwarded as-is, without the stored
                        // payment attached.
                        terminalDelegate.onError(e);
                    }
                } else {
                    terminalDelegate.onError(e);
                }


            }

            // Called twice in a successful recovery: first for the repeated last message, then for
            // the reprinted ticket.
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult paymentAdministrationResult0) {
                // The first call fills the holder; every later call takes the else branch.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = paymentAdministrationResult0;

                    // Example: recovering "R1" when the repeated message carries requestId "R1"
                    // schedules the reprint. If it carries "R2" instead, the caller gets
                    // REQUEST_ID_NOT_EQUAL. Either way the result stays stored in the holder.
                    if (areRequestIdsEqual(paymentAdministrationResult0, requestId)) {
                        TimerTask returnLastTicket = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's thread, not the executor. It reads the
                                // wrapper back from the instance field, so the reprint's outcome
                                // comes back into this same wrapper.
                                PaymentAdministrationService.returnLastTicketOf(PaymentAdministrationService.this, terminal, getProxyTerminalDelegate(PaymentAdministrationService.this));
                            }
                        };

                        // A new Timer is created for each recovery, and the reprint starts 2000 ms
                        // after the match.
                        new Timer().schedule(returnLastTicket, 2000);
                    } else {
                        ElkLogger logger = ElkLogger.instance();
                        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                                        .terminal_action_type("recover payment"))
                                        .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                                        .terminal_action_status(LogStatus.COMPLETED),
                                LogType.TERMINAL_ACTION, logger);
                        // The mismatched result is not forwarded; the caller receives only the
                        // error, after the COMPLETED log entry above.
                        terminalDelegate.onError(new Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }


                } else {
                    // Reached by the reprint's success. The log records the reprint's state, but
                    // the caller receives the payment result stored from the first step.
                    ElkLogger logger = ElkLogger.instance();
                    OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                                    .terminal_action_type("recover payment"))
                                    .terminal_action_result(paymentAdministrationResult0.state().toString())
                                    .terminal_action_status(LogStatus.COMPLETED),
                            LogType.TERMINAL_ACTION, logger);
                    // Forwards the stored first result, not the reprint's result in
                    // paymentAdministrationResult0.
                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                }


            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printDccOffer(PaymentReceipt paymentReceipt) {
                terminalDelegate.printDccOffer(paymentReceipt);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                terminalDelegate.printJournalReceipt(paymentReceipt);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void storeEJournal(String journal) {
                terminalDelegate.storeEJournal(journal);
            }
        };
    }

    /**
     * Logging and the attended or unattended choice both happen in returnCardUID.
     */
    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        returnCardUID(terminal, tokenDelegate);
    }

    /**
     * See doRecoverPayment.
     */
    @Override
    public void recoverPayment(ExternalTerminal terminal, String requestId, TerminalDelegate terminalDelegate) {
        doRecoverPayment(terminal, requestId, terminalDelegate);
    }

    /**
     * Uses the caller's delegate directly; no request-id check or reprint is chained, unlike
     * recoverPayment.
     */
    @Override
    public void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnLastMessage(terminal, TerminalDelegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnLastTicket(terminal, TerminalDelegate);
    }

    /**
     * Compiles only because OpiNlPaymentAdministrationDelegate is a TerminalDelegate; it runs the
     * same reprint flow as reprintLastTicket.
     */
    @Override
    public void reprintTicket(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate opiNlPaymentAdministrationDelegate) {
        returnLastTicket(terminal, opiNlPaymentAdministrationDelegate);
    }

    /**
     * Identical to reprintLastTicket, including the logged action type "retrieve last ticket".
     */
    @Override
    public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnLastTicket(terminal, TerminalDelegate);
    }

    /**
     * Runs a status request with the open-pre-authorisations flag set.
     */
    @Override
    public void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnListOfOpenPreAuthorisations(terminal, TerminalDelegate);
    }

    /**
     * Sends a display request by reusing the online-agent machine and logs the same "terminal
     * online agent" action type as onlineAgent.
     */
    @Override
    public void showDisplay(ExternalTerminal terminal, DisplayRequest displayRequest, TerminalDelegate TerminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("terminal online agent"))
                .terminal_action_status(LogStatus.INITIATED),
                LogType.TERMINAL_ACTION, logger);

        final OpiConnectionManager connectionManager = PaymentAdministrationService.connectionManager.getConnectionManager(TerminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = null;

        // Same cloud-gated choice of communication delegate as onlineAgent.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null) {
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            opiCommunicationDelegate = connectionManager.createOpiCommunicationDelegate(TerminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        }

        // Wraps the DisplayRequest in a new OnlineAgentRequest whose application id is
        // "UserInterface", so the display travels as an online-agent request.
        AbstractOpiNlStateMachine stateMachine = new OnlineAgentStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(TerminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .onlineAgentRequest(OnlineAgentRequest.builder().displayRequest(displayRequest).applicationId("UserInterface").build())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        PaymentAdministrationService.stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, TerminalDelegate);
    }

    /**
     * Reports only through the delegate; see returnStatus.
     */
    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        returnStatus(terminal, TerminalDelegate);
    }

    /**
     * No logging wrapper and no exception handling beyond what doTerminalAdministrationOperation
     * does.
     */
    @Override
    public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate TerminalDelegate) {
        doTerminalAdministrationOperation(terminal, terminalAdministrationRequest, TerminalDelegate);
    }

    /**
     * Logs INITIATED directly, then checks the shift number before calling
     * returnGetTransactionOverview, which does not log.
     */
    @Override
    public void transactionOverview(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {

        ElkLogger.instance().log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("transaction overview")
                ).terminal_action_status(LogStatus.INITIATED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());

        // A null shift number stops the flow before any connection is looked up and is reported
        // only through the Error overload of onError.
        if (terminal.shiftNumber() == null) {
            TerminalDelegate.onError(new Error(MAPIError.SHIFTNUMBER_REQUIRED));
        } else {
            returnGetTransactionOverview(terminal, TerminalDelegate);
        }
    }


    /**
     * The TerminalDelegate counterpart of the PaymentAdministrationDelegate overload; both call
     * doDisplayStartMenu.
     */
    @Override
    public void displayStartMenu(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        doDisplayStartMenu(terminal, TerminalDelegate);
    }

    /**
     * Compiles only because TokenServiceDelegate is a TokenDelegate, so it shares returnCardUID
     * with the other readMifareUID.
     */
    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenServiceDelegate TokenDelegate) {
        returnCardUID(terminal, TokenDelegate);
    }

    /**
     * PaymentAdministrationDelegate overload of repeatLastMessage; it behaves the same as the
     * TerminalDelegate version.
     */
    @Override
    public void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate opiPaymentAdministrationDelegate) {
        returnLastMessage(terminal, opiPaymentAdministrationDelegate);
    }

    /**
     * PaymentAdministrationDelegate overload of reprintLastTicket, sharing returnLastTicket.
     */
    @Override
    public void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate opiNlPaymentAdministrationDelegate) {
        returnLastTicket(terminal, opiNlPaymentAdministrationDelegate);
    }

    /**
     * PaymentAdministrationDelegate overload of status, sharing returnStatus.
     */
    @Override
    public void status(ExternalTerminal terminal, PaymentAdministrationDelegate opiNlPaymentAdministrationDelegate) {
        returnStatus(terminal, opiNlPaymentAdministrationDelegate);
    }

    /**
     * OpiNlPaymentAdministrationDelegate overload of repeatLastMessage.
     */
    @Override
    public void repeatLastMessage(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate opiNlPaymentAdministrationDelegate) {
        returnLastMessage(terminal, opiNlPaymentAdministrationDelegate);
    }

    /**
     * OpiNlPaymentAdministrationDelegate overload of status.
     */
    @Override
    public void status(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate opiNlPaymentAdministrationDelegate) {
        returnStatus(terminal, opiNlPaymentAdministrationDelegate);
    }

    /**
     * Returns whatever wrapper proxyTerminalDelegate stored most recently on the given instance,
     * or null if none was made.
     */
    public static TerminalDelegate getProxyTerminalDelegate(PaymentAdministrationService paymentAdministrationService) {
        return paymentAdministrationService.proxyTerminalDelegate;
    }

    /**
     * Lets the recovery timer task, an anonymous class, call the private returnLastTicket on an
     * explicit instance.
     */
    public static void returnLastTicketOf(PaymentAdministrationService paymentAdministrationService, ExternalTerminal terminal, TerminalDelegate paymentAdministrationDelegate) {
        paymentAdministrationService.returnLastTicket(terminal, paymentAdministrationDelegate);
    }
}
