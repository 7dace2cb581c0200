/*
 * Unattended variant of the card UID read flow: it keeps the base request and result handling and
 * only adds display handling, forwarding customer display texts and cashier terminal lines to the
 * token service delegate, with static entry points letting callback objects reach the private
 * single-line display method.
 */
package eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import app.group.MappingFunction;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class UnattendedReadUIDStateMachine extends ReadUIDStateMachine {

    // Entry point used by the callback object handed to the cashier display request
    public static void displayCashierLine(UnattendedReadUIDStateMachine machine, String text) {
        machine.showCashierLine(text);
    }

    private void showCashierLine(String text) {
        context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(text));
    }



    /**
     * Customer display texts are forwarded only when the device request carries customer display
     * output.
     */
    @Override
    public void handleCustomerDisplay() {
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    /**
     * Shows the mapped text lines when both output and lines are present, then hands any result of
     * the cashier display device request processing to a dispatch consumer bound to this machine,
     * built with a different selector than in the attended variant.
     */
    @Override
    public void handleDisplayCashier() {
        if (ValueChecks.hasValue(context().deviceRequest().output()) && ValueChecks.hasValue(context().deviceRequest().output().textLines())) {
            context().tokenServiceDelegate().showTerminalOutputLines(
                            (List) context().deviceRequest().output().textLines().stream()
                                    .map(new MappingFunction(14))
                                    .collect(Collectors.toList())
                    );
        }
        processCashierDisplayOutputDeviceRequest().ifPresent(new DispatchConsumer(9, this));
    }



    public static class Builder extends ReadUIDStateMachine.Builder {
        @Override
        public UnattendedReadUIDStateMachine createConstruction() {
            return new UnattendedReadUIDStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(UnattendedReadUIDStateMachine machine, String text) {
        displayCashierLine(machine, text);
    }
}
