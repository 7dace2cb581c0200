/*
 * Shared base for OPI connections that tracks who receives errors and incoming messages, and
 * enforces the T2 response timeout. createOpiCommunicationDelegate() registers an error delegate
 * and returns a writer. That writer forwards to the subclass's onWrite(), which can arm a timer
 * with registerAndStartTimer(). newTerminalMessageArrived() cancels the matching timer and fans
 * the bytes out to the registered callbacks. If a timer fires first, timeOut() broadcasts
 * RESPONSE_TIMEOUT once, and from then on all incoming messages are dropped.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.OpiMessageAnalyzer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OpiConnectionManager implements Closeable {
    protected final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();
    protected OpiCommunicationDelegate opiCommunicationDelegate;
    /**
     * Copy-on-write lists let delegates be added while another thread is iterating; each loop sees
     * a snapshot.
     */
    private final List<ErrorDelegate> errorDelegates = new CopyOnWriteArrayList<>();
    private final List<OpiCommunicationDelegate.MessageCallback> communicationDelegatesCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set only by timeOut() and never cleared, so one timeout silences this instance for good.
     */
    private final AtomicBoolean timeoutFlag = new AtomicBoolean(false);
    /**
     * Separate slots let an abort request's timer and a regular request's timer be pending at the
     * same time.
     */
    private volatile TimerTask regularT2Timer = null;
    private volatile TimerTask abortT2Timer = null;
    private volatile Timer timer = null;
    private StateMachineManager stateMachineManager;

    public OpiConnectionManager() {
    }

    public void broadcastToDelegates(MAPIError error) {
        for (ErrorDelegate errorDelegate : errorDelegates) {
            try {
                errorDelegate.onError(error);
                errorDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
            } catch (Exception e) {
                MPALogging.log("Delegate failed to properly handle error message", e);
            }
        }
    }

    public void cancelAllTimers() {
        if (regularT2Timer != null) {
            regularT2Timer.cancel();
            regularT2Timer = null;
            MPALogging.log("Cancelled REGULAR T2 timer");
        }
        if (abortT2Timer != null) {
            abortT2Timer.cancel();
            abortT2Timer = null;
            MPALogging.log("Cancelled ABORT T2 timer");
        }
        if (stateMachineManager != null) {
            // Also clears the state machine's abort flag, so the next abort can start fresh.
            stateMachineManager.abortActive().set(false);
        }
    }

    /**
     * Cancels T2 timer that must be either REGULAR or ABORT
     */
    public void cancelTimer(String message) {
        // Uses the same test as registerAndStartTimer(), so a card-service abort request cancels
        // only the ABORT slot, and any other message cancels only the REGULAR slot.
        if (opiMessageAnalyzer.isCardServiceMessage(message) && opiMessageAnalyzer.isAbortRequest(message)) {
            if (abortT2Timer != null) {
                abortT2Timer.cancel();
                abortT2Timer = null;

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                MPALogging.log("Cancelled ABORT T2 timer");
            }
        } else {
            if (regularT2Timer != null) {
                regularT2Timer.cancel();
                regularT2Timer = null;

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                MPALogging.log("Cancelled REGULAR T2 timer");
            }
        }
    }

    @Override
    public void close() {
        cancelAllTimers();
        // After close(), no callbacks or error delegates remain to be notified.
        communicationDelegatesCallbacks.clear();
        errorDelegates.clear();
    }

    public abstract void connect() throws IOException;

    public OpiCommunicationDelegate  createOpiCommunicationDelegate(ErrorDelegate delegate, final long t2Timeout) {
        // Each call adds the delegate again. Registering the same delegate twice means it receives
        // every broadcast twice.
        errorDelegates.add(delegate);

        return new OpiCommunicationDelegate() {
            @Override
            public void newMessage(MessageCallback messageCallback) {
                communicationDelegatesCallbacks.add(messageCallback);
            }

            @Override
            public void write(byte[] data) {
                // Every write carries this delegate's t2Timeout to the subclass.
                OpiConnectionManager.this.onWrite(data, t2Timeout);
            }
        };
    }

    public void doClose(Closeable ...closeables
    ) {
        for (Closeable closeable : closeables) {
            // Null entries are skipped, and a failing close() is logged so the rest are still
            // closed.
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    MPALogging.log("Failed to close resource " + e, e);
                }
            }
        }
    }

    public List<ErrorDelegate> errorDelegates() {
        return errorDelegates;
    }


    public abstract boolean isConnected();

    public void newTerminalMessageArrived(byte[] messageBytes) {
        if (!timeoutFlag.get()) {
            // new String uses the platform default charset. A zero-length message still cancels a
            // timer but is not passed to the callbacks.
            cancelTimer(new String(messageBytes));

            if (messageBytes.length != 0) {
                for (OpiCommunicationDelegate.MessageCallback callback : communicationDelegatesCallbacks) {
                    callback.message(messageBytes);
                }
            }
        }
    }

    public abstract void onWrite(final byte[] bytes, final long timeout);

    public void registerAndStartTimer(String message, long millis) {
        TimerTask task = new TimerTask() {
            public void run() {
                timeOut();
            }
        };

        // Arming an ABORT timer while one is already pending throws IllegalStateException; the
        // same applies to REGULAR. Example: with millis 30000, timeOut() runs after 30 s unless a
        // matching message arrives first.
        if (opiMessageAnalyzer.isCardServiceMessage(message) && opiMessageAnalyzer.isAbortRequest(message)) {
            if (abortT2Timer != null) {
                throw new IllegalStateException("Can not set abort T2 timer twice");
            }
            timer = new Timer("Abort timer");
            abortT2Timer = task;
            MPALogging.log("Started ABORT T2 timer");
        } else {
            if (regularT2Timer != null) {
                throw new IllegalStateException("Can not set regular T2 timer twice");
            }
            timer = new Timer("Regular action timer");
            regularT2Timer = task;
            MPALogging.log("Started REGULAR T2 timer");
        }
        timer.schedule(task, millis);
    }

    public abstract void startListeningForMessages();

    public void setStateMachineManager(StateMachineManager stateMachineManager) {
        this.stateMachineManager = stateMachineManager;
    }

    public void timeOut() {
        // If the timeout has not been handled already, do it now
        if (timeoutFlag.compareAndSet(false, true)) {
            broadcastToDelegates(MAPIError.RESPONSE_TIMEOUT);
        }
    }
}
