/*
 * Routes each payment-terminal administration request to its own state machine. Each path logs an
 * INITIATED terminal-action record, builds the state machine from the shared serializer and a
 * terminal service from opiServiceFactory, and hands the machine's entry call to the inherited run
 * together with a label. Most public methods are one-line delegations, and several overloads
 * differ only in delegate type but reach the same helper. Payment recovery is the involved path:
 * recoverPayment may cancel an ongoing payment and wait 1000 ms. It then repeats the last message
 * through a proxy delegate, which keeps the first result, checks its request ID, fetches the last
 * ticket after 5000 ms, and reports the kept result when the ticket flow finishes. The state
 * shared across calls is the lazily created singleton and the proxyTerminalDelegate field, which
 * always holds the most recently built recovery proxy.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.OpiDEApi;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.CardReadStateMachine;
import eu.elnerex.mapi.opi.de.payment.PaymentService;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.callTMS.CallTMSStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.checkPassword.CheckPasswordStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo.ElmeVersionInfoStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.FactoryResetStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.ResetToFactorySettingsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.initialisation.InitialisationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications.OAMServerApplicationsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.onlineAgent.TerminalCommandStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.repeat.RepeatLastPaymentStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem.RetrieveTerminalMenuItemStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.serviceMenu.ServiceMenuStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.startup.StartUpStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.StatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.terminalOperation.TerminalOperationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.ticket.RetrieveLastTicketStateMachine;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import text.util.StringUtils;

/**
 * Implements two interfaces, OpiDEApi and OpiAdministrationApi, so some requests (initialisation,
 * status, startup, reprintLastTicket, repeatLastMessage, reconciliationWithClosure) appear as
 * overloads taking different delegate types; the helpers take TerminalDelegate, so every delegate
 * type passed to them must be assignable to it.
 */
public class PaymentAdministrationService extends BaseService implements OpiDEApi, OpiAdministrationApi {

    /**
     * Filled on the first call to instance(); the constructors are public, so instances built
     * directly exist independently of this one.
     */
    private static PaymentAdministrationService instance;
    /**
     * Supplies the terminal service handed to each state machine; every helper uses forTerminal
     * except returnMifareUID, which uses forTerminalCached.
     */
    private final OpiServiceFactory opiServiceFactory;
    /**
     * Overwritten every time proxyTerminalDelegate(...) builds a recovery proxy; the delayed
     * ticket request reads it through getProxyTerminalDelegate when the timer fires, so it gets
     * whichever proxy was built last.
     */
    private TerminalDelegate proxyTerminalDelegate;

    /**
     * Static accessor called from the proxy's timer task to fetch the current proxy from the
     * field.
     */
    public static TerminalDelegate getProxyTerminalDelegate(PaymentAdministrationService paymentAdministrationService) {
        return paymentAdministrationService.proxyTerminalDelegate;
    }

    /**
     * Casts the wrapped result to PaymentResult and compares its requestId with equals, so
     * result() must be a PaymentResult (otherwise ClassCastException) and its requestId must be
     * non-null (otherwise NullPointerException); a null paymentRequestId simply yields false.
     */
    private boolean areRequestIdsEqual(PaymentAdministrationResult paymentAdministrationResult, String paymentRequestId) {
        return ((PaymentResult) paymentAdministrationResult.result()).requestId().equals(paymentRequestId);
    }

    /**
     * Static bridge so the anonymous proxy can reach the private comparison on an explicit
     * instance.
     */
    public static boolean isRequestIdEqual(PaymentAdministrationService paymentAdministrationService, PaymentAdministrationResult result, String paymentRequestId) {
        return paymentAdministrationService.areRequestIdsEqual(result, paymentRequestId);
    }

    /**
     * Static bridge invoked from the 1000 ms timer task in recoverPayment to start the actual
     * recovery.
     */
    public static void recoverPaymentFor(PaymentAdministrationService paymentAdministrationService, ExternalTerminal terminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        paymentAdministrationService.doRecoverPayment(terminal, paymentRequestId, terminalDelegate);
    }

