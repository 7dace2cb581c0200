/*
 * A single Consumer that stands in for many callbacks. caseIndex picks which handler runs, target
 * is the object it works on, and the accepted value is cast to the type that case expects: a List,
 * Boolean, Message2, String or ColorTriple. If the index, target and value do not belong together,
 * accept fails with a ClassCastException. Any index outside 0 to 16 falls to the default case,
 * which treats the target as a PaymentMethodEditDialog.
 */
package com.brideto.devicedriverlib.drivers;

import app.pelsavio.DisplayTask;

import com.brideto.cashbox.view.eximport.ExImportActivity;

import app.externalorder2.ExternalOrderEditDialog;
import app.files2.Message2;
import app.model.tse.AlertDialog;
import app.network.ColorTriple;
import app.network.NetworkHttpRequest;
import app.settings4.BasicSettingsGeneralFragment;
import app.settings4.PaymentMethodEditDialog;
import app.ui.helpers.AppUtils;
import ui.peripherals.ScalePeripheralFragment;

import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachineOld;
import eu.elnerex.mapi.opi.nl.state_machines.CardFinancialAdviceStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardValidationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PreAuthorisationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.AttendedReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.UnattendedReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachineOld;
import eu.elnerex.mapi.opi.terminalDiscovery.AbstractTerminalDiscoveryService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer {
    /**
     * Fixed at construction and selects the case in accept; the target's runtime class must fit
     * the cast for that case.
     */
    public final int caseIndex;
    public final Object target;

    public DispatchConsumer(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        int caseIndex = this.caseIndex;
        Object target = this.target;
        switch (caseIndex) {
            case 0:
                // Passes the loaded address list on to the dialog's static handler.
                AddressSelectionDialog_AbstractDeviceList.onAddressListLoaded((AddressSelectionDialog_AbstractDeviceList) target, (List) o);
                return;
            case 1:
                {
                    ExImportActivity activity = (ExImportActivity) target;
                    Boolean value = (Boolean) o;
                    int i = ExImportActivity.MODE_UNSET;
                    // Unboxing means a null value throws NullPointerException; the view refreshes
                    // only on true.
                    if (value) {
                        activity.updateViewState();
                    }
                    return;
                }
            case 2:
                {
                    ExternalOrderEditDialog dialog = (ExternalOrderEditDialog) target;
                    Message2 message = (Message2) o;
                    // The wait dialog is dismissed whatever the outcome. On a warning or error, a
                    // toast is shown and the edit dialog stays open; otherwise the edit dialog
                    // closes.
                    AlertDialog waitDialog = dialog.waitDialog;
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    if (message.isWarningOrError()) {
                        AppUtils.showMessageToast(dialog.getContext(), message, 0);
                    } else {
                        dialog.dismiss();
                    }
                    return;
                }
            case 3:
                // Cases 3 to 12 each forward the received String to a static handler on the
                // matching state machine or discovery service.
                CardDetectionStateMachine.g((CardDetectionStateMachine) target, (String) o);
                return;
            case 4:
                CardDetectionStateMachineOld.f((CardDetectionStateMachineOld) target, (String) o);
                return;
            case 5:
                CardFinancialAdviceStateMachine.e((CardFinancialAdviceStateMachine) target, (String) o);
                return;
            case 6:
                CardValidationStateMachine.i((CardValidationStateMachine) target, (String) o);
                return;
            case 7:
                PreAuthorisationStateMachine.e((PreAuthorisationStateMachine) target, (String) o);
                return;
            case 8:
                AttendedReadUIDStateMachine.e((AttendedReadUIDStateMachine) target, (String) o);
                return;
            case 9:
                UnattendedReadUIDStateMachine.e((UnattendedReadUIDStateMachine) target, (String) o);
                return;
            case 10:
                UnattendedAbortStateMachine.e((UnattendedAbortStateMachine) target, (String) o);
                return;
            case 11:
                UnattendedAbortStateMachineOld.e((UnattendedAbortStateMachineOld) target, (String) o);
                return;
            case 12:
                AbstractTerminalDiscoveryService.a((AbstractTerminalDiscoveryService) target, (String) o);
                return;
            case 13:
                {
                    ((ArrayList) target).add((String) o);
                    return;
                }
            case 14:
                {
                    ScalePeripheralFragment fragment = (ScalePeripheralFragment) target;
                    // The Boolean is cast but not used: the callback simulates a button click
                    // whatever it carries. Cases 16 and default do the same.
                    Boolean value = (Boolean) o;
                    fragment.softwareUpdateButton.performClick();
                    return;
                }
            case 15:
                {
                    NetworkHttpRequest request = (NetworkHttpRequest) target;
                    ColorTriple colors = (ColorTriple) o;
                    // Clears the busy flag before posting, so a new request can begin while the
                    // result is shown on the main thread.
                    request.busy.set(false);
                    NetworkHttpRequest.mainHandler.post(new DisplayTask(request, colors, 9));
                    return;
                }
            case 16:
                {
                    BasicSettingsGeneralFragment fragment = (BasicSettingsGeneralFragment) target;
                    Boolean value = (Boolean) o;
                    fragment.updateButton.performClick();
                    return;
                }
            default:
                {
                    // Catches every index not listed above, not only 17.
                    PaymentMethodEditDialog dialog = (PaymentMethodEditDialog) target;
                    Boolean value = (Boolean) o;
                    dialog.softwareUpdateButton.performClick();
                    return;
                }
        }
    }
}
