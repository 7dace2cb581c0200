/*
 * Starts card payments, card-read-then-pay flows, card reads and aborts against an external
 * terminal, each on its own background thread that drives a state machine, with results reported
 * through the caller's delegate. Before starting, the entry points check static volatile flags so
 * that a second payment or abort is refused while one is running. Each worker thread clears its
 * flag when its state machine call returns. Because the flags are static, every PaymentService
 * instance sees the same busy state, not just the one returned by instance(). Only initiatePayment
 * stores its state machine in the instance field, and cancelOngoingPayment reads that field.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.machine.AbortStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;

import text.util.StringUtils;

public class PaymentService extends BaseService implements OpiPaymentApi {

    private final OpiServiceFactory opiServiceFactory;

    private PaymentStateMachine paymentStateMachine;
    /**
     * Set when an abort thread starts and cleared by the abort or card read threads when they
     * finish; volatile so a flag cleared on a worker thread is seen by callers on other threads.
     */
    private static volatile boolean abortActive;
    /**
     * Set by both payment paths before their thread starts, and cleared by resetPaymentActive or
     * cancelOngoingPayment.
     */
    private static volatile boolean paymentActive;

    /**
     * Guards paymentAfterCardRead; cleared when that thread ends and also when any abort thread
     * ends.
     */
    private static volatile boolean paymentAfterCardActive;

    /**
     * Created lazily by instance(); the constructors stay public, so other instances can exist
     * alongside it.
     */
    private static PaymentService instance;

    public PaymentService() {
        super(XmlSerializer.instance());
        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    public PaymentService(final SocketFactory socketFactory, final TerminalClientFactory terminalClientFactory) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = new OpiServiceFactoryImpl(terminalClientFactory);
    }

    public static PaymentService instance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    /**
     * Reports the error twice, once as the raw MAPIError and once wrapped in Error, so both
     * onError overloads of the delegate are called.
     */
    private void notAFlowHappening(final TerminalDelegate delegate) {
        MAPIError notAFlowHappening = MAPIError.NOT_A_FLOW_HAPPENING;
        delegate.onError(notAFlowHappening);
        delegate.onError(new Error(notAFlowHappening));
    }

    private void notAFlowHappening(final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        MAPIError notAFlowHappening = MAPIError.NOT_A_FLOW_HAPPENING;
        delegate.onError(notAFlowHappening);
        delegate.onError(new Error(notAFlowHappening));
    }

    private void primaryFlowAlreadyHappening(final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        MAPIError primaryFlowAlreadyHappening = MAPIError.FLOW_ALREADY_HAPPENING;
        delegate.onError(primaryFlowAlreadyHappening);
        delegate.onError(new Error(primaryFlowAlreadyHappening));
    }

    private void secondaryFlowAlreadyHappening(final TerminalDelegate delegate) {
        MAPIError secondaryFlowAlreadyHappening = MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING;
        delegate.onError(secondaryFlowAlreadyHappening);
        delegate.onError(new Error(secondaryFlowAlreadyHappening));
    }

    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate delegate, final SocketMode socketMode) {
        payment(terminal, payment, null, delegate, socketMode);
    }

    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final PaymentDelegate delegate) {
        payment(terminal, payment, null, delegate, SocketMode.SINGLE);
    }


    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final CardCircuit cardCircuit,
                        final PaymentDelegate paymentDelegate) {
        payment(terminal, payment, cardCircuit, paymentDelegate, SocketMode.SINGLE);
    }

    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment, final CardCircuit cardCircuit,
                        final PaymentDelegate paymentDelegate, final SocketMode socketMode) {
        ElkLogger elkLogger = ElkLogger.instance();
        // The payment type's name is split on underscores and rejoined with spaces to form the
        // transaction type text for the log entry.
        String type = StringUtils.joinWithSpaces(StringUtils.splitUnderscores(payment.type().toString()));
        OpiChHelpers.logTerminalAction(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type(type)).transaction_status(LogStatus.INITIATED),
                LogType.TRANSACTION,
                elkLogger);
        // Only locally accessed terminals are refused while a payment runs; terminals accessed any
        // other way start a new payment even if paymentActive is set.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && paymentActive) {
            primaryFlowAlreadyHappening(paymentDelegate);
        } else if (payment.checkAmountNotNullAndPositive()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
        } else {
            // The flag is set on the caller's thread before the worker starts, so a second call
            // made right after this one already sees it.
            paymentActive = true;
            Thread paymentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Held in a local variable, so the instance field stays unchanged and
                    // cancelOngoingPayment cannot reach a payment started here.
                    PaymentStateMachine paymentStateMachine1 = new PaymentStateMachine(serializer,
                            opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
                    paymentStateMachine1.startPayment(payment, cardCircuit, paymentDelegate, socketMode);
                    // Runs only after startPayment returns, so the flag covers the whole run of
                    // the state machine.
                    resetPaymentActive();
                }
            });
            paymentThread.setName("[Thread: Payment]");
            paymentThread.start();
        }
    }

    @Override
    public void payment(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.api.payment.request.Payment payment,
                        final eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate) {
        // Forwards with the request's own card circuit and socket mode.
        payment(terminal, payment, payment.cardCircuit(), delegate, payment.socketMode());
    }

    @Override
    public void payment(final ExternalTerminal terminal, final Payment payment,
                        final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        // Routed through initiatePayment so the state machine is stored in the field, which
        // cancelOngoingPayment reads.
        initiatePayment(terminal, payment, payment.cardCircuit(), delegate, payment.socketMode());
    }

    public void paymentAfterCardRead(final ExternalTerminal terminal, final Payment payment, final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger elkLogger = ElkLogger.instance();
        String type = StringUtils.joinWithSpaces(StringUtils.splitUnderscores(payment.type().toString()));
        elkLogger.log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type(type))
                        .transaction_status(LogStatus.INITIATED)
                        .type(LogType.TRANSACTION)
                        .build()
        );
        // The request is refused only when the terminal has no communication delegate and either a
        // card-read payment or a normal payment is active; with a communication delegate set it
        // always proceeds.
        if (terminal.communicationDelegate() == null && (paymentAfterCardActive || paymentActive)) {
            primaryFlowAlreadyHappening(delegate);
        } else {
            paymentAfterCardActive = true;
            // Unlike the other payment paths, the state machine and its terminal service are
            // created on the calling thread.
            PaymentStateMachine paymentStateMachine = new PaymentStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
            Thread paymentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Skips the card-reading part that startPayment performs and pays directly.
                    paymentStateMachine.directlyStartPayment(payment, delegate);
                    resetPaymentAfterCardActive();
                }
            });
            paymentThread.setName("[Thread: Payment After CardRead]");
            paymentThread.start();
        }
    }

    public void initiatePayment(final ExternalTerminal terminal, final Payment payment, final CardCircuit cardCircuit,
                                 final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate, final SocketMode socketMode) {
        ElkLogger elkLogger = ElkLogger.instance();
        String type = StringUtils.joinWithSpaces(StringUtils.splitUnderscores(payment.type().toString()));
        OpiChHelpers.logTerminalAction(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().transaction_type(type)).transaction_status(LogStatus.INITIATED),
                LogType.TRANSACTION,
                elkLogger);
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && paymentActive) {
            primaryFlowAlreadyHappening(paymentDelegate);
        } else if (!Payment.Type.SALE.equals(payment.type()) && payment.checkAmountNotNullAndPositive()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
        } else {
            paymentActive = true;
            Thread paymentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Writes the shared instance field, so the newest payment started through
                    // initiatePayment replaces the one cancelOngoingPayment will stop.
                    paymentStateMachine = new PaymentStateMachine(serializer,
                            opiServiceFactory.forTerminalCached(terminal, socketFactory),
                            terminal);
                    paymentStateMachine.startPayment(payment, cardCircuit, paymentDelegate, socketMode);
                    resetPaymentActive();
                }
            });
            paymentThread.setName("[Thread: Payment]");
            paymentThread.start();
        }
    }

    public void cancelOngoingPayment() {
        // Does nothing unless a payment is flagged active and a state machine has been stored,
        // either by initiatePayment or by setPaymentStateMachine.
        if (paymentActive && paymentStateMachine != null) {
            paymentStateMachine.stopPayment();
            // Clears the flag right after stopPayment, without waiting for the worker thread; that
            // thread clears it again when startPayment returns.
            paymentActive = false;
        }
    }

    @Override
    public void abort(final ExternalTerminal terminal, final PaymentAdministrationDelegate delegate) {
        ElkLogger elkLogger = ElkLogger.instance();
        elkLogger.log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("abort on same connection"))
                        .terminal_action_status(LogStatus.INITIATED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        // The merchant-abort mark is set before the checks, so it stays set even when the abort is
        // refused below.
        ElkLogger
                .instance()
                .setAbortByMerchant(true);
        // This variant checks the flags for every terminal, whatever its access type; the
        // TerminalDelegate variant checks them only for local terminals.
        if (!paymentActive) {
            notAFlowHappening(delegate);
        } else if (abortActive) {
            secondaryFlowAlreadyHappening(delegate);
        } else {
            abortActive = true;
            AbortStateMachine abortStateMachine = new AbortStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
            Thread abortThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    abortStateMachine.abort(delegate);
                    resetAbortActive();
                    // Ending an abort also releases the card-read payment guard, so a new
                    // paymentAfterCardRead can start.
                    resetPaymentAfterCardActive();
                }
            });
            abortThread.setName("[Thread: Abort]");
            abortThread.start();
        }
    }

    @Override
    public void abort(final ExternalTerminal terminal, final TerminalDelegate delegate) {
        ElkLogger elkLogger = ElkLogger.instance();
        elkLogger.log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("abort on same connection"))
                        .terminal_action_status(LogStatus.INITIATED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        ElkLogger
                .instance()
                .setAbortByMerchant(true);
        // For terminals that are not local, both checks are skipped and an abort thread always
        // starts, even with no payment flagged.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !paymentActive) {
            notAFlowHappening(delegate);
        } else if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && abortActive) {
            secondaryFlowAlreadyHappening(delegate);
        } else {
            abortActive = true;
            AbortStateMachine abortStateMachine = new AbortStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
            Thread abortThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    abortStateMachine.abort(delegate);
                    resetAbortActive();
                    resetPaymentAfterCardActive();
                }
            });
            abortThread.setName("[Thread: Abort]");
            abortThread.start();
        }
    }

    @Override
    public void abortOnNewConnection(final ExternalTerminal terminal,
                                     final eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate delegate) {
        // Sends the abort the same way as abort, through the cached terminal service.
        abort(terminal, delegate);
    }

    @Override
    public void abortOnNewConnection(final ExternalTerminal terminal, final TerminalDelegate delegate) {
        abort(terminal, delegate);
    }

    public void cardRead(final ExternalTerminal terminal,
                         final CardReadDelegate cardReadDelegate,
                         final CardReadRequest cardReadRequest) {
        ElkLogger elkLogger = ElkLogger.instance();
        elkLogger.log(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("card read"))
                        .terminal_action_status(LogStatus.INITIATED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        // No busy flag is checked or set before a card read starts.
        CardReadStateMachine cardReadStateMachine = new CardReadStateMachine(serializer,
                opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal, cardReadRequest);
        Thread cardReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                cardReadStateMachine.readCard(cardReadDelegate);
                // When the read finishes, the thread clears abortActive.
                resetAbortActive();
            }
        });
        cardReadThread.setName("[Thread: Card Read]");
        cardReadThread.start();
    }

    public static void resetPaymentActive() {
        paymentActive = false;
    }

    public static void resetAbortActive() {
        abortActive = false;
    }

	public static void resetPaymentAfterCardActive() {
		paymentAfterCardActive = false;
	}

    /**
     * Static accessors take the service as an argument and give other code direct access to its
     * private fields.
     */
    public static OpiServiceFactory getOpiServiceFactory(PaymentService paymentService) {
        return paymentService.opiServiceFactory;
    }

    public static PaymentStateMachine getPaymentStateMachine(PaymentService paymentService) {
        return paymentService.paymentStateMachine;
    }

    /**
     * Setting a machine here lets cancelOngoingPayment stop it, as long as paymentActive is also
     * set.
     */
    public static void setPaymentStateMachine(PaymentService paymentService, PaymentStateMachine stateMachine) {
        paymentService.paymentStateMachine = stateMachine;
    }
}
