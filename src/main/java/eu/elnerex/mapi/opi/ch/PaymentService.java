/*
 * Runs sale, void, refund and abort requests against OPI terminals. payment() validates the
 * request and dispatches on its type; each flow picks a connection manager and communication
 * delegate for the terminal, records the ongoing connection, builds the matching state machine and
 * hands it to the StateMachineManager with the executor. The paymentActive flag lets only one
 * local payment flow run at a time: initiatePayment sets it, and it is cleared on validation
 * failure or, through CancelOngoingActionOnError, when a flow reports an error. Cloud terminals
 * skip that guard and may supply their own communication delegate. abortOnNewConnection runs apart
 * from this, on its own executor, with a shorter timeout and a restricted channel.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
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
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentDelegate;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import text.util.ValueChecks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers can get one shared instance from instance(), which creates it with the default timeouts.
 */
public class PaymentService implements PaymentApi {

    /**
     * Timeout given to the abort flow's communication delegate, much shorter than the 150_000 used
     * for payment flows.
     */
    private final long ABORT_T2_TIMEOUT = 6_000;
    private final long DEFAULT_T2_TIMEOUT = 150_000;

    private final StateMachineManager stateMachineManager = new StateMachineManager();
    private final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Timeout for the communication delegates created by sale, void and refund; the no-arg
     * constructor sets it to 150_000.
     */
    private final long defaultT2Timeout;
    private final long abortT2Timeout;

    /**
     * Executor handed to each payment flow's connection manager, payment delegate and state
     * machine; the no-arg constructor makes it a one-thread pool.
     */
    private ExecutorService executorService;

    /**
     * Shared instance, created lazily by instance().
     */
    private static PaymentService instance;

    public PaymentService(final long defaultT2Timeout, final long abortT2Timeout) {
        this.defaultT2Timeout = defaultT2Timeout;
        this.abortT2Timeout = abortT2Timeout;
    }

    /**
     * Uses 150_000 and 6_000 as the timeouts and creates one single-thread executor, which every
     * flow started by this instance then receives.
     */
    public PaymentService() {
        this(150_000L, 6_000L);
        this.executorService = Executors.newFixedThreadPool(1);
    }

