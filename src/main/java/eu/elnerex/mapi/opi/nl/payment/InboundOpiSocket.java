/*
 * Accepts terminal connections as a server on a single port and pairs each accepted connection
 * with one reply. connect() must run first because it creates the server socket that the reader
 * thread accepts on. startListeningForMessages() starts that thread. For each accepted connection,
 * the thread queues the connection's streams and hands one decoded message to the
 * OpiConnectionManager on the executor. write() takes the oldest queued connection and sends the
 * encoded reply on it, so replies go out in the order the connections arrived. Failures reach the
 * ErrorDelegate through the Android main loop.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.core.OpiSocket;
import eu.elnerex.mapi.opi.nl.util.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class InboundOpiSocket implements OpiSocket {
    /**
     * Holds connections that are waiting for a reply, oldest first. With 10 connections pending,
     * add() throws IllegalStateException; the reader's general catch then reports a lost
     * connection and closes the socket.
     */
    private final Queue<ConnectionInformation> connectionQueue = new ArrayBlockingQueue<>(10);
    private final Coder coder;
    private final ExecutorService executorService;
    private final ErrorDelegate paymentDelegate;
    private final int port;
    private final OpiConnectionManager opiConnectionManager;

    private ServerSocket channel1ServerSocket;
    private Thread channel1TerminalMessageReader;


    public InboundOpiSocket(ErrorDelegate paymentDelegate,
            int port,
            ExecutorService executorService,
            Coder coder,
            OpiConnectionManager opiConnectionManager
    ) {
        this.coder = coder;
        this.executorService = executorService;
        this.paymentDelegate = paymentDelegate;
        this.port = port;
        this.opiConnectionManager = opiConnectionManager;
    }

    /**
     * The latch is counted down just before each accept(). Only the first countdown releases the
     * waiter, because later ones on a zero count have no effect.
     */
    private Thread createTerminalMessageReader(CountDownLatch latch) {
        return new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        boolean running = true;
                        // Exits on interrupt or when a catch clears running. accept() itself does
                        // not react to interrupt, so close() also closes the server socket.
                        while (!Thread.currentThread().isInterrupted() && running) {
                            try {
                                MPALogging.log("Waiting for channel 1 terminal connection");
                                latch.countDown();

                                final Socket socket = channel1ServerSocket.accept();

                                MPALogging.log("Channel 1: terminal connected");

                                OutputStream outputStream = socket.getOutputStream();
                                InputStream inputStream = socket.getInputStream();

                                // Queued before the decode task runs, so a reply written in
                                // response to this message finds this connection at the head of
                                // the queue.
                                connectionQueue.add(new ConnectionInformation(inputStream, outputStream));

                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Decodes exactly one message per connection; the
                                            // stream is not read again after this.
                                            byte[] message = coder.decodeMessage(inputStream);
                                            opiConnectionManager.newTerminalMessageArrived(message);
                                        } catch (Exception e) {
                                            MPALogging.log("Error when new terminal message arrived: " + e, e);
                                            // The error is reported on the Android main loop, not
                                            // on the executor thread.
                                            AndroidMainLoopScheduler.instance().execute(() -> invokeSocketIssueHandler());
                                        }
                                    }

                                    private void invokeSocketIssueHandler() {
                                        paymentDelegate.onError(MAPIError.SOCKET_CONNECTION_ISSUE);
                                        paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SOCKET_CONNECTION_ISSUE));
                                    }
                                });
                            } catch (SocketException e) {
                                MPALogging.log("Channel 1 server socket closed");
                                opiConnectionManager.cancelAllTimers();
                                running = false;
                            } catch (Exception e) {
                                MPALogging.log("Failed to handle a message received from the terminal on Channel 1:", e);
                                AndroidMainLoopScheduler.instance().execute(() -> invokeConnectionLostHandler());
                                opiConnectionManager.cancelAllTimers();
                                close();
                                running = false;
                            }
                        }
                    }
                }, "Channel 1 message reader");
    }

    /**
     * Static entry points that let outside code send the same two error notifications this class
     * sends itself.
     */
    public static void broadcastTerminalConnectionLost(InboundOpiSocket socket) {
        socket.invokeConnectionLostHandler();
    }

    public static void broadcastSocketIssue(InboundOpiSocket socket) {
        socket.paymentDelegate.onError(MAPIError.SOCKET_CONNECTION_ISSUE);
        socket.paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SOCKET_CONNECTION_ISSUE));
    }

    /**
     * Each error goes to the delegate twice: once as the plain MAPIError and once wrapped in an
     * Error result.
     */
    private void invokeConnectionLostHandler() {
        paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
        paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
    }

    @Override
    public void close() {
        // The thread is interrupted so its loop ends. Closing the server socket also wakes the
        // accept() call that is blocking it.
        channel1TerminalMessageReader.interrupt();
        opiConnectionManager.doClose(channel1ServerSocket);
    }

    @Override
    public void connect() throws IOException {
        // NB: only one ServerSocket is established when acting as server!
        channel1ServerSocket = new ServerSocket(port);
    }

    @Override
    public boolean isConnected() {
        // True only between a successful connect() and close().
        return channel1ServerSocket != null && channel1ServerSocket.isBound() && !channel1ServerSocket.isClosed();
    }

    @Override
    public void startListeningForMessages() {
        CountDownLatch latch = new CountDownLatch(1);
        channel1TerminalMessageReader = createTerminalMessageReader(latch);
        channel1TerminalMessageReader.start();
        try {
            // Wait until the reader thread is about to accept terminal connections
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        // remove() throws NoSuchElementException if no connection is waiting, so a write needs a
        // connection accepted earlier.
        ConnectionInformation connection = connectionQueue.remove();
        if (connection.channel1InputStream != null) {
                connection.channel1OutputStream.write(coder.encodeMessage(data));
                connection.channel1OutputStream.flush();
        } else {
            MPALogging.log("Failed to send message to terminal using channel 1: no OutputStream available");
            AndroidMainLoopScheduler.instance().execute(() -> invokeConnectionLostHandler());
        }
    }

    public class ConnectionInformation {
        private final InputStream channel1InputStream;
        private final OutputStream channel1OutputStream;

        public ConnectionInformation(InputStream channel1InputStream, OutputStream channel1OutputStream) {
            this.channel1InputStream = channel1InputStream;
            this.channel1OutputStream = channel1OutputStream;
        }
    }
}
