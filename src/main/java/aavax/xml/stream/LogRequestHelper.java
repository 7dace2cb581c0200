package aavax.xml.stream;

import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;

/**
 * Fills log requests from a state machine's context and sends them to the ELK log.
 */
public final class LogRequestHelper {
    private LogRequestHelper() {
    }

    /**
     * Sets the protocol from the context's terminal type; without a terminal it is OPI NL.
     */
    public static LogRequest.LogRequestBuilder addContext(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        ExternalTerminal terminal = context.terminal();
        ExternalTerminal.TerminalType type = terminal != null && terminal.terminalType() != null
                ? terminal.terminalType() : ExternalTerminal.TerminalType.ATTENDED_OPI_NL;
        return builder.protocol(type.toString());
    }

    public static LogRequest.LogRequestBuilder applyContext(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        return addContext(context, builder);
    }

    public static LogRequest.LogRequestBuilder withContext(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        return addContext(context, builder);
    }

    /**
     * Logs the request with the given type and returns a new result builder for the caller.
     */
    public static Result.ResultBuilder logRequest(LogRequest.LogRequestBuilder builder, LogType type, ElkLogger logger) {
        logger.log(builder.type(type).build());
        return Result.builder();
    }

    public static Result.ResultBuilder logTerminalAction(LogRequest.LogRequestBuilder builder, LogType type, ElkLogger logger) {
        return logRequest(builder, type, logger);
    }

    public static Result.ResultBuilder logAndCreateResultBuilder(LogRequest.LogRequestBuilder builder, LogType type, ElkLogger logger) {
        return logRequest(builder, type, logger);
    }
}
