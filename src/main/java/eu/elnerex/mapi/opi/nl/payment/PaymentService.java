/*
 * Exposes the OPI NL payment operations (sale, refund, void, reservation, pre-authorisation,
 * financial advice, flexo and abort). For each request it builds a connection manager, a
 * communication delegate and the matching state machine, then hands them to a shared
 * StateMachineManager. Both StateMachineManager and ConnectionManager are static, so every
 * PaymentService instance shares the paymentActive and abortActive flags and the stored ongoing
 * connection information. For LOCAL terminals the payment entry points claim paymentActive with
 * compareAndSet before dispatching to sale, refund or void. An abort on the same connection needs
 * that flag set, claims abortActive, and reuses the connection manager the payment flow stored.
 * Cloud terminals skip these flag checks and use their own communication delegate when they have
 * one.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.state_machines.CardFinancialAdviceStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.FlexoStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PreAuthorisationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.RefundStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReservationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReversalStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.AttendedSaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.SaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.UnattendedSaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AttendedAbortStateMachine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Payment specific public entry point into the OPI NL protocol implementation.
 * Make use of the public services available by the stateMachineManager
 */
public class PaymentService implements OpiPaymentApi {

    /**
     * Default T2 timeout that the no-argument and boolean constructors copy into defaultT2Timeout;
     * every non-abort flow passes that field to createOpiCommunicationDelegate.
     */
    private static final long DEFAULT_T2_TIMEOUT = 150_000;
    private final long defaultT2Timeout;

    /**
     * Abort T2 timeout; the constructors copy it into abortT2Timeout, while doAbortOnNewConnection
     * reads this constant directly.
     */
    private static final long ABORT_T2_TIMEOUT = 6_000;
    private final long abortT2Timeout;

    /**
     * Executor on which flows and their wrapped delegates run; the no-argument and boolean
     * constructors assign it, the two-long constructor does not.
     */
    private ExecutorService executorService;

    /**
     * Filled lazily by instance(); objects created directly with a constructor are not stored
     * here.
     */
    private static PaymentService instance;

    /**
     * Static, so every PaymentService shares one manager and with it the paymentActive and
     * abortActive flags and the stored ongoing connection information that
     * abort-on-same-connection relies on.
     */
    private static final StateMachineManager stateMachineManager = new StateMachineManager();

    /**
     * Exposes the shared static manager to code outside this class.
     */
    public static StateMachineManager getStateMachineManager() {
        return stateMachineManager;
    }

    /**
     * Static source of OpiConnectionManager instances, shared by all PaymentService objects.
     */
    private static final ConnectionManager connectionManager = new ConnectionManager();

