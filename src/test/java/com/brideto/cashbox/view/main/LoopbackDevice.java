package com.brideto.cashbox.view.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BiFunction;

/**
 * A device on 127.0.0.1 (ephemeral port) for the tests: it keeps every byte it receives and, given
 * a responder, answers each read with the bytes the responder returns (null: nothing). It stops by
 * itself after 30 s.
 */
public final class LoopbackDevice implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** responder: (bytes received so far, bytes of this read) -> answer or null */
    public LoopbackDevice(BiFunction<byte[], byte[], byte[]> responder) throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(1000);
        Thread thread = new Thread(() -> serve(responder), "loopback-device");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void serve(BiFunction<byte[], byte[], byte[]> responder) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(200);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[4096];
                while (System.currentTimeMillis() < end && !server.isClosed()) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (n < 0) {
                        break;
                    }
                    byte[] chunk = java.util.Arrays.copyOf(buffer, n);
                    byte[] all;
                    synchronized (received) {
                        received.write(chunk, 0, n);
                        all = received.toByteArray();
                    }
                    byte[] answer = responder == null ? null : responder.apply(all, chunk);
                    if (answer != null) {
                        out.write(answer);
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // accept timed out or the peer went away: wait for the next connection
            }
        }
    }

    /** Waits up to timeoutMillis for at least minBytes, then returns all bytes received so far. */
    public byte[] awaitBytes(int minBytes, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                if (received.size() >= minBytes) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
