/*
 * Base for OPI state machines that hand terminal output to a TerminalOutputDelegate. displayOutput
 * reads the text lines of the current device request and, depending on the request's target,
 * schedules them for the cashier or the customer display on the Android main loop. It then moves
 * straight to SEND_DEVICE_RESPONSE without waiting for that display work. latchCountdown counts an
 * optional latch down and, once the latch is at zero, processes the received message instead.
 */
package eu.elnerex.mapi.opi.de.payment;

import app.group.MappingFunction;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public abstract class OpiOutputStateMachine<D extends TerminalOutputDelegate> extends OpiStateMachine {
    protected final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();
    protected D delegate;
    protected CountDownLatch latch;
    private XmlSerializer serializer;

    public OpiOutputStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    public void displayOutput() {
        List<String> textLines = deviceRequest.output().textLines();
        // With null or empty text lines nothing is scheduled, but the machine still advances.
        if (textLines != null && !textLines.isEmpty()) {
            if (this.deviceRequest.isOutDeviceTargetCashierDisplay()) {
                // The display call is handed to the main loop scheduler rather than made directly
                // here.
                androidMainLoopSchedulerInstance.execute(() -> a(this, textLines));
            } else if (this.deviceRequest.isOutDeviceTargetCustomerDisplay()) {
                androidMainLoopSchedulerInstance.execute(() -> b(this));
            }
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    public void latchCountdown() {
        if (latch != null) {
            // A latch already at zero makes this call handle the stored response; a null latch
            // makes the call do nothing.
            if (latch.getCount() != 0) latch.countDown();
            else handleMessageReceived();
        }
    }

    /**
     * Shows the lines on the cashier display; also the entry point MultiPurposeCallback calls.
     */
    public static void a(OpiOutputStateMachine machine, List textLines) {
        machine.delegate.showTerminalOutput(textLines);
        // The delegate gets the raw lines first, then the same lines mapped with
        // MappingFunction(4), read again from the request rather than from the parameter.
        machine.delegate.showTerminalOutputLines((List) machine.deviceRequest.output().textLines().stream().map(new MappingFunction(4)).collect(Collectors.toList()));
    }

    /**
     * Shows the request's lines on the customer display; also the entry point CallbackDispatcher
     * calls.
     */
    public static void b(OpiOutputStateMachine machine) {
        machine.delegate.showOnCustomerDisplay((List) machine.deviceRequest.output().textLines().stream().map(new MappingFunction(4)).collect(Collectors.toList()));
    }
}
