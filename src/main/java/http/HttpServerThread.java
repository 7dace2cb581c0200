/*
 * Runs one listening server on its own thread: run opens a plain or TLS server socket,
 * acceptConnections accepts clients while running is true and queues each as an HttpConnection on
 * the pool, and the pool is then shut down with up to 30 seconds for pending requests. The wake
 * lock is held for the thread's whole life. Clearing running stops the loop within about one
 * 5-second accept timeout.
 */
package http;

import android.annotation.SuppressLint;
import android.os.PowerManager;

import app.log.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HttpServerThread extends Thread {

    public final AtomicBoolean running = new AtomicBoolean(true);
    public final Map handlers;
    public final byte[] keyStore;
    public final char[] keyStorePassword;
    public final int port;
    public final PowerManager.WakeLock wakeLock;
    /**
     * Pool of 1 core and up to 10 threads with a 50-slot queue: extra threads start only once the
     * queue is full, and when all 10 are busy and 50 connections wait, execute throws
     * RejectedExecutionException, which acceptConnections catches and logs.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 120, TimeUnit.SECONDS, new ArrayBlockingQueue(50));

    public HttpServerThread(HashMap handlers, byte[] keyStore, char[] keyStorePassword, int port, PowerManager.WakeLock wakeLock) {
        this.handlers = handlers;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.port = port;
        this.wakeLock = wakeLock;
    }

    /**
     * Returns a plain ServerSocket unless both key store bytes and password are given. Otherwise
     * the BKS key store supplies both the key material and the trust anchors under the same
     * password, and checked security exceptions are wrapped in IOException so run's catch logs
     * them as a setup failure.
     */
    public static ServerSocket createServerSocket2(int entryPort, byte[] entryKeyStore, char[] entryKeyStorePassword) throws IOException {
        if (entryKeyStore == null || entryKeyStorePassword == null) {
            return new ServerSocket(entryPort);
        }
        // Return HTTPS server socket
        try (ByteArrayInputStream keyStoreIs = new ByteArrayInputStream(entryKeyStore)) {
            // Get keystore
            final KeyStore keyStore = KeyStore.getInstance("BKS"); //$NON-NLS-1$
            keyStore.load(keyStoreIs, entryKeyStorePassword);
            // Get trust manager
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // Get key manager
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, entryKeyStorePassword);

            // Get SSL context
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2"); //$NON-NLS-1$
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

            // Return server socket
            return sslContext.getServerSocketFactory().createServerSocket(entryPort);
        } catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | CertificateException e) {
            // Failed
            throw new IOException("Could not create secure socket (" + e.getMessage() + ").", e); //$NON-NLS-1$
        }
    }

    public final void acceptConnections(ServerSocket serverSocket) {
        while (running.get()) {
            try {
                Socket entrySocket = serverSocket.accept();
                // Each read on the connection times out after 2 seconds, so a stalled client makes
                // processRequest return without a response instead of holding a pool thread.
                entrySocket.setSoTimeout(2000);
                AppLogger.warn("HttpServerThread.run: request received on port " + port + ".");

                // hand connection over to the worker pool and wait for next connection
                AppLogger.warn("HttpServerThread.run: create and start HttpRequestHandlingThread.");
                // secure is true whenever a key store was supplied.
                executor.execute(new HttpConnection(entrySocket, null, handlers, keyStore != null));
            } catch (SocketTimeoutException ste) {
                AppLogger.warn("HttpServerThread.run: no new conncetions for 5000 ms, continue waiting.");
            } catch (Exception e) {
                AppLogger.wtfException("HttpServerThread.run: exception during accept.", e);
            }
        }
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public final void run() {
        final ThreadPoolExecutor myExecutor = executor;
        AppLogger.warn("HttpServerThread.run: " + (keyStore == null ? "HTTP" : "HTTPS") + " server thread started on port " + port + ".");
        // Acquired before the socket is opened and released in finally on every path, including a
        // failed socket setup.
        wakeLock.acquire();
        try (ServerSocket serverSocket = createServerSocket2(port, keyStore, keyStorePassword)) {
            serverSocket.setSoTimeout(5000);
            acceptConnections(serverSocket);
            myExecutor.shutdown();
            // shutdown accepts no new work but lets queued and running connections finish; after
            // 30 seconds the thread stops waiting and only logs.
            if (myExecutor.awaitTermination(30, TimeUnit.SECONDS) == false) {
                AppLogger.error("HttpServerThread.run: terminating executor timed out. Some request seems to be stuck.");
            }
        } catch (InterruptedException ie) {
            // nothing to do
        } catch (Exception e) {
            AppLogger.wtfException("HttpServerThread.run: setting up server socket failed.", e);
        } finally {
            wakeLock.release();
            AppLogger.warn("HttpServerThread.run: server thread stopping.");
        }
    }

}