    private void doSale(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate responseDelegate) {
        // Flag that CancelOngoingActionOnError clears when an error is reported through
        // errorDelegate.
        final AtomicBoolean actionFlag = stateMachineManager.paymentActive();
        // Sends each error both to the caller and to the canceller, which releases the flag and
        // drops the recorded connection info.
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(
                responseDelegate, new CancelOngoingActionOnError(actionFlag));
        final OpiConnectionManager opiConnectionManager;

        // Cloud terminals give the connection manager the caller's delegate directly, so its
        // errors do not pass through the canceller; local terminals get the multicaster.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())) {
            opiConnectionManager = connectionManager.getConnectionManager(
                    responseDelegate, terminal, executorService, OpiDialect.OPI_NL);
        } else {
            opiConnectionManager = connectionManager.getConnectionManager(
                    errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        }

        final OpiCommunicationDelegate communicationDelegate;
        // A cloud terminal that already carries a communication delegate reuses it; in every other
        // case one is opened on the connection manager with the default T2 timeout.
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())
                && terminal.communicationDelegate() != null) {
            communicationDelegate = terminal.communicationDelegate();
        } else {
            communicationDelegate = opiConnectionManager.createOpiCommunicationDelegate(
                    errorDelegate,
                    this.defaultT2Timeout);
        }
        // Records this connection manager as the ongoing connection; CancelOngoingActionOnError
        // resets it to null on error.
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(opiConnectionManager));

        // Unlike void and refund, the sale machine also receives the terminal's shift number.
        final SaleOpiChStateMachine stateMachine = new SaleOpiChStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment, new OpiPaymentDelegate(responseDelegate, executorService))
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();

        // Cloud flows get a fresh, unshared flag, so they never hold the local one-at-a-time
        // guard; local flows pass the flag taken in initiatePayment.
        final AtomicBoolean flow = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())
                ? new AtomicBoolean() : stateMachineManager.paymentActive();

        stateMachineManager.startStateMachine(
                executorService, stateMachine, opiConnectionManager,
                responseDelegate, flow
        );
    }

    /**
     * Set up like sale, except that the multicaster is used for cloud terminals too and the
     * paymentActive flag is passed whatever the access type; runs a ReversalStateMachine.
     */
    private void doVoid(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate responseDelegate) {
        final AtomicBoolean actionFlag = stateMachineManager.paymentActive();
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(
                responseDelegate, new CancelOngoingActionOnError(actionFlag));
        final OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(
                errorDelegate, terminal, executorService, OpiDialect.OPI_NL);

        final OpiCommunicationDelegate communicationDelegate;
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())
                && terminal.communicationDelegate() != null) {
            communicationDelegate = terminal.communicationDelegate();
        } else {
            communicationDelegate = connectionManager.createOpiCommunicationDelegate(
                    errorDelegate,
                    this.defaultT2Timeout
            );
        }
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(connectionManager));

        final ReversalStateMachine stateMachine = new ReversalStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(responseDelegate, executorService)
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
                connectionManager,
                responseDelegate,
                stateMachineManager.paymentActive());
    }

    /**
     * Built like void, but runs a RefundStateMachine, which sends a PAYMENT_REFUND request.
     */
    private void doRefund(ExternalTerminal terminal, Payment payment, PaymentDelegate responseDelegate) {
        final AtomicBoolean actionFlag = stateMachineManager.paymentActive();
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(
                responseDelegate, new CancelOngoingActionOnError(actionFlag));
        final OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(
                errorDelegate, terminal, executorService, OpiDialect.OPI_NL);

        final OpiCommunicationDelegate communicationDelegate;
        if (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())
                && terminal.communicationDelegate() != null) {
            communicationDelegate = terminal.communicationDelegate();
        } else {
            communicationDelegate = connectionManager.createOpiCommunicationDelegate(
                    errorDelegate,
                    this.defaultT2Timeout
            );
        }
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(connectionManager));

        final RefundStateMachine stateMachine = new RefundStateMachine.Builder()
                .initialiseAsPaymentFlow(
                        payment,
                        new OpiPaymentDelegate(responseDelegate, executorService)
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
                connectionManager,
                responseDelegate,
                stateMachineManager.paymentActive());
    }

    /**
     * Common path for every payment type: logs the INITIATED transaction, takes the local guard,
     * checks the amount and the input, then dispatches on the payment type.
     */
    private void initiatePayment(final ExternalTerminal terminal, final Payment payment,
                                 final PaymentDelegate responseDelegate) {
        final ElkLogger logger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder logRequest =
                LogRequest.builder()
                        .transaction_type(payment.type().toString());
        OpiChHelpers.logTerminalAction(
                OpiChHelpers.addTerminalProtocol(terminal, logRequest)
                        .transaction_status(LogStatus.INITIATED),
                LogType.TRANSACTION,
                logger
        );
        // only one local payment flow may run at a time
        if (
                TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) &&
                        !stateMachineManager.paymentActive().compareAndSet(false, true)
        ) {
            // compareAndSet failed, so another flow holds the flag; it is left as it is and the
            // caller gets FLOW_ALREADY_HAPPENING.
            final MAPIError mapiError = MAPIError.FLOW_ALREADY_HAPPENING;
            // Each error is reported twice, once as the bare code and once wrapped in a result
            // Error, here and in both catch blocks below.
            responseDelegate.onError(mapiError);
            responseDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(mapiError));
            return;
        }
        // amount null or 0 check
        if (payment.checkAmountNotNullAndPositive()) {
            // A true result from checkAmountNotNullAndPositive rejects the request; the flag is
            // cleared because a local request took it just above.
            responseDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.AMOUNT_REQUIRED));
            stateMachineManager.paymentActive().set(false);
            return;
        }
        // input validation
        try {
            // Validation runs before the switch, so an invalid request id or merchant reference
            // never opens a connection.
            validatePaymentInput(payment);
            switch (payment.type()) {
                case SALE:
                    doSale(terminal, payment, responseDelegate);
                    return;
                case VOID:
                    doVoid(terminal, payment, responseDelegate);
                    return;
                case REFUND:
                    doRefund(terminal, payment, responseDelegate);
                    break;
            }
        } catch (ValidationException e) {
            // Validation failures release the flag and report the exception's own error code.
            MPALogging.log("Failed to complete the payment: " + e, e);
            stateMachineManager.paymentActive().set(false);
            responseDelegate.onError(e.errorCode());
            responseDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
        } catch (Exception e) {
            // Any other exception thrown while setting up a flow releases the flag and is reported
            // as TERMINAL_CONNECTION_LOST.
            MPALogging.log("Failed to complete the payment: " + e, e);
            stateMachineManager.paymentActive().set(false);
            responseDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            responseDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Creates the shared instance on the first call, using the no-arg constructor.
     */
    public static PaymentService instance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    /**
     * Non-static inner class, so onError can reach the enclosing service's StateMachineManager.
     */
    public class CancelOngoingActionOnError implements ErrorDelegate {
        private final AtomicBoolean actionFlag;

        public CancelOngoingActionOnError(final AtomicBoolean actionFlag) {
            this.actionFlag = actionFlag;
        }

        @Override
        public void onError(MAPIError error) {
            // Releasing the flag lets the next local payment start; clearing the ongoing
            // connection info drops the manager recorded for the failed flow.
            actionFlag.set(false);
            PaymentService.getStateMachineManager(PaymentService.this).ongoingConnectionInfo(null);
        }
    }

    /**
     * A request id, when present, must be a base-10 number of at most 9 characters, optionally
     * prefixed with '+', that fits an unsigned 32-bit int. A merchant reference may be null but
     * otherwise must be 1 to 100 characters.
     */
    private void validatePaymentInput(final Payment payment) throws ValidationException {
        if (ValueChecks.isPresent(payment.requestId())) {
            try {
                // Length is checked on the raw string with any '+' counted, so "+123456789" is
                // rejected while "123456789" passes.
                if (payment.requestId().length() > 9) {
                    throw new NumberFormatException();
                }

                String requestIdString = payment.requestId();

                // The length > 1 guard leaves a lone "+" intact, and parseLong then rejects it.
                if (requestIdString.length() > 1 && requestIdString.charAt(0) == '+') {
                    requestIdString = requestIdString.substring(1);
                }

                final long requestIdLong = Long.parseLong(requestIdString, 10);
                // Masking to the low 32 bits leaves 0 to 4294967295 unchanged, while "-1" parses
                // to -1 and masks to 4294967295, so it fails. With at most 9 characters, positive
                // values stay below 1,000,000,000, so only negative values reach this throw.
                if ((requestIdLong & 0xffffffffL) != requestIdLong) {
                    throw new NumberFormatException(
                            "Input "
                                    + requestIdString
                                    + " in base 10 is not in the range of an unsigned integer"
                    );
                }
            } catch (NumberFormatException e) {
                // Every parse or range failure, the length check included, maps to
                // PAYMENT_ID_INVALID.
                throw new ValidationException(MAPIError.PAYMENT_ID_INVALID);
            }
        }

        final String merchantReference = payment.merchantReference();
        if (
                merchantReference != null && (
                        merchantReference.isEmpty() ||
                                merchantReference.length() > 100
                )
        ) {
            throw new ValidationException(MAPIError.MERCHANT_REFERENCE_INVALID);
        }
    }

    /**
     * Static accessor that CancelOngoingActionOnError uses to reach its enclosing service's
     * manager.
     */
    public static StateMachineManager getStateMachineManager(
            PaymentService paymentService
    ) {
        return paymentService.stateMachineManager;
    }

    /**
     * Logs the action, sets ElkLogger's abort flags and runs an AbortStateMachine on a new
     * one-thread executor, so the abort does not wait behind tasks on the payment executor.
     */
    private void doAbortOnNewConnection(
            final ExternalTerminal terminal,
            final TerminalDelegate responseDelegate
    ) {
        final ElkLogger logger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("abort on new connection");
        final LogRequest abortOnNewConnectionLog =
                OpiChHelpers.addTerminalProtocol(terminal, builder)
                        .terminal_action_status(LogStatus.INITIATED)
                        .type(LogType.TERMINAL_ACTION)
                        .build();
        logger.log(abortOnNewConnectionLog);
        // Both flags are set on ElkLogger before the connection opens; this method never clears
        // them.
        ElkLogger.setAbortByMerchant(true);
        ElkLogger.setAbortOnNewConnection(true);
        final ExecutorService executorService = Executors.newFixedThreadPool(1);

        // Uses the overload that restricts channel selection to CHANNEL_0_ONLY, which the payment
        // flows do not pass.
        final OpiConnectionManager connectionManager =
                this.connectionManager.getConnectionManager(
                        responseDelegate,
                        terminal,
                        executorService,
                        OpiDialect.OPI_NL,
                        ConnectionManager.ChannelSelector.CHANNEL_0_ONLY
                );

        final OpiCommunicationDelegate communicationDelegate;
        if (
                TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy())
                        && terminal.communicationDelegate() != null
        ) {
            communicationDelegate = terminal.communicationDelegate();
        } else {
            // Errors go straight to the caller's delegate; the abort does not use
            // CancelOngoingActionOnError and does not touch the paymentActive flag or the ongoing
            // connection info.
            communicationDelegate = connectionManager.createOpiCommunicationDelegate(
                    responseDelegate,
                    ABORT_T2_TIMEOUT);
        }

        final AbortStateMachine stateMachine = new AbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(
                        new OpiPaymentAdministrationDelegate<>(responseDelegate, executorService)
                )
                .opiCommunicationDelegate(communicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(this.stateMachineManager.createLogger())
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .xmlMapper()
                .build();

        // Uses the four-argument overload, which takes no flow flag.
        this.stateMachineManager.startStateMachine(
                executorService,
                stateMachine,
                connectionManager,
                responseDelegate
        );
    }

    @Override
    public void abortOnNewConnection(final ExternalTerminal terminal, final TerminalDelegate responseDelegate) {
        doAbortOnNewConnection(terminal, responseDelegate);
    }

    /**
     * All the work, the concurrency guard included, happens in initiatePayment.
     */
    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate responseDelegate) {
        initiatePayment(terminal, payment, responseDelegate);
    }
}
