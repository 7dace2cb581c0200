/*
 * Builds ActivateTerminal, Startup, Status, CloseDay, RepeatLastMessage and TicketReprint state
 * machines for an external payment terminal and reports their outcomes through a TerminalDelegate.
 * Each public action logs an INITIATED terminal action. A private do-method then gets an
 * OpiConnectionManager for the OPI_NL dialect, builds the matching machine with a fresh
 * OpiPaymentAdministrationDelegate, and hands it to the shared StateMachineManager with the
 * service's executor. Payment recovery chains two flows: a proxy delegate catches the
 * repeat-last-message result, checks its request id and, on a match, schedules a ticket reprint
 * before passing the first result on. The executor, the managers and the latest proxy delegate are
 * instance state shared by all calls.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements TerminalApi by turning each action into a state machine run; instances can be made
 * directly or through the lazy singleton.
 */
public class PaymentAdministrationService implements TerminalApi {
    /**
     * Lazily created by instance(), always with the no-argument, thread-pool constructor.
     */
    private static PaymentAdministrationService instance;
    private TerminalDelegate proxyTerminalDelegate;
    /**
     * 150000 ms is 150 seconds; passed to every createOpiCommunicationDelegate call made here when
     * a new communication delegate is built.
     */
    private final long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 150000;
    /**
     * Shared by every flow: it supplies each machine's logger and is the one that starts each
     * machine.
     */
    private final StateMachineManager stateMachineManager;
    /**
     * Asked on every action for an OpiConnectionManager for the given terminal, delegate and
     * executor.
     */
    private final ConnectionManager connectionManager;
    /**
     * Passed to the connection manager, to every OpiPaymentAdministrationDelegate and to every
     * machine start, so all flows of one service share it.
     */
    private ExecutorService executorService;

    public PaymentAdministrationService() {
        this.stateMachineManager = new StateMachineManager();
        this.connectionManager = new ConnectionManager();
        // A fixed pool of one thread runs submitted tasks one at a time, in submission order.
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * True when the wrapped result's request id equals paymentRequestId; result() must be a
     * PaymentResult or the cast throws ClassCastException, and a null paymentRequestId gives
     * false.
     */
    private boolean areRequestIdsEqual(PaymentAdministrationResult paymentAdministrationResult, String paymentRequestId) {
        if (((PaymentResult) paymentAdministrationResult.result()).requestId().equals(paymentRequestId)) {
            return true;
        }
        return false;
    }

    private void doActivateTerminal(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // The six do-methods share this shape: a connection manager for OPI_NL, a builder seeded
        // with a new administration delegate, then a start through stateMachineManager; any
        // exception thrown here reaches the public caller's catch.
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        ActivateTerminalStateMachine machine = new ActivateTerminalStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    private void doCloseDay(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        CloseDayStateMachine machine = new CloseDayStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    private void doGetStatus(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        StatusStateMachine machine = new StatusStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    /**
     * Logs the recovery as INITIATED, wraps the caller's delegate in the proxy and starts the
     * repeat-last-message flow with that proxy, so its results come back to the proxy rather than
     * straight to the caller.
     */
    private void doRecoverPayment(final ExternalTerminal terminal, String paymentRequestId, TerminalDelegate externalTerminalsDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("recover payment")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);

        TerminalDelegate terminalDelegate = this.proxyTerminalDelegate(terminal, paymentRequestId, externalTerminalsDelegate);
        returnLastMessage(terminal, terminalDelegate);
    }

    private void doRepeatLastMessage(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // Reuses a communication delegate already attached to the terminal; only when none is set
        // is a new one created with the 150-second timeout.
        OpiCommunicationDelegate delegate = terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        RepeatLastMessageOpiChStateMachine machine = new RepeatLastMessageOpiChStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(delegate)
                .socketManager(opiConnectionManager)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    /**
     * Used both by retrieveLastTicket directly and by the recovery proxy's timer, in which case
     * terminalDelegate is the proxy.
     */
    private void doReprintTicket(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate delegate = terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        TicketReprintOpiChStateMachine machine = new TicketReprintOpiChStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(delegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    private void doStartup(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        StartupStateMachine machine = new StartupStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiConnectionManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id())
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, machine, opiConnectionManager, terminalDelegate);
    }

    /**
     * Returns the same object after the first call; an instance made with either public
     * constructor is separate and never returned here.
     */
    public static PaymentAdministrationService instance() {
        if (null == instance) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }

    /**
     * Passing true swaps the single-thread pool for SameThreadExecutorService; false gives the
     * same setup as the no-argument constructor.
     */
    public PaymentAdministrationService(boolean useSameThreadExecutor) {
        this.stateMachineManager = new StateMachineManager();
        this.connectionManager = new ConnectionManager();
        if (useSameThreadExecutor) {
            executorService = new SameThreadExecutorService();
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Returns a proxy TerminalDelegate. The first payment administration result is kept; if its request id matches,
     * the last ticket is retrieved through this proxy, and once that succeeds the kept result is passed on to the
     * given delegate. All other callbacks are forwarded to the given delegate.
     */
    private TerminalDelegate proxyTerminalDelegate(final ExternalTerminal terminal, String paymentRequestId, final TerminalDelegate terminalDelegate) {
        // A one-element array gives the anonymous delegate a mutable slot, since captured locals
        // must be effectively final; null means no result has arrived yet for this recovery.
        final PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];
        // Stored in the field as well as returned, because the timer task below reads the field
        // rather than this object; a later recoverPayment that replaces the field within the delay
        // sends the ticket flow to the newer proxy.
        return proxyTerminalDelegate = new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // Example: the repeat-last-message flow reports result A, which is kept; if A's
                // request id matches, the reprint flow later reports B, which skips this block,
                // and the caller receives A.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = result;
                    if (areRequestIdsEqual(result, paymentRequestId)) {
                        // retrieve the last ticket after a short delay
                        Timer timer = new Timer();
                        // Runs on the Timer's own thread after 2000 ms; each matching recovery
                        // creates a new Timer.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                PaymentAdministrationService.this.returnLastTicket(terminal, PaymentAdministrationService.this.proxyTerminalDelegate);
                            }
                        }, 2000);
                    } else {
                        // A mismatched id ends the recovery here: no ticket is fetched and the
                        // kept result is never passed on as a success.
                        ElkLogger logger = ElkLogger.instance();
                        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("recover payment"))
                                .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
                        terminalDelegate.onError(new Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }
                    return;
                }
                // Reached on every success after the first, normally from the ticket reprint; only
                // this result's state goes into the log.
                ElkLogger logger = ElkLogger.instance();
                OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("recover payment"))
                        .terminal_action_result(result.state().toString())
                        .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
                // Hands on the kept first result, not the argument, so the caller sees the
                // recovered payment data.
                terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                // Receipt and journal callbacks pass straight through to the caller's delegate in
                // both stages of the recovery.
                terminalDelegate.eReceipt(eReceiptRequest);
            }

