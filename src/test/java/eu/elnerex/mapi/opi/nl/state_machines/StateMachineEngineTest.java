/*
 * Builds a small machine on AbstractRegisterableContextStateMachine to test the engine. Each
 * registered state appends its name to the context's trail and returns either a fixed next state
 * or none. When a state returns none, the connection resolver picks the next state from the
 * terminal message held in the context. Start runs from the initial state, and running the last
 * state fires the stopped listener instead of following that state's own next value. A message
 * that no connection matches leaves the machine where it is, with no stop.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.ABORT_REQUEST;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.ANALYSING_NEW_TERMINAL_MESSAGE;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.PROCESSING_DEVICE_REQUEST;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.PROCESSING_SERVICE_RESPONSE;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.SENDING_SERVICE_REQUEST;
import static eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType.STOPPING_STATE_MACHINE;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import eu.elnerex.mapi.opi.nl.state_machines.AbstractConnectionStateResolver.Connection;
import org.junit.Test;

/** The engine the OPI NL request machines run on: states, connection resolvers and the stop. */
public class StateMachineEngineTest {

    /** What the terminal sent; the resolver's conditions read it. */
    static final class Context {
        /**
         * Records the order of executed states, with the stop listener's marker at the end; the
         * tests compare this list.
         */
        final List<Object> trail = new ArrayList<>();
        String message;
    }

    static final class Machine extends AbstractRegisterableContextStateMachine<OpiNlStateMachineStateType, Machine, Context> {
        Machine(Context context) {
            super(context);
        }

        /**
         * Builds a state that records its name and returns next, or an empty Optional when next is
         * null, which hands the choice to the resolvers.
         */
        private State<OpiNlStateMachineStateType, Context> step(OpiNlStateMachineStateType name, OpiNlStateMachineStateType next) {
            return context -> {
                context.trail.add(name);
                return Optional.ofNullable(next);
            };
        }

        @Override
        public void registerStates(Map<OpiNlStateMachineStateType, State<OpiNlStateMachineStateType, Context>> states) {
            states.put(SENDING_SERVICE_REQUEST, step(SENDING_SERVICE_REQUEST, ANALYSING_NEW_TERMINAL_MESSAGE));
            states.put(ANALYSING_NEW_TERMINAL_MESSAGE, step(ANALYSING_NEW_TERMINAL_MESSAGE, null));
            states.put(PROCESSING_DEVICE_REQUEST, step(PROCESSING_DEVICE_REQUEST, STOPPING_STATE_MACHINE));
            states.put(PROCESSING_SERVICE_RESPONSE, step(PROCESSING_SERVICE_RESPONSE, STOPPING_STATE_MACHINE));
            // This next value would restart the request, yet the run still ends here because this
            // is the last state.
            states.put(STOPPING_STATE_MACHINE, step(STOPPING_STATE_MACHINE, SENDING_SERVICE_REQUEST));
        }

        @Override
        public void registerStateResolvers(List<StateResolver<OpiNlStateMachineStateType, Context>> resolvers) {
            resolvers.add(new AbstractConnectionStateResolver<OpiNlStateMachineStateType, Context>() {
                @Override
                public void registerConnections(List<Connection<OpiNlStateMachineStateType, Context>> list) {
                    // Both conditions match a DeviceRequest, since it also starts with <, and the
                    // test expects the device state, so this connection must stay ahead of the
                    // general one.
                    list.add(Connection.create(ANALYSING_NEW_TERMINAL_MESSAGE, PROCESSING_DEVICE_REQUEST,
                            c -> c.message.startsWith("<DeviceRequest")));
                    list.add(Connection.create(ANALYSING_NEW_TERMINAL_MESSAGE, PROCESSING_SERVICE_RESPONSE,
                            c -> c.message.startsWith("<")));
                    list.add(Connection.create(ABORT_REQUEST, STOPPING_STATE_MACHINE, c -> true));
                }
            });
        }

        @Override
        public OpiNlStateMachineStateType getInitialState() {
            return SENDING_SERVICE_REQUEST;
        }

        @Override
        public OpiNlStateMachineStateType getLastState() {
            return STOPPING_STATE_MACHINE;
        }
    }

    private static Context run(String terminalMessage) {
        Context context = new Context();
        context.message = terminalMessage;
        // The listener is set before start because the whole run completes inside start on this
        // thread, and the trail is read right after it.
        new Machine(context).onStateMachineStoppedListener(() -> context.trail.add("stopped")).start();
        return context;
    }

    @Test
    public void requestRunsThroughResolvedStatesUntilTheLastOneStopsIt() {
        assertEquals(Arrays.asList(SENDING_SERVICE_REQUEST, ANALYSING_NEW_TERMINAL_MESSAGE,
                PROCESSING_DEVICE_REQUEST, STOPPING_STATE_MACHINE, "stopped"), run("<DeviceRequest/>").trail);
        assertEquals(PROCESSING_SERVICE_RESPONSE, run("<CardServiceResponse/>").trail.get(2));
    }

    @Test
    public void noMatchingConnectionLeavesTheMachineWithoutStopping() {
        // garbage matches no connection, so the trail ends after the analysing state and the stop
        // listener is never called.
        assertEquals(Arrays.asList(SENDING_SERVICE_REQUEST, ANALYSING_NEW_TERMINAL_MESSAGE), run("garbage").trail);
    }
}
