/*
 * Runnable that, on the executor it is handed to, connects an OpiConnectionManager, starts
 * listening, starts the state machine, and registers a stop listener that closes the socket
 * through the owning StateMachineManager. If connecting or listening throws IOException, the guard
 * is cleared and the failure logged. FAILED_TO_CONNECT_TO_TERMINAL is then reported to the payment
 * delegate on the Android main loop.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.nl.state_machines.StateMachine;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class StateMachineManager$2 implements Runnable {
    final StateMachineManager this$0;
    final StateMachine val$stateMachine;
    final OpiConnectionManager val$opiConnectionManager;
    final ErrorDelegate val$paymentDelegate;
    final AtomicBoolean val$guard;

    public StateMachineManager$2(StateMachineManager stateMachineManager, OpiConnectionManager opiConnectionManager, StateMachine stateMachine, AtomicBoolean guard, ErrorDelegate paymentDelegate) {
        this.this$0 = stateMachineManager;
        this.val$opiConnectionManager = opiConnectionManager;
        this.val$stateMachine = stateMachine;
        this.val$guard = guard;
        this.val$paymentDelegate = paymentDelegate;
    }

    public static void notifyFailedToConnect(ErrorDelegate paymentDelegate) {
        reportConnectionFailure(paymentDelegate);
    }

    public static void notifySocketClose(StateMachineManager$2 runnable, OpiConnectionManager opiConnectionManager) {
        runnable.closeSocket(opiConnectionManager);
    }

    private void closeSocket(OpiConnectionManager opiConnectionManager) {
        StateMachineManager.closeSocketWrapperFor(this.this$0, opiConnectionManager);
    }

    /**
     * Reports the error as a bare MAPIError and as a wrapped Error, the same pair of calls
     * OutboundOpiSocket makes for a lost connection.
     */
    private static void reportConnectionFailure(ErrorDelegate paymentDelegate) {
        MAPIError error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        paymentDelegate.onError(error);
        paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    @Override
    public void run() {
        try {
            val$opiConnectionManager.connect();
            val$opiConnectionManager.startListeningForMessages();
            val$stateMachine.start();
            // Registered only after start returns. A later stop closes the socket and resets
            // paymentActive and ongoingConnectionInfo in the manager.
            val$stateMachine.onStateMachineStoppedListener(() -> closeSocket(val$opiConnectionManager));
        } catch (IOException e) {
            val$guard.set(false);
            MPALogging.log("Failed to connect to the terminal: " + e, e);
            AndroidMainLoopScheduler.instance().execute(() -> reportConnectionFailure(val$paymentDelegate));
        }
    }
}
