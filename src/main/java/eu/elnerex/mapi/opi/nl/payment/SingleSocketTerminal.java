/*
 * Connection manager for a terminal reached over one socket. When the ExternalTerminal already
 * supplies a communication delegate, connecting, listening and socket closing are skipped and
 * writes go through that delegate. Otherwise an OutboundOpiSocket, given this manager as its
 * message sink, is connected, read and written directly. Each direct write first registers a timer
 * for the request, and a timeout closes the connection.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.core.OpiMessageAnalyzer;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.Coder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

class SingleSocketTerminal extends OpiConnectionManager {

    protected final OpiMessageAnalyzer opiMessageAnalyzer;
    /**
     * Fixed at construction by whether the terminal carries a communication delegate. connect,
     * close, isConnected, onWrite and startListeningForMessages branch on it.
     */
    private final boolean terminalConnectionAlreadyEstablished;
    private final OpiSocket channel0Socket;

    public SingleSocketTerminal(ErrorDelegate delegate, ExternalTerminal terminal, ExecutorService executorService, Coder coder) {
        this.opiMessageAnalyzer = new OpiMessageAnalyzer();

        channel0Socket = new OutboundOpiSocket(delegate, terminal, executorService, coder, this);
        if (terminal.communicationDelegate() != null) {
            terminalConnectionAlreadyEstablished = true;
            opiCommunicationDelegate = terminal.communicationDelegate();
        } else {
            terminalConnectionAlreadyEstablished = false;
        }
    }

    @Override
    public void close() {
        super.close();
        if (!terminalConnectionAlreadyEstablished) {
            doClose(channel0Socket);
        }
    }

    @Override
    public void connect() throws IOException {
        if (!terminalConnectionAlreadyEstablished) {
            channel0Socket.connect();
        }
    }

    @Override
    public boolean isConnected() {
        // With a supplied delegate the connection is always reported as up.
        return !terminalConnectionAlreadyEstablished ? channel0Socket.isConnected() : true;
    }

    @Override
    public void onWrite(byte[] message, long okDialogInfoToHostSeconds) {
        try {
            if (!terminalConnectionAlreadyEstablished) {
                //send/save request
                registerAndStartTimer(new String(message), okDialogInfoToHostSeconds);
                channel0Socket.write(message);
            } else {
                opiCommunicationDelegate.write(message);
            }

        } catch (IOException e) {
            // A failed write reports TERMINAL_CONNECTION_LOST to the delegates and closes. An
            // IllegalStateException is only logged, tagged with the request type taken from the
            // message, or null.
            broadcastToDelegates(MAPIError.TERMINAL_CONNECTION_LOST);
            close();
        } catch (IllegalStateException e) {
            ElkLogger.instance().logException(e, opiMessageAnalyzer.extractRequestType(new String(message)).orElse(null));
        }
    }

    @Override
    public void startListeningForMessages() {
        if (!terminalConnectionAlreadyEstablished) {
            channel0Socket.startListeningForMessages();
        }
    }

    @Override
    public void timeOut() {
        super.timeOut();
        //close connection after timeout.
        close();
    }
}