            @Override
            public void onError(Error error) {
                ElkLogger logger = ElkLogger.instance();
                // Logs the error's result state, or FAILURE when the error carries no result.
                logger.log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("recover payment"))
                        .terminal_action_result((error.result() != null ? error.result().state() : ResultState.FAILURE).toString())
                        .terminal_action_status(LogStatus.COMPLETED).type(LogType.TERMINAL_ACTION).build());
                // When a result was already kept and the error's result is a
                // PaymentAdministrationResult, the kept result is attached to it before
                // forwarding, so a failed ticket fetch still carries the recovered payment.
                if (error.result() != null && paymentAdministrationResult[0] != null) {
                    if (error.result() instanceof PaymentAdministrationResult) {
                        ((PaymentAdministrationResult) error.result()).result(paymentAdministrationResult[0]);
                    }
                }
                // Every error is forwarded, whether or not a result was kept.
                terminalDelegate.onError(error);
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
            public void storeEJournal(String eJournal) {
                terminalDelegate.storeEJournal(eJournal);
            }
        };
    }

    /**
     * Second step of recovery; its own repeat-last-message INITIATED entry is written in addition
     * to the recovery entry.
     */
    private void returnLastMessage(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("repeat last message")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);
        // Only exceptions thrown synchronously while building or starting the machine are caught;
        // both onError overloads are then called with TERMINAL_CONNECTION_LOST.
        try {
            this.doRepeatLastMessage(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Logs and starts the ticket reprint flow; reached from retrieveLastTicket with the caller's
     * delegate, or from the recovery timer with the proxy.
     */
    private void returnLastTicket(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("retrieve last ticket")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);
        try {
            this.doReprintTicket(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Activates the terminal
     */
    @Override
    public void activateTerminal(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        // Each public action writes its INITIATED entry before any connection work, so an action
        // that fails to start is still logged as begun.
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("activate terminal")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);

        try {
            this.doActivateTerminal(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during activate terminal: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Module close: perform end of day.
     */
    @Override
    public void periodClosing(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("close day")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);
        try {
            this.doCloseDay(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing close day: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Asks the terminal to repeat the last message and, if its request id matches, retrieves the last ticket.
     */
    @Override
    public void recoverPayment(final ExternalTerminal terminal, final String paymentRequestId, final TerminalDelegate terminalDelegate) {
        // No logging happens here; doRecoverPayment writes the recover-payment entry.
        this.doRecoverPayment(terminal, paymentRequestId, terminalDelegate);
    }

    /**
     * Retrieves the last ticket
     */
    @Override
    public void retrieveLastTicket(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // Reuses returnLastTicket, which writes the retrieve-last-ticket log entry and handles
        // start failures.
        this.returnLastTicket(terminal, terminalDelegate);
    }

    /**
     * Starts the terminal
     */
    @Override
    public void startup(final ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("startup terminal")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);
        try {
            this.doStartup(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing close day: " + e);
            // Unlike the other actions, only the Error form of onError is called when startup
            // fails to start.
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Gets the status
     */
    @Override
    public void status(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("status")).terminal_action_status(LogStatus.INITIATED), LogType.TERMINAL_ACTION, logger);
        try {
            // Status builds its machine with the terminal's workstation id and a newly created
            // communication delegate.
            this.doGetStatus(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

}
