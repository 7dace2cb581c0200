/*
 * Starts payment state machines and holds two AtomicBoolean flags, paymentActive and abortActive,
 * which callers read and set. One startStateMachine family connects a given OpiConnectionManager
 * on the executor through StateMachineManager$2 before starting the machine. The other reuses the
 * connection in ongoingConnectionInfo and starts only if it is up. Failures found here are posted
 * to the ErrorDelegate on the Android main loop. A stop clears abortActive, or, for a freshly
 * connected machine, closes the socket and clears paymentActive and the stored info.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Logger;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StateMachine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMachineManager {

    private final AtomicBoolean paymentActive = new AtomicBoolean(false);
    private final AtomicBoolean abortActive = new AtomicBoolean(false);
    /**
     * Must be set before the reused-connection startStateMachine is called, since that method
     * dereferences it. closeSocket resets it to null.
     */
    private volatile OngoingConnectionInformation ongoingConnectionInfo;

    /**
     * These static forwarders let lambdas and other classes reach the private methods; each passes
     * its arguments on unchanged.
     */
    public static void runStartMachine(StateMachineManager manager, AbstractStateMachine stateMachine, ErrorDelegate paymentDelegate) {
        manager.startMachine(stateMachine, paymentDelegate);
    }

    public static void notifyConnectionNotEstablished(ErrorDelegate paymentDelegate) {
        reportConnectionNotEstablished(paymentDelegate);
    }

    public static void notifyMachineStopped(StateMachineManager manager) {
        manager.resetAbortActive();
    }

    public static void notifyFailedToConnect(ErrorDelegate paymentDelegate) {
        reportFailedToConnect(paymentDelegate);
    }

    public static void closeSocketWrapperFor(StateMachineManager manager, OpiConnectionManager opiConnectionManager) {
        manager.closeSocket(opiConnectionManager);
    }

    /**
     * The finally block clears paymentActive and the stored connection info even when close
     * throws, so a failed close still frees the manager for a new payment.
     */
    private void closeSocket(OpiConnectionManager opiConnectionManager) {
        try {
            opiConnectionManager.close();
        }finally {
            paymentActive.set(false);
            ongoingConnectionInfo = null;
        }
    }

    private void resetAbortActive() {
        abortActive.set(false);
    }

    private void startMachine(AbstractStateMachine stateMachine, ErrorDelegate paymentDelegate) {
        try {
            stateMachine.start();
            // Registered after start returns. A stop then clears abortActive, the same effect as
            // notifyMachineStopped.
            stateMachine.onStateMachineStoppedListener(() -> abortActive.set(false));
        } catch(Exception ex){
            MPALogging.log("Failed to connect to the terminal: " + ex, ex);
            AndroidMainLoopScheduler.instance().execute(() -> reportFailedToConnect(paymentDelegate));
        }
    }

    private static void reportFailedToConnect(ErrorDelegate paymentDelegate) {
        // Unlike StateMachineManager$2, only the wrapped Error form is sent.
        paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL));
    }

    private static void reportConnectionNotEstablished(ErrorDelegate paymentDelegate) {
        paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error((MAPIError.CONNECTION_TO_TERMINAL_NOT_YET_ESTABLISHED_BY_PRIMARY_FLOW)));
    }

    public AtomicBoolean abortActive() {
        return abortActive;
    }

    public Logger createLogger() {
        Logger logger = new Logger() {
            @Override
            public void log(LogLevel logLevel, String message) {
                MPALogging.log(message);
            }
        };
        return logger;
    }

    public StateMachineManager ongoingConnectionInfo(OngoingConnectionInformation ongoingConnectionInfo) {
        this.ongoingConnectionInfo = ongoingConnectionInfo;
        return this;
    }

    public AtomicBoolean paymentActive() {
        return paymentActive;
    }

    public void startStateMachine(AbstractStateMachine stateMachine, ExecutorService reusedExecutorService,
                                  ErrorDelegate paymentDelegate) {
        // Only the stored connection's state is checked. When it is down, abortActive is cleared
        // at once, CONNECTION_TO_TERMINAL_NOT_YET_ESTABLISHED_BY_PRIMARY_FLOW is reported, and no
        // machine starts.
        if(ongoingConnectionInfo.getOpiConnectionManager().isConnected()){
            reusedExecutorService.execute(() -> startMachine(stateMachine, paymentDelegate));
        }else{
            abortActive.set(false);
            MPALogging.log("Failed to connect to the terminal");
            AndroidMainLoopScheduler.instance().execute(() -> reportConnectionNotEstablished(paymentDelegate));
        }
    }

    public OngoingConnectionInformation ongoingConnectionInfo() {
        return ongoingConnectionInfo;
    }

    public void startStateMachine(ExecutorService reusedExecutorService, final StateMachine stateMachine, final OpiConnectionManager opiConnectionManager, final ErrorDelegate paymentDelegate, AtomicBoolean guard) {
        // The guard is shared with the runnable, which sets it false if connecting fails.
        reusedExecutorService.execute(new StateMachineManager$2(this, opiConnectionManager, stateMachine, guard, paymentDelegate));
    }

    public void startStateMachine(ExecutorService reusedExecutorService, StateMachine opiStateMachine,
                                  OpiConnectionManager opiConnectionManager, ErrorDelegate paymentDelegate) {
        // Passes a new guard that no caller holds.
        startStateMachine(reusedExecutorService, opiStateMachine, opiConnectionManager, paymentDelegate, new AtomicBoolean());
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void a(StateMachineManager manager, AbstractStateMachine stateMachine, ErrorDelegate paymentDelegate) {
        // Forwards unchanged to runStartMachine and so to startMachine.
        runStartMachine(manager, stateMachine, paymentDelegate);
    }
}
