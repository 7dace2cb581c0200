/*
 * Sits between one terminal client and any number of listeners. It registers itself as the
 * client's delegate and forwards each connection event and received message to every listener
 * added with addDelegate. sendToTerminal first makes sure a background reader thread is polling
 * the client, so replies are relayed as they arrive. connect and disconnect interrupt that reader,
 * and the next send starts a new one.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpiService implements Channel0Client.Delegate {

    private Thread receiverThread;

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while a callback loop
     * runs; each loop sees the list as it was when it began.
     */
    private final List<Channel0Client.Delegate> delegates = new CopyOnWriteArrayList<>();

    private final Channel0Client terminalClient;

    public OpiService(Channel0Client terminalClient) {
        this.terminalClient = terminalClient;
        this.terminalClient.delegate(this);
    }

    private void notifyDelegates(String message) {
        delegates.forEach(delegate -> delegate.received(message));
    }

    /**
     * Starts a new reader only if none exists, the old one has ended, or it has been interrupted
     * but not yet stopped; otherwise the running reader is reused. The reader is named after the
     * caller, so a send from "main" starts "Reader (main)".
     */
    private void waitForResponse() {
        if (this.receiverThread == null ||
                !this.receiverThread.isAlive() ||
                this.receiverThread.isInterrupted()) {
            this.receiverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Interruption and connection state are checked only between messages, so a
                    // reader stops after its current wait returns.
                    while (!Thread.currentThread().isInterrupted() &&
                            OpiService.this.terminalClient.isConnected()) {
                        String response = OpiService.this.terminalClient.waitForNextMessage();
                        if (response != null) {
                            relayToDelegates(OpiService.this, response);
                        }
                    }
                }
            });
            this.receiverThread.setName("Reader (" + Thread.currentThread().getName() + ")");
            this.receiverThread.start();
        }
    }

    public void addDelegate(Channel0Client.Delegate delegate) {
        delegates.add(delegate);
    }

    public void connect() {
        terminalClient.connect();
        // Interrupting here makes the next sendToTerminal start a fresh reader for the new
        // connection.
        if (receiverThread != null && receiverThread.isAlive()) {
            receiverThread.interrupt();
        }
    }

    @Override
    public void connected() {
        delegates.forEach(Channel0Client.Delegate::connected);
    }

    @Override
    public void connectionFailed() {
        delegates.forEach(Channel0Client.Delegate::connectionFailed);
    }

    @Override
    public void connectionLost() {
        delegates.forEach(Channel0Client.Delegate::connectionLost);
    }

    public void disconnect() {
        if (receiverThread != null && receiverThread.isAlive()) {
            receiverThread.interrupt();
        }
        terminalClient.disconnect();
    }

    public boolean isConnected() {
        return terminalClient.isConnected();
    }

    @Override
    public void received(String message) {
        delegates.forEach(delegate -> delegate.received(message));
    }

    public void removeDelegate(Channel0Client.Delegate delegate) {
        delegates.remove(delegate);
    }

    public void sendToTerminal(String xml) {
        waitForResponse();
        terminalClient.send(xml);
    }

    @Override
    public void t2Timeout() {
        delegates.forEach(Channel0Client.Delegate::t2Timeout);
    }

    private static void relayToDelegates(OpiService opiService, String response) {
        opiService.notifyDelegates(response);
    }
}