    /**
     * Static bridge used by returnMifareUID to build the CardReadDelegate adapter.
     */
    public static CardReadDelegate createReadMifareUIDDelegate(PaymentAdministrationService paymentAdministrationService, TokenDelegate delegate) {
        return paymentAdministrationService.proxyReadMifareUIDDelegate(delegate);
    }

    /**
     * Shared pattern for every helper below: build a TERMINAL_ACTION log entry with status
     * INITIATED and the terminal's protocol added by OpiChHelpers, log it, then create the state
     * machine and pass its entry call to run with a label; here both initialisation overloads
     * arrive.
     */
    private void doInitialise(ExternalTerminal terminal, TerminalDelegate TerminalDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("initialise"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        InitialisationStateMachine runner = new InitialisationStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.initialize(TerminalDelegate), "Initialisation");
    }

    /**
     * The log's action type is the agent description passed through splitByCharType and
     * joinWithSpaces, while the raw description is used as the run label; the request and agent
     * both go into the TerminalCommandStateMachine.
     */
    private void doOnlineAgent(ExternalTerminal terminal, TerminalDelegate delegate, TerminalCommandRequest request, Agent agent) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(agent.description()))))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        TerminalCommandStateMachine runner = new TerminalCommandStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, request, agent);
        run(() -> runner.onlineAgent(delegate), agent.description());
    }

    /**
     * The flag selects both the logged action type and the state machine's behaviour: true gives
     * "period closing" (periodClosing and both reconciliationWithClosure overloads), false gives
     * "transaction overview" (transactionOverview).
     */
    private void doReconciliation(ExternalTerminal terminal, TerminalDelegate delegate, boolean withTransactionStatusRequest) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type(withTransactionStatusRequest ? "period closing" : "transaction overview"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        ReconciliationStateMachine runner = new ReconciliationStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), withTransactionStatusRequest, terminal);
        run(() -> runner.reconciliate(delegate), "ReconciliationWithClosure");
    }

    /**
     * Logs the INITIATED "recover payment" record, then runs the repeat-last-message flow with a
     * freshly built proxy instead of the caller's delegate; returnLastMessage logs its own "repeat
     * last message" INITIATED record, so one recovery writes two initiated entries.
     */
    private void doRecoverPayment(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate proxyTerminalDelegate){
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder logRequest = LogRequest.builder().terminal_action_type("recover payment");
        logRequest = OpiChHelpers.addTerminalProtocol(terminal, logRequest);
        logRequest.terminal_action_status(LogStatus.INITIATED);
        OpiChHelpers.logTerminalAction(logRequest, LogType.TERMINAL_ACTION, logger);
        // The proxy is built before returnLastMessage runs, so the field already points at it when
        // any callback of this recovery arrives.
        returnLastMessage(terminal, proxyTerminalDelegate(terminal, paymentRequestId, proxyTerminalDelegate));
    }

    /**
     * Used by both startup overloads; the delegate is forwarded unchanged to
     * StartUpStateMachine.startup.
     */
    private void doStartup(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("startup"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        StartUpStateMachine runner = new StartUpStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.startup(delegate), "Startup");
    }

    /**
     * Shares TerminalOperationStateMachine with doTerminalOperation but passes a
     * TerminalAdministrationOperationType; its description feeds both the spaced log text and the
     * run label.
     */
    private void doTerminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate delegate, TerminalAdministrationOperationType terminalAdministrationOperationType) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(terminalAdministrationOperationType.description()))))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        TerminalOperationStateMachine runner = new TerminalOperationStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, terminalAdministrationOperationType);
        run(() -> runner.terminalOperation(delegate), terminalAdministrationOperationType.description());
    }

    /**
     * The log text comes from requestType.value() while the run label uses requestType.toString(),
     * so the two can differ.
     */
    private void doTerminalOperation(ExternalTerminal terminal, TerminalDelegate delegate, RequestType requestType) {

        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(requestType.value()))))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        TerminalOperationStateMachine runner = new TerminalOperationStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, requestType);
        run(() -> runner.terminalOperation(delegate), requestType.toString());
    }

    /**
     * Static bridge the proxy's timer task uses to start the last-ticket retrieval.
     */
    public static void returnLastTicketFor(PaymentAdministrationService paymentAdministrationService, ExternalTerminal terminal, TerminalDelegate delegate) {
        paymentAdministrationService.returnLastTicket(terminal, delegate);
    }

    /**
     * On the first call builds the service with the no-argument constructor (XmlSerializer and a
     * new OpiServiceFactoryImpl); every later call returns that same object.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) instance = new PaymentAdministrationService();
        return instance;
    }

    /**
     * Adapts CardReadDelegate callbacks onto a TokenDelegate so Mifare UID reads report through
     * the token interface.
     */
    private CardReadDelegate proxyReadMifareUIDDelegate(TokenDelegate tokenDelegate) {
        return new CardReadDelegate() {

            @Override
            public void cardUID(String uid) {
                tokenDelegate.cardUID(uid);
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                tokenDelegate.onError(error);
            }

            @Override
            public void onFailure(ResultState resultState) {
                // A failure state becomes an onError carrying READ_MIFARE_UID_FAILED and a
                // TokenResult holding that state, so token callers see failures only through
                // onError.
                tokenDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(
                        MAPIError.READ_MIFARE_UID_FAILED,
                        TokenResult.builder().state(resultState).build()
                ));
            }

            @Override
            public void onSuccess(CardReadResult cardReadResult) {
                // Only the state of the card-read result is copied into the TokenResult.
                tokenDelegate.onTokenSuccess(TokenResult.builder().state(cardReadResult.state()).build());
            }
        };
    }

    /**
     * Builds a delegate that forwards most callbacks unchanged but intercepts onError and
     * onPaymentAdministrationSuccess to carry the recovered payment across the repeat-last-message
     * and last-ticket flows; it is also stored in the field.
     */
    private TerminalDelegate proxyTerminalDelegate(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        // One-element array used as a mutable slot, since the anonymous class may only capture
        // effectively final locals; it keeps the first success result this proxy receives.
        PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];
        // Assigns the field and returns the new proxy in the same expression.
        return proxyTerminalDelegate = new TerminalDelegate() {
            @Override
            public void askCustomerSignature(SignatureDelegate.SignatureAsked signatureAsked) {
                terminalDelegate.askCustomerSignature(signatureAsked);
            }

            @Override
            public void eReceipt(EReceiptRequest api) {
                terminalDelegate.eReceipt(api);
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                // Every error reaching this proxy logs a COMPLETED "recover payment" record before
                // being routed.
                ElkLogger logger = ElkLogger.instance();
                LogRequest.LogRequestBuilder logRequest = LogRequest.builder().terminal_action_type("recover payment");
                logRequest = OpiChHelpers.addTerminalProtocol(terminal, logRequest);
                // Logs the state of the error's result, or FAILURE when the error carries no
                // result.
                logRequest.terminal_action_result((error.result() != null ? error.result().state() : ResultState.FAILURE).toString());
                logRequest.terminal_action_status(LogStatus.COMPLETED);
                OpiChHelpers.logTerminalAction(logRequest, LogType.TERMINAL_ACTION, logger);

                // Without a remembered payment the error is forwarded untouched (the final else).
                if (paymentAdministrationResult[0] != null) {
                    if (error.result() instanceof PaymentAdministrationResult) {
                        // With a payment remembered and a FAILURE PaymentAdministrationResult in
                        // the error, the caller receives onPaymentAdministrationSuccess with the
                        // remembered result instead of the error.
                        if (ResultState.FAILURE.equals(error.result().state())) {
                            terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                        } else {
                            ((PaymentAdministrationResult) error.result()).result(paymentAdministrationResult[0]);
                            terminalDelegate.onError(error);
                        }
                    } else {
                        if (error.result() == null) {
                            // An error with no result gets a new FAILURE
                            // PaymentAdministrationResult wrapping the remembered payment, so the
                            // caller still receives it.
                            PaymentAdministrationResult result = PaymentAdministrationResult.failure(ResultState.FAILURE);
                            result.result(paymentAdministrationResult[0]);
                            error.result(result);
                            terminalDelegate.onError(error);
                        } else {
                            // A result of another type is forwarded unchanged, without the
                            // remembered payment.
                            terminalDelegate.onError(error);
                        }
                    }
                } else {
                    terminalDelegate.onError(error);
                }
            }

            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult api) {
                // Only the first success is stored; for example, a first result A whose request ID
                // matches starts the ticket timer, and a later success B from the ticket flow logs
                // B's state but hands A to the caller.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = api;
                    // Requires api.result() to be a PaymentResult, because the comparison casts
                    // it.
                    if (PaymentAdministrationService.isRequestIdEqual(PaymentAdministrationService.this, api, paymentRequestId)) {
                        // retrieve the last ticket through this proxy after a delay
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own background thread after 5000 ms and
                                // reads the proxy from the field rather than capturing this
                                // object, so a recovery started in the meantime would receive
                                // these callbacks instead.
                                returnLastTicketFor(PaymentAdministrationService.this, terminal, getProxyTerminalDelegate(PaymentAdministrationService.this));
                            }
                        }, 5000);
                    } else {
                        // On a request-ID mismatch the log entry has an empty action type and
                        // result REQUEST_ID_NOT_EQUAL; the slot stays filled, so any later success
                        // on this proxy takes the branch below.
                        ElkLogger logger = ElkLogger.instance();
                        LogRequest.LogRequestBuilder logRequest = LogRequest.builder().terminal_action_type("");
                        logRequest = OpiChHelpers.addTerminalProtocol(terminal, logRequest);
                        logRequest.terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                                .terminal_action_status(LogStatus.COMPLETED);
                        OpiChHelpers.logTerminalAction(logRequest, LogType.TERMINAL_ACTION, logger);
                        terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }
                } else {
                    // Second and later successes log the new result's state but forward the stored
                    // first result, which completes the recovery for the caller.
                    ElkLogger logger = ElkLogger.instance();
                    LogRequest.LogRequestBuilder logRequest = LogRequest.builder().terminal_action_type("recover payment");
                    logRequest = OpiChHelpers.addTerminalProtocol(terminal, logRequest);
                    logRequest.terminal_action_result(api.state().toString());
                    logRequest.terminal_action_status(LogStatus.COMPLETED);
                    OpiChHelpers.logTerminalAction(logRequest, LogType.TERMINAL_ACTION, logger);

                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                }
            }

            // This and the following receipt, journal, signature and output callbacks pass
            // straight through, so prints produced during recovery reach the caller's delegate.
            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt api) {
                terminalDelegate.printCustomerReceiptAndSignature(api);
            }

            @Override
            public void printDccOffer(PaymentReceipt api) {
                terminalDelegate.printDccOffer(api);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt api) {
                terminalDelegate.printJournalReceipt(api);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt api) {
                terminalDelegate.printMerchantReceiptAndSignature(api);
            }

            @Override
            public void showTerminalOutput(List<String> output) {
                terminalDelegate.showTerminalOutput(output);
            }

            @Override
            public void showTerminalOutputLines(List<TextLine> output) {
                terminalDelegate.showTerminalOutputLines(output);
            }

            @Override
            public void storeEJournal(String journal) {
                terminalDelegate.storeEJournal(journal);
            }
        };
    }

    /**
     * The updateFile string is passed to CallTMSStateMachine unchanged.
     */
    private void returnCallTMS(ExternalTerminal terminal, TerminalDelegate delegate, String updateFile) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("call tms"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        CallTMSStateMachine runner = new CallTMSStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), updateFile, terminal);
        run(() -> runner.callTMS(delegate), "CallTMS");
    }

    /**
     * Serves checkPassword; same log-then-run pattern with CheckPasswordStateMachine.
     */
    private void returnCheckPassword(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("check password"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        CheckPasswordStateMachine runner = new CheckPasswordStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.checkPassword(delegate), "CallTMS");
    }

    /**
     * Serves elmeVersionInfo through ElmeVersionInfoStateMachine.
     */
    private void returnElmeVersionInfo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("elme version info"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        ElmeVersionInfoStateMachine runner = new ElmeVersionInfoStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.elmeVersionInfo(terminalDelegate), "ElmeVersionInfo");
    }

    /**
     * Uses FactoryResetStateMachine, whereas resetToFactorySettings uses
     * ResetToFactorySettingsStateMachine; both call factoryReset on their runner.
     */
    @Deprecated
    private void returnFactoryReset(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("factory reset"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        FactoryResetStateMachine runner = new FactoryResetStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.factoryReset(terminalDelegate), "FactoryReset");
    }

    /**
     * Reached from repeatLastMessage, repeatLastPaymentResult and, with the proxy as delegate,
     * from doRecoverPayment.
     */
    private void returnLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("repeat last message"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        RepeatLastPaymentStateMachine runner = new RepeatLastPaymentStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.repeatLastPayment(delegate), "RepeatLastPaymentResult");
    }

    /**
     * Reached from reprintLastTicket, retrieveLastTicket and from the proxy's delayed ticket
     * request.
     */
    private void returnLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("retrieve last ticket"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        RetrieveLastTicketStateMachine runner = new RetrieveLastTicketStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.retrieveLastTicket(delegate), "RetrieveLastTicket");
    }

    private void returnMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("read mifare uid"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // Asks for a contactless read only, with chip and magnetic stripe off and readMifareUID
        // on.
        CardReadRequest request = CardReadRequest.builder()
                .chip(false)
                .contactless(true)
                .magneticStripe(false)
                .readMifareUID(true)
                .build();

        // Differs from the other helpers by using forTerminalCached and a CardReadStateMachine;
        // the token delegate is wrapped by the adapter before the read starts.
        CardReadStateMachine runner = new CardReadStateMachine(serializer, opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal, request);
        run(() -> runner.readCard(createReadMifareUIDDelegate(PaymentAdministrationService.this, tokenDelegate)), "Read Mifare UID");
    }

    /**
     * Serves oamServerApplications through OAMServerApplicationsStateMachine.
     */
    private void returnOAMServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("oam server application"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        OAMServerApplicationsStateMachine runner = new OAMServerApplicationsStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.oamServerApplications(delegate), "OAMServerList");
    }

    /**
     * Serves resetToFactorySettings; same log-then-run pattern.
     */
    private void returnResetToFactorySettings(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("reset to factory settings"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        ResetToFactorySettingsStateMachine runner = new ResetToFactorySettingsStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.factoryReset(terminalDelegate), "FactoryReset");
    }

    /**
     * Serves startServiceMenu through ServiceMenuStateMachine.
     */
    private void returnStartServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("service menu"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        ServiceMenuStateMachine runner = new ServiceMenuStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.serviceMenu(delegate), "ServiceMenu");
    }

    /**
     * All three status overloads end here with their delegate passed unchanged.
     */
    private void returnStatus(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("status"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        StatusStateMachine runner = new StatusStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.status(delegate), "LogStatus");
    }

    /**
     * The menu item string is handed to runner.menu together with the delegate, not to the
     * constructor.
     */
    private void returnTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String terminalMenuItem) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("retrieve terminal menu item"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        RetrieveTerminalMenuItemStateMachine runner = new RetrieveTerminalMenuItemStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.menu(terminalDelegate, terminalMenuItem), "RetrieveTerminalMenuItem");
    }

    @Override
    public void callTMS(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String updateFile) {
        returnCallTMS(terminal, terminalDelegate, updateFile);
    }

    /**
     * Builds its state machine inline instead of through a helper, and reports to a
     * CardReaderStatusDelegate rather than a TerminalDelegate.
     */
    @Override
    public void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate CardReaderStatusDelegate) {
        ElkLogger.instance().log(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                        .terminal_action_type("card reader status"))
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        CardReaderStatusStateMachine runner = new CardReaderStatusStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(() -> runner.cardReaderStatus(CardReaderStatusDelegate), "CardReaderStatus");
    }

    @Override
    public void checkPassword(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnCheckPassword(terminal, terminalDelegate);
    }

    @Override
    public void elmeVersionInfo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnElmeVersionInfo(terminal, terminalDelegate);
    }

    @Override
    public void initialisation(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    @Override
    public void factoryReset(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnFactoryReset(terminal, terminalDelegate);
    }

    @Override
    public void oamServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnOAMServerApplications(terminal, delegate);
    }

    /**
     * Same reconciliation with the flag set to true as reconciliationWithClosure.
     */
    @Override
    public void periodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, true);
    }

    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        returnMifareUID(terminal, tokenDelegate);
    }

    @Override
    public void reconciliationWithClosure(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        doReconciliation(terminal, delegate, true);
    }

    /**
     * When cutPreviousConnection returns true, the ongoing payment in the PaymentService singleton
     * is cancelled and recovery starts on a Timer thread 1000 ms later; otherwise recovery starts
     * immediately on the calling thread.
     */
    @Override
    public void recoverPayment(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        if (terminal.cutPreviousConnection()) {
            PaymentService.instance().cancelOngoingPayment();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    recoverPaymentFor(PaymentAdministrationService.this, terminal, paymentRequestId, terminalDelegate);
                }
            }, 1000);
        } else {
            doRecoverPayment(terminal, paymentRequestId, terminalDelegate);
        }
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnLastMessage(terminal, delegate);
    }

    /**
     * Takes the PaymentAdministrationDelegate from the eu.elnerex.mapi.opi package and shares the
     * repeat-last-message flow with repeatLastMessage.
     */
    @Override
    public void repeatLastPaymentResult(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate API_delegate) {
        returnLastMessage(terminal, API_delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void resetToFactorySettings(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnResetToFactorySettings(terminal, terminalDelegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate TerminalDelegate, String terminalMenuItem) {
        returnTerminalMenuItem(terminal, TerminalDelegate, terminalMenuItem);
    }

    @Override
    public void startServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnStartServiceMenu(terminal, delegate);
    }

    @Override
    public void startup(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnStatus(terminal, delegate);
    }

    @Override
    public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate terminalDelegate, TerminalAdministrationOperationType terminalAdministrationOperationType) {
        doTerminalAdministrationOperation(terminal, terminalDelegate, terminalAdministrationOperationType);
    }

    @Override
    public void terminalCommand(ExternalTerminal terminal, TerminalDelegate delegate, TerminalCommandRequest request, Agent agent) {
        doOnlineAgent(terminal, delegate, request, agent);
    }

    /**
     * RequestType.valueOf needs a RequestType constant named exactly like
     * terminalOperationType.toString(); any other name throws IllegalArgumentException.
     */
    @Override
    public void terminalOperation(ExternalTerminal terminal, TerminalDelegate terminalDelegate, TerminalOperationType terminalOperationType) {
        doTerminalOperation(terminal, terminalDelegate, RequestType.valueOf(terminalOperationType.toString()));
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // Uses a fixed request type, so only the reconciliation-with-closure ticket is reprinted.
        doTerminalOperation(terminal, terminalDelegate, RequestType.TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE);
    }

    @Override
    public void transactionOverview(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // Passes false, so the log and state machine run the transaction overview instead of a
        // closing.
        doReconciliation(terminal, terminalDelegate, false);
    }

    @Override
    public void initialisation(ExternalTerminal terminal, TerminalDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    @Override
    public void reconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, true);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate API_delegate) {
        returnLastMessage(terminal, API_delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate API_delegate) {
        returnLastTicket(terminal, API_delegate);
    }

    @Override
    public void startup(ExternalTerminal terminal, TerminalDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void status(ExternalTerminal terminal, PaymentAdministrationDelegate API_delegate) {
        returnStatus(terminal, API_delegate);
    }

    /**
     * Constructor with injected socket, service and terminal-client factories, all passed to
     * BaseService or kept here.
     */
    public PaymentAdministrationService(SocketFactory socketFactory,
                                        OpiServiceFactory opiServiceFactory,
                                        TerminalClientFactory terminalClientFactory) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = opiServiceFactory;
    }

    /**
     * Used by instance(); only the serializer goes to BaseService, and the service factory is a
     * new OpiServiceFactoryImpl.
     */
    public PaymentAdministrationService() {
        super(XmlSerializer.instance());
        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * Overload for the eu.elnerex.mapi.opi delegate type; behaves like the other reprintLastTicket
     * variants.
     */
    @Override
    public void reprintLastTicket(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate API_delegate) {
        returnLastTicket(terminal, API_delegate);
    }

    /**
     * Overload for the eu.elnerex.mapi.opi delegate type; the same status flow as the other two.
     */
    @Override
    public void status(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate API_delegate) {
        returnStatus(terminal, API_delegate);
    }
}