    /**
     * Uses the default timeouts and a fixed pool of one thread, so submitted flow tasks run one
     * after another in submission order.
     */
    public PaymentService() {
        this(DEFAULT_T2_TIMEOUT, ABORT_T2_TIMEOUT);
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * When sameThreadExecution is true a SameThreadExecutorService replaces the single-thread
     * pool; otherwise the result matches the no-argument constructor.
     */
    public PaymentService(boolean sameThreadExecution) {
        this(DEFAULT_T2_TIMEOUT, ABORT_T2_TIMEOUT);
        if (sameThreadExecution) executorService = new SameThreadExecutorService();
        else executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * Sets only the two timeouts; the other constructors delegate here first and then assign
     * executorService.
     */
    public PaymentService(long defaultT2, long abortT2){
        defaultT2Timeout = defaultT2;
        abortT2Timeout = abortT2;
    }


    /**
     * Aborts the flow running on the connection already in use, subject to the LOCAL-terminal flag
     * checks in doAbortOngoingConnection.
     */
    @Override
    public void abort(ExternalTerminal terminal, TerminalDelegate delegate) {
        doAbortOngoingConnection(delegate, terminal);
    }

    /**
     * Aborts on the current connection without a terminal, so both flag checks always apply and
     * the communication delegate always comes from the stored connection manager.
     */
    @Override
    public void abort(PaymentAdministrationDelegate delegate) {
        doAbortOngoingConnection(delegate);
    }

    /**
     * Same path as the PaymentAdministrationDelegate overload: no terminal, and both flag checks
     * apply regardless of how the terminal is accessed.
     */
    @Override
    public void abort(OpiNlPaymentAdministrationDelegate delegate) {
        doAbortOngoingConnection(delegate);
    }

    /**
     * Opens a fresh connection for the abort instead of reusing the stored one, and performs no
     * flag checks.
     */
    @Override
    public void abortOnNewConnection(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        doAbortOnNewConnection(externalTerminal, delegate);
    }

    /**
     * Same-connection abort with a terminal, so terminals that are not LOCAL skip the flag checks.
     */
    @Override
    public void abort(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        doAbortOngoingConnection(delegate, terminal);
    }

    /**
     * New-connection abort for administration callers; it takes the same path as the
     * TerminalDelegate overload.
     */
    @Override
    public void abortOnNewConnection(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
        doAbortOnNewConnection(externalTerminal, delegate);
    }

    /**
     * Shuts down the executor when the garbage collector finalizes this object; shutdown lets
     * already submitted tasks finish but accepts no new ones.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        executorService.shutdown();
    }

    /**
     * Both financial advice overloads end in doFinancialAdvice.
     */
    @Override
    public void financialAdvice(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.FinancialAdviceRequest financialAdviceRequest, TokenServiceDelegate delegate) {
        doFinancialAdvice(terminal, financialAdviceRequest, delegate);
    }

    @Override
    public void financialAdvice(ExternalTerminal terminal, FinancialAdviceRequest financialAdviceRequest, TokenDelegate delegate) {
        doFinancialAdvice(terminal, financialAdviceRequest, delegate);
    }

    /**
     * Starts the flexo administration flow through returnFlexo.
     */
    @Override
    public void flexo(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnFlexo(terminal, delegate);
    }

    /**
     * Callers using this package's PaymentDelegate take the deprecated doPayment path.
     */
    @Override
    public void payment(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        doPayment(terminal, payment, delegate);
    }

    /**
     * Core-API PaymentDelegate callers go through initiatePayment, whose sale, refund and void
     * helpers add cloud-terminal routing and, for sales, the shift number.
     */
    @Override
    public void payment(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        initiatePayment(terminal, payment, delegate);
    }

    /**
     * Pre-authorisation for core-API callers; no flag is claimed before the flow starts.
     */
    @Override
    public void preAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest preAuthorisationRequest, TokenDelegate delegate) {
        doPreAuthorisation(terminal, preAuthorisationRequest, delegate);
    }

    /**
     * Rejects with AMOUNT_REQUIRED when checkAmountNotNullAndPositive returns true, before any
     * logging or flag change; otherwise runs the core-API reservation.
     */
    @Override
    public void reservation(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        if(payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            return;
        }
        doReservation(terminal, payment, delegate);
    }

    /**
     * OPI API payment requests and delegates also take the deprecated doPayment path.
     */
    @Override
    public void payment(ExternalTerminal terminal, eu.elnerex.mapi.opi.api.payment.request.Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate) {
        doPayment(terminal, payment, delegate);
    }

    @Override
    public void preAuthorisation(ExternalTerminal terminal, eu.elnerex.mapi.opi.api.payment.request.PreAuthorisationRequest preAuthorisationRequest, TokenServiceDelegate delegate) {
        doPreAuthorisation(terminal, preAuthorisationRequest, delegate);
    }

    /**
     * Same amount check as the core reservation overload, then the deprecated reservation flow,
     * which always builds its own communication delegate.
     */
    @Override
    public void reservation(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate) {
        if(payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            return;
        }
        doReservation(terminal, payment, delegate);
    }

    /**
     * Creates the shared instance with the no-argument constructor on first call and returns that
     * same object afterwards.
     */
    public static PaymentService instance() {
        if (instance == null)
            instance = new PaymentService();
        return instance;
    }

    /**
     * Starts an abort on a brand-new connection rather than the stored one, using its own
     * single-thread pool instead of executorService.
     */
    private void doAbortOnNewConnection(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        // Logs the abort as initiated, with the terminal's protocol, before any state changes.
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder().terminal_action_type("abort on new connection")).terminal_action_status(LogStatus.INITIATED).type(LogType.TERMINAL_ACTION).build());
        // Sets both abort markers on the shared logger before the flow starts.
        ElkLogger.instance().setAbortByMerchant(true);
        ElkLogger.instance().setAbortOnNewConnection(true);
        // Dedicated pool used for the connection manager, the administration delegate and the
        // state machine of this abort.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        // Requests CHANNEL_0_ONLY, unlike the other flows, which call the overload without a
        // channel selector.
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(delegate, externalTerminal, pool, OpiDialect.OPI_NL, ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);
        // A cloud terminal's own communication delegate is used when present; otherwise a new one
        // is created with ABORT_T2_TIMEOUT.
        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy()) && externalTerminal.communicationDelegate() != null ? externalTerminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(delegate, ABORT_T2_TIMEOUT);
        // Passes the pool and connection manager with no flag argument, so neither paymentActive
        // nor abortActive is handed to this flow.
        stateMachineManager.startStateMachine(pool,
                new AttendedAbortStateMachine.Builder()
                        .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, pool))
                            .opiCommunicationDelegate(communicationDelegate)
                                .workstationId(Workstation.id(externalTerminal.workstationId()))
                                    .logger(stateMachineManager.createLogger())
                                        .languageCode(externalTerminal.languageCode())
                                            .terminal(externalTerminal)
                                                .xmlMapper()
                                                    .build(),
                opiConnectionManager,
                        delegate);
    }

    /**
     * Reports NOT_A_FLOW_HAPPENING when no payment flow holds paymentActive and
     * SECONDARY_FLOW_ALREADY_HAPPENING when abortActive is already set; otherwise it claims
     * abortActive atomically and runs executeAbortOnCurrentConnection.
     */
    private void doAbortOngoingConnection(TerminalDelegate delegate) {
        // With no terminal to read, the protocol is logged as ATTENDED_OPI_NL.
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("abort on same connection")
            .protocol(eu.elnerex.mapi.core.terminal.ExternalTerminal.TerminalType.ATTENDED_OPI_NL.toString())
            .terminal_action_status(LogStatus.INITIATED).type(LogType.TERMINAL_ACTION).build());
        ElkLogger.instance().setAbortByMerchant(true);
        if (!stateMachineManager.paymentActive().get()) {
            MAPIError error = MAPIError.NOT_A_FLOW_HAPPENING;
            // The error reaches the delegate twice, once as the raw MAPIError and once wrapped in
            // Error, as in the other failure branches of this method.
            delegate.onError(error);
            delegate.onError(new Error(error));
        } else if (!stateMachineManager.abortActive().compareAndSet(false, true)) {
            MAPIError error = MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING;
            delegate.onError(error);
            delegate.onError(new Error(error));
        } else {
            try {
                executeAbortOnCurrentConnection(delegate, null);
            } catch (Exception e) {
                MPALogging.log("Failed to complete the abort: " + e, e);
                delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Same checks as the terminal-less overload, but only for LOCAL terminals; for any other
     * access type the abort starts directly without claiming abortActive.
     */
    private void doAbortOngoingConnection(TerminalDelegate delegate, ExternalTerminal externalTerminal) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(externalTerminal, LogRequest.builder().terminal_action_type("abort on same connection"))
            .terminal_action_status(LogStatus.INITIATED).type(LogType.TERMINAL_ACTION).build());
        ElkLogger.instance().setAbortByMerchant(true);
        if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().get()) {
            MAPIError error = MAPIError.NOT_A_FLOW_HAPPENING;
            delegate.onError(error);
            delegate.onError(new Error(error));
        } else if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && !stateMachineManager.abortActive().compareAndSet(false, true)) {
            MAPIError error = MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING;
            delegate.onError(error);
            delegate.onError(new Error(error));
        } else {
            try {
                executeAbortOnCurrentConnection(delegate, externalTerminal);
            } catch (Exception e) {
                MPALogging.log("Failed to complete the abort: " + e, e);
                delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Deprecated path for this package's PaymentDelegate. For LOCAL terminals it claims
     * paymentActive, rejects a request whose checkAmountNotNullAndPositive is true, validates the
     * request ID and merchant reference, then dispatches by payment type.
     */
    @Deprecated
    private void doPayment(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type(payment.type().toString())).transaction_status(LogStatus.INITIATED), LogType.TRANSACTION, logger);

        // Only LOCAL terminals claim paymentActive; when another flow already holds it the request
        // fails with FLOW_ALREADY_HAPPENING and the flag stays as the other flow set it.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().compareAndSet(false, true)) {
            MAPIError error = MAPIError.FLOW_ALREADY_HAPPENING;
            delegate.onError(error);
            delegate.onError(new Error(error));
        } else if (payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            stateMachineManager.paymentActive().set(false);
        } else {
            try {
                // Validation runs before any connection is built, so an invalid request ID or
                // merchant reference never reaches the terminal.
                validatePaymentInput(payment);
                // Only SALE, REFUND and VOID start a flow; any other type falls through without
                // one.
                switch (payment.type()) {
                    case SALE:
                        doSale(terminal, payment, delegate);
                        break;
                    case REFUND:
                        doRefund(terminal, payment, delegate);
                        break;
                    case VOID:
                        doVoid(terminal, payment, delegate);
                        break;
                }
            } catch (ValidationException e) {
                MPALogging.log("Failed to complete the payment: " + e, e);
                stateMachineManager.paymentActive().set(false);
                delegate.onError(e.errorCode());
                delegate.onError(new Error(e.errorCode()));
            } catch (Exception e) {
                MPALogging.log("Failed to complete the payment: " + e, e);
                stateMachineManager.paymentActive().set(false);
                delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Deprecated refund: always builds a fresh communication delegate, even for cloud terminals,
     * and runs RefundStateMachine on executorService with paymentActive as its flow flag.
     */
    @Deprecated
    private void doRefund(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        // paymentActive is reused here rather than claimed; the calling payment method has already
        // claimed it for LOCAL terminals.
        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        // Pairs the caller's delegate with CancelOngoingActionOnError, so a reported error can
        // clear paymentActive and the stored connection info.
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        // Stored on the shared manager so a later abort on the same connection can reuse this
        // connection manager.
        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        RefundStateMachine stateMachine = new RefundStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow);
    }

    /**
     * Core-API refund: like the deprecated version, except that a cloud terminal's own
     * communication delegate is used when it has one.
     */
    private void doRefund(ExternalTerminal terminal, Payment payment,  eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        RefundStateMachine stateMachine = new RefundStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow);
    }

    /**
     * Financial advice flow; it does not claim paymentActive itself, but passes it to
     * startStateMachine and to CancelOngoingActionOnError, so the shared flag is cleared on
     * errors.
     */
    public void doFinancialAdvice(ExternalTerminal terminal, FinancialAdviceRequest financialAdviceRequest, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal,
            LogRequest.builder().transaction_type("financial advice")).transaction_status(LogStatus.INITIATED)
            .type(LogType.TRANSACTION)
            .build());
        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        // For cloud terminals the connection manager reports to the caller's delegate directly, so
        // its errors bypass CancelOngoingActionOnError and leave the shared flags alone.
        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? delegate : errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        // A communication delegate created here reports through the multicaster, even for a cloud
        // terminal that has no delegate of its own.
        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        // Token flow: the builder takes the token delegate directly rather than wrapping it with
        // executorService as the payment flows do.
        CardFinancialAdviceStateMachine financialAdviceStateMachine = new CardFinancialAdviceStateMachine.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .financialAdviceRequest(financialAdviceRequest)
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                financialAdviceStateMachine,
                opiConnectionManager,
                delegate,
                activeFlow
        );
    }

    /**
     * Deprecated reservation: sets paymentActive without checking the compareAndSet result, wires
     * no CancelOngoingActionOnError, and starts the state machine without a flow flag.
     */
    @Deprecated
    private void doReservation(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type("reservation")).transaction_status(LogStatus.INITIATED), LogType.TRANSACTION, logger);

        // The return value is ignored, so a reservation proceeds whether or not another flow
        // already holds the flag.
        stateMachineManager.paymentActive().compareAndSet(false, true);

        // Only the caller's delegate is wrapped, so errors do not reset paymentActive or the
        // stored connection info.
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate);

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        ReservationStateMachine stateMachine = new ReservationStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate);
    }

    /**
     * Core-API reservation: same flag handling as the deprecated one, plus cloud-terminal routing
     * for the connection manager's errors and the communication delegate.
     */
    private void doReservation(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type("reservation")).transaction_status(LogStatus.INITIATED), LogType.TRANSACTION, logger);

        // As in the deprecated reservation, the compareAndSet result is not checked.
        stateMachineManager.paymentActive().compareAndSet(false, true);

        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate);

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? delegate : errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        ReservationStateMachine stateMachine = new ReservationStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate);
    }

    /**
     * Pre-authorisation mirrors doFinancialAdvice and differs only in the state machine and the
     * request it carries.
     */
    public void doPreAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest preAuthorisationRequest, TokenDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal,
                LogRequest.builder().transaction_type("pre authorisation")).transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? delegate : errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        PreAuthorisationStateMachine tokenStateMachine = new PreAuthorisationStateMachine.Builder()
                .initialiseAsTokenFlow(delegate)
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .preAuthorisationRequest(preAuthorisationRequest)
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                tokenStateMachine,
                opiConnectionManager,
                delegate,
                activeFlow
        );
    }

    /**
     * Deprecated sale: picks the attended or unattended sale state machine from
     * isAttendedTerminal; unlike the deprecated refund and void, it uses a cloud terminal's own
     * communication delegate when present.
     */
    @Deprecated
    private void doSale(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {

        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        // Both builders yield a SaleOpiNlStateMachine, so the shared chain of setters applies to
        // either choice.
        SaleOpiNlStateMachine stateMachine = (terminal.isAttendedTerminal() ? new AttendedSaleOpiNlStateMachine.Builder() : new UnattendedSaleOpiNlStateMachine.Builder())
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow);
    }

    /**
     * Core-API sale: adds shiftNumber from the terminal and, for cloud terminals, keeps
     * paymentActive out of the flag passed to startStateMachine.
     */
    private void doSale(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {

        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? delegate : errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        SaleOpiNlStateMachine stateMachine = (terminal.isAttendedTerminal() ? new AttendedSaleOpiNlStateMachine.Builder() : new UnattendedSaleOpiNlStateMachine.Builder())
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();

        // Cloud terminals get a new, unshared AtomicBoolean here instead of paymentActive; the
        // multicaster's CancelOngoingActionOnError still holds paymentActive.
        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new AtomicBoolean() : activeFlow);
    }

    /**
     * Deprecated void runs ReversalStateMachine and, like the deprecated refund, always creates
     * its own communication delegate.
     */
    @Deprecated
    private void doVoid(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {

        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        ReversalStateMachine stateMachine = new ReversalStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow);
    }

    /**
     * Core-API void: ReversalStateMachine with the same cloud-terminal routing as the core-API
     * refund.
     */
    private void doVoid(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {

        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? delegate : errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        ReversalStateMachine stateMachine = new ReversalStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow);
    }

    /**
     * Builds the abort on the connection a payment flow stored in ongoingConnectionInfo, with
     * abortActive as the flag that CancelOngoingActionOnError clears on error.
     */
    private void executeAbortOnCurrentConnection(TerminalDelegate delegate, ExternalTerminal terminal) {
        OpiConnectionManager opiConnectionManager = stateMachineManager.ongoingConnectionInfo().getOpiConnectionManager();
        // Gives the stored connection manager the shared StateMachineManager before the abort
        // starts on it.
        if(opiConnectionManager != null)
            opiConnectionManager.setStateMachineManager(stateMachineManager);
        AtomicBoolean activeFlow = stateMachineManager.abortActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));
        // With a null terminal, or a terminal without a cloud delegate, the abort uses a delegate
        // from the stored connection manager with abortT2Timeout; exceptions raised here reach the
        // caller's catch block.
        OpiCommunicationDelegate communicationDelegate = terminal != null && TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : opiConnectionManager.createOpiCommunicationDelegate(errorDelegateMulticaster, abortT2Timeout);

        // This overload takes the state machine first and receives neither a connection manager
        // nor a flow flag.
        stateMachineManager.startStateMachine(
                new AttendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                        .opiCommunicationDelegate(communicationDelegate)
                            .workstationId(Workstation.id(""))
                                .logger(stateMachineManager.createLogger())
                                    .terminal(terminal)
                                        .xmlMapper().build(),
                executorService,
                        delegate
                );
    }

    /**
     * Core-API counterpart of doPayment, with the same checks in the same order written as early
     * returns.
     */
    private void initiatePayment(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type(payment.type().toString())).transaction_status(LogStatus.INITIATED), LogType.TRANSACTION, logger);

        // A LOCAL request fails with FLOW_ALREADY_HAPPENING when paymentActive is already set;
        // non-LOCAL terminals skip the claim entirely.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().compareAndSet(false, true)) {
            MAPIError error = MAPIError.FLOW_ALREADY_HAPPENING;
            delegate.onError(error);
            delegate.onError(new Error(error));
            return;
        }

        // The claim is released because no flow will run for this request.
        if (payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            stateMachineManager.paymentActive().set(false);
            return;
        }

        try {
            validatePaymentInput(payment);
            // Only SALE, REFUND and VOID dispatch to a flow; other types return without starting
            // one.
            switch (payment.type()) {
                case SALE:
                    doSale(terminal, payment, delegate);
                    break;
                case REFUND:
                    doRefund(terminal, payment, delegate);
                    break;
                case VOID:
                    doVoid(terminal, payment, delegate);
                    break;
            }
        } catch (ValidationException e) {
            MPALogging.log("Failed to complete the payment: " + e, e);
            stateMachineManager.paymentActive().set(false);
            delegate.onError(e.errorCode());
            delegate.onError(new Error(e.errorCode()));
        } catch (Exception e) {
            MPALogging.log("Failed to complete the payment: " + e, e);
            stateMachineManager.paymentActive().set(false);
            delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Flexo administration flow: always creates a new communication delegate, wraps the caller in
     * OpiPaymentAdministrationDelegate, and uses paymentActive as the flow flag without claiming
     * it first.
     */
    private void returnFlexo(ExternalTerminal terminal, TerminalDelegate delegate) {

        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type("flexo")).transaction_status(LogStatus.INITIATED).type(LogType.TRANSACTION).build());
        AtomicBoolean activeFlow = stateMachineManager.paymentActive();
        ErrorDelegateMulticaster errorDelegateMulticaster = new ErrorDelegateMulticaster(delegate, new CancelOngoingActionOnError(activeFlow));

        OpiConnectionManager opiConnectionManager = connectionManager.getConnectionManager(
                errorDelegateMulticaster,
                terminal,
                executorService,
                OpiDialect.OPI_NL);

        OpiCommunicationDelegate communicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(
                errorDelegateMulticaster,
                defaultT2Timeout
        );

        OngoingConnectionInformation ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

        stateMachineManager.ongoingConnectionInfo(ongoingConnectionInformation);

        FlexoStateMachine stateMachine = new FlexoStateMachine.Builder()
                .initialiseAsAdministrationFlow(
                        new OpiPaymentAdministrationDelegate<>(delegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                opiConnectionManager,
                delegate,
                activeFlow
        );
    }

    /**
     * Validate the merchant input for payment messages
     *
     * @param payment any type of payment transaction
     * @throws ValidationException - if validation is unsuccessful
     */
    private void validatePaymentInput(Payment payment) throws ValidationException {
        // A null or empty request ID is accepted; otherwise it must have at most nine characters,
        // counting any leading plus.
        if (payment.requestId() != null && !payment.requestId().isEmpty()) {
            try {
                // Nine characters cap the value at 999999999, so the later range check can only
                // reject negatives; for example "1234567890" fails here.
                if (payment.requestId().length() > 9) throw new NumberFormatException();
                String numberStr = payment.requestId();
                // Special Case for Strings starting with a +
                if ((numberStr.length() > 1) && numberStr.charAt(0) == '+')
                    numberStr = numberStr.substring(1);

                // For example "+42" becomes "42" and parses to 42, while "abc" throws
                // NumberFormatException.
                long num = Long.parseLong(numberStr, 10);
                // Masking with 0xffffffffL keeps only the low 32 bits, so any negative value
                // changes and is rejected: -5 masks to 4294967291, which differs from -5.
                if ((0xffffffffL & num) != num)
                    throw new NumberFormatException("Input " + numberStr + " in base 10 is not in the range of an unsigned integer");
            } catch (NumberFormatException e) {
                // All length, parse and range failures end up as PAYMENT_ID_INVALID.
                throw new ValidationException(MAPIError.PAYMENT_ID_INVALID);
            }
        }

        // A null merchant reference is allowed; when given it must hold 1 to 100 characters, so ""
        // and a 101-character string both give MERCHANT_REFERENCE_INVALID.
        String merchantReference = payment.merchantReference();
        if (merchantReference != null)
            if (merchantReference.isEmpty() || merchantReference.length() > 100)
                throw new ValidationException(MAPIError.MERCHANT_REFERENCE_INVALID);
    }

    /**
     * this error delegate wrapper is responsible for cleaning up the static
     * 'Ongoing Connection' flags in the state machine manager.
     */
    public class CancelOngoingActionOnError implements ErrorDelegate{
        /**
         * The flag this instance clears: payment flows pass paymentActive, and the same-connection
         * abort passes abortActive.
         */
        private final AtomicBoolean actionFlag;

        /**
         * Creates a new instance with an AtomicBoolean supplied as the
         * ongoing active state holding flag.
         *
         * @param actionFlag the AtomicBoolean that holds the ongoing state
         */
        public CancelOngoingActionOnError(AtomicBoolean actionFlag){
            this.actionFlag = actionFlag;
        }

        /**
         * Ignores the error code, clears the flag and drops the stored connection info from the
         * shared manager, so a new LOCAL flow can claim the flag again.
         */
        @Override
        public void onError(MAPIError err) {
            actionFlag.set(false);
            stateMachineManager.ongoingConnectionInfo(null);
        }

    }
}
