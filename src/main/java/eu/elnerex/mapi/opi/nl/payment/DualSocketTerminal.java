/*
 * Manages a terminal link either over two sockets or over a communication delegate the terminal
 * already supplies. With a supplied delegate, connecting, listening and socket closing are
 * skipped, and every write goes to that delegate. Otherwise an outbound socket and an inbound
 * socket on the terminal's compatibility port are connected and listened on together. Each write
 * is timed before sending; card-service messages go to the outbound socket and all others to the
 * inbound one.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.OpiLengthCoder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

class DualSocketTerminal extends OpiConnectionManager {

    private final OpiSocket channel0Socket;
    private final OpiSocket channel1ServerSocket;
    /**
     * Fixed at construction by whether the terminal supplies a delegate; every method below
     * branches on it.
     */
    private final boolean terminalConnectionAlreadyEstablished;

    public DualSocketTerminal(
            ErrorDelegate errorDelegate,
            ExternalTerminal terminal,
            ExecutorService executorService) {
        // Both sockets are created even in delegate mode, but this class then never connects,
        // listens on or closes them.
        channel0Socket = new OutboundOpiSocket(errorDelegate, terminal, executorService, new OpiLengthCoder(), this);
        channel1ServerSocket = new InboundOpiSocket(errorDelegate, terminal.compatibilityPort(), executorService, new OpiLengthCoder(), this);
        if (terminal.communicationDelegate() != null) {
            terminalConnectionAlreadyEstablished = true;
            this.opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            terminalConnectionAlreadyEstablished = false;
        }
    }

    @Override
    public void close() {
        // The manager's own close runs first in both modes; only then are the self-owned sockets
        // closed.
        super.close();
        if (!terminalConnectionAlreadyEstablished) {
            doClose(channel0Socket, channel1ServerSocket);
        }
    }

    @Override
    public void connect() throws IOException {
        if (!terminalConnectionAlreadyEstablished) {
            channel0Socket.connect();
            channel1ServerSocket.connect();
        }
    }

    @Override
    public boolean isConnected() {
        if (!terminalConnectionAlreadyEstablished) {
            return channel0Socket.isConnected() && channel1ServerSocket.isConnected();
        }

        // With a supplied delegate, the link is reported as connected without any check.
        return true;
    }

    @Override
    public void onWrite(byte[] data, long timeSentInMillis) {
        try {
            // The timer is registered before routing so that it covers the send. On IOException
            // the delegates receive TERMINAL_CONNECTION_LOST and the link is closed. An
            // IllegalStateException is only logged, together with the extracted request type, or
            // null if none can be extracted.
            registerAndStartTimer(new String(data), timeSentInMillis);
            if (!terminalConnectionAlreadyEstablished) {
                if (opiMessageAnalyzer.isCardServiceMessage(new String(data))) {
                    channel0Socket.write(data);
                } else {
                    channel1ServerSocket.write(data);
                }
            } else {
                opiCommunicationDelegate.write(data);
            }
        } catch (IOException e) {
            broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
            close();
        } catch (IllegalStateException e) {
            ElkLogger.instance().logException(e, opiMessageAnalyzer.extractRequestType(new String(data)).orElse(null));
        }
    }

    @Override
    public void startListeningForMessages() {
        if (!terminalConnectionAlreadyEstablished) {
            channel0Socket.startListeningForMessages();
            channel1ServerSocket.startListeningForMessages();
        }
    }

    @Override
    public void timeOut() {
        // The connection is closed after the manager's own timeout handling, which means the
        // sockets are closed only when they are self-owned.
        super.timeOut();
        close();
    }
}
