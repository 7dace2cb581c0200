package eu.elnerex.mapi.opi.nl.payment;

import java.util.concurrent.ExecutorService;

import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.util.OpiLengthCoder;
import eu.elnerex.mapi.opi.nl.util.OpiNlCoder;

/**
 * Builds the connection to a terminal: one socket for a single-socket terminal (both channels
 * framed on it) or when only channel 0 is wanted, otherwise channel 0 and the channel 1 server
 * socket.
 */
public final class ConnectionManager {

    /** Which of the terminal's channels are used. */
    public enum ChannelSelector {
        BOTH,
        CHANNEL_0_ONLY
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate delegate, ExternalTerminal terminal,
                                                     ExecutorService executorService, OpiDialect dialect) {
        return getConnectionManager(delegate, terminal, executorService, dialect, ChannelSelector.BOTH);
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate delegate, ExternalTerminal terminal,
                                                     ExecutorService executorService, OpiDialect dialect,
                                                     ChannelSelector selector) {
        boolean singleSocket = terminal.socketMode() == ExternalTerminal.SocketMode.SINGLE_SOCKET;
        if (singleSocket) {
            return new SingleSocketTerminal(delegate, terminal, executorService, new OpiNlCoder());
        }
        if (selector == ChannelSelector.CHANNEL_0_ONLY) {
            return new SingleSocketTerminal(delegate, terminal, executorService, new OpiLengthCoder());
        }
        return new DualSocketTerminal(delegate, terminal, executorService);
    }
}
