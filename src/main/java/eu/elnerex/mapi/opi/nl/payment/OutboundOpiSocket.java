/*
 * Owns the outbound TCP connection to an external terminal. connect opens the socket and its
 * streams. startListeningForMessages starts a dedicated single-thread reader that decodes frames
 * with the Coder and hands each message to the given executor, which passes it on to the
 * OpiConnectionManager. write encodes and flushes outgoing bytes on the caller's thread. close
 * stops the reader and lets the connection manager release the socket and streams. connect must
 * run before startListeningForMessages or write, since both use the streams it sets.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.Coder;
import eu.elnerex.mapi.opi.terminalDiscovery.AbstractTerminalDiscoveryService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OutboundOpiSocket implements OpiSocket {

    /**
     * Created anew by each startTerminalMessageReader call. Its shutdown state doubles as the stop
     * condition of the read loop.
     */
    private ExecutorService channel0TerminalMessageReader;
    private final ExecutorService executorService;
    private final OpiConnectionManager opiConnectionManager;
    private final Coder coder;
    private final ErrorDelegate delegate;
    private final ExternalTerminal terminal;
    private Socket channel0Socket;
    private InputStream channel0InputStream;
    private OutputStream channel0OutputStream;

    public OutboundOpiSocket(ErrorDelegate delegate, ExternalTerminal terminal, ExecutorService executorService, Coder coder,
                             OpiConnectionManager opiConnectionManager) {
        this.delegate = delegate;
        this.terminal = terminal;
        this.executorService = executorService;
        this.coder = coder;
        this.opiConnectionManager = opiConnectionManager;
    }

    /**
     * Static entry used by DispatchingRunnable's default type to route a decoded message into this
     * socket's connection manager.
     */
    public static void onMessageDecoded(OutboundOpiSocket socket, byte[] message) {
        socket.forwardMessage(message);
    }

    private void forwardMessage(byte[] message) {
        opiConnectionManager.newTerminalMessageArrived(message);
    }

    private void startTerminalMessageReader() {
        channel0TerminalMessageReader = Executors.newSingleThreadExecutor();
        channel0TerminalMessageReader.execute(() -> {
            try {
                while (!channel0TerminalMessageReader.isShutdown()) {
                    byte[] message = coder.decodeMessage(channel0InputStream);
                    if (message != null && message.length == 0 && opiConnectionManager.errorDelegates() != null && opiConnectionManager.errorDelegates().size() != 0) {
                        // An empty message while the first error delegate is declared inside an
                        // AbstractTerminalDiscoveryService subclass aborts the connection.
                        ErrorDelegate errorDelegate = opiConnectionManager.errorDelegates().get(0);
                        // getGenericSuperclass is compared exactly. Only a direct,
                        // non-parameterized subclass of AbstractTerminalDiscoveryService matches.
                        if (errorDelegate.getClass().getEnclosingClass() != null
                                && errorDelegate.getClass().getEnclosingClass().getGenericSuperclass() != null
                                && AbstractTerminalDiscoveryService.class.equals(errorDelegate.getClass().getEnclosingClass().getGenericSuperclass())) {
                            throw new RuntimeException("Abort connection to non existing terminal");
                        }
                    }
                    // The message is captured in the lambda, so delivery happens on the executor
                    // and the reader can return to decoding. With a same-thread executor, delivery
                    // runs on the reader thread.
                    executorService.execute(() -> forwardMessage(message));
                }
            } catch (RuntimeException e) {
                // A failure after close has shut the reader down is ignored. Otherwise the
                // delegate gets TERMINAL_CONNECTION_LOST in both enum and Error form, timers are
                // cancelled and the whole connection is closed.
                if (!channel0TerminalMessageReader.isShutdown()) {
                    delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                    delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
                    opiConnectionManager.cancelAllTimers();
                    opiConnectionManager.close();
                }
            }
        });
    }

    @Override
    public void close() {
        if (channel0TerminalMessageReader != null) {
            channel0TerminalMessageReader.shutdownNow();
        }
        opiConnectionManager.doClose(channel0Socket, channel0InputStream, channel0OutputStream);
    }

    @Override
    public void connect() throws IOException {
        channel0Socket = new Socket(terminal.ipAddress(), terminal.port());
        channel0OutputStream = channel0Socket.getOutputStream();
        channel0InputStream = channel0Socket.getInputStream();
    }

    @Override
    public boolean isConnected() {
        // True only after connect succeeded and before the socket is closed.
        return channel0Socket != null && channel0Socket.isConnected() && !channel0Socket.isClosed();
    }

    @Override
    public void startListeningForMessages() {
        startTerminalMessageReader();
    }

    @Override
    public void write(byte[] message) throws IOException {
        channel0OutputStream.write(coder.encodeMessage(message));
        channel0OutputStream.flush();
    }
}
