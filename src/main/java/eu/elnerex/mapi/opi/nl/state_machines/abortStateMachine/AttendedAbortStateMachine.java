/*
 * Attended variant of the abort flow: it keeps the base request and result conversion, does
 * nothing on a successful device response, and its administration flow builder creates a fresh
 * instance.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

public class AttendedAbortStateMachine
        extends AbortStateMachine {

    @Override
    public void handleSuccessDeviceResponse() {
        // Intentionally left empty.
    }

    public static class Builder
            extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<AbortStateMachine, AttendedAbortStateMachine.Builder, CardServiceResponse> {

        @Override
        public AttendedAbortStateMachine createConstruction() {
            return new AttendedAbortStateMachine();
        }
    }
}
