/*
 * Manages a printer link over two TCP connections to one IPv4 address: a main channel on port 9100
 * and a status channel on port 26100, each with its own socket, buffered streams, connect thread,
 * send thread and receive thread, all started by the constructor. sendData opens the main channel
 * and attaches a new ring buffer to the writer and status threads. keepAlive later reopens either
 * channel once its last recorded exchange is too old, and onStatusChange stamps the time of each
 * finished exchange. Sends and receives hand work to the worker threads and poll their completion
 * flags against a deadline. Each teardown removes the address:port entry from openPorts under
 * portLock before closing streams and sockets; port index 1 means the status channel and channel
 * values 6 and 12 select it for sends.
 */
package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import eu.elnerex.mapi.opi.ch.a_2;
import frame.FrameHeader;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import lombok.SneakyThrows;

/**
 * Inherited state used here includes portLock, openPorts, sendLock, bufferLock, statusLock,
 * writerThread, statusThread, receiveBuffer and the connect state written through setConnectState.
 */
public final class TcpManager extends ManagerBase {
    /**
     * Static, so the main-channel connect waits of every TcpManager instance share one monitor;
     * sendData and prepareConnect wait on it until connectThread reports completion.
     */
    public static final Object connectLock = new Object();
    /**
     * Static monitor for the status-channel connect wait in prepareConnect, shared by all
     * instances in the same way as connectLock.
     */
    public static final Object statusConnectLock = new Object();

    /**
     * Held for each status-channel receive, so receiveBytes and waitThreadsIdle never drive
     * statusReceiveThread at the same time.
     */
    public final Object receiveLock2 = new Object();
    /**
     * Serializes sends on the status channel in sendBuffered; main-channel sends use the inherited
     * sendLock instead.
     */
    public final Object statusSendLock = new Object();

    /**
     * When true, a failed reconnect in keepAlive leaves both channels as they are instead of
     * tearing them down before the error is rethrown.
     */
    public boolean retryDisabled = false;
    public int deviceType = DeviceType.UNKNOWN;
    /**
     * Live handles for each channel; the close helpers null them and the connect paths copy them
     * from the matching ConnectThread.
     */
    public Socket socket = null;
    public BufferedInputStream socketIn = null;
    public BufferedOutputStream socketOut = null;
    public Socket statusSocket = null;
    public BufferedInputStream statusIn = null;
    public BufferedOutputStream statusOut = null;
    /**
     * Set only after sendData connects successfully and cleared by release; keepAlive refuses to
     * run without it and the openPorts keys are built from it.
     */
    public String printerAddress = null;
    /**
     * Idle limit in milliseconds; keepAlive reconnects a channel once more than keepAliveTimeout -
     * 15000 = 285000 ms have passed since its last recorded exchange.
     */
    public final int keepAliveTimeout = 300000;
    public final Object socketKeepLock = new Object();
    public final Object statusKeepLock = new Object();
    /**
     * Time of the last completed main-channel exchange, stamped by onStatusChange; 0 means none,
     * so the next keepAlive sees the channel as expired.
     */
    public long lastSocketKeepTime;
    /**
     * Same meaning as lastSocketKeepTime for the status channel, written under statusKeepLock.
     */
    public long lastStatusKeepTime;
    /**
     * Set by keepAlive while an exchange is in progress and cleared by onStatusChange; while true,
     * keepAlive does not reconnect the main channel even if its time has expired.
     */
    public boolean socketKeepPending;
    /**
     * Status-channel counterpart of socketKeepPending; keepAlive sets it after every status check,
     * whether or not the channel was reopened.
     */
    public boolean statusKeepPending;
    /**
     * sendThread, receiveThread and connectThread serve the main channel and the status-prefixed
     * threads serve the status channel; all are created in the constructor and joined in release.
     */
    public TcpSendThread sendThread;
    public ReceiveThread receiveThread;
    public TcpSendThread statusSendThread;
    public ReceiveThread statusReceiveThread;
    public ConnectThread connectThread;
    public ConnectThread statusConnectThread;
    public TcpMonitorThread monitorThread;

    /**
     * Starts every worker thread at once, so each exists before any connect; the two
     * ConnectThreads differ only in port and channel index, 9100 with 0 and 26100 with 1.
     */
    public TcpManager() {
        // The keep times start at 0, so the first keepAlive treats both channels as expired.
        frames = new ArrayList();
        lastSocketKeepTime = 0L;
        lastStatusKeepTime = 0L;
        socketKeepPending = false;
        statusKeepPending = false;
        
        sendThread = new TcpSendThread(this);
        sendThread.start();
        receiveThread = new ReceiveThread(this);
        receiveThread.start();
        statusSendThread = new TcpSendThread(this);
        statusSendThread.start();
        statusReceiveThread = new ReceiveThread(this);
        statusReceiveThread.start();
        connectThread = new ConnectThread(this, 9100, 0);
        connectThread.start();
        statusConnectThread = new ConnectThread(this, 26100, 1);
        statusConnectThread.start();
        monitorThread = new TcpMonitorThread(this);
        monitorThread.start();
    }
    
    /**
     * Static teardown for a given manager: port 1 closes only the status channel, while any other
     * value first closes the main channel, disables the monitor and sets connect state 0, then
     * closes the status channel too. For example handleConnectionLost(m, 0) leaves both sockets
     * null and both openPorts entries removed.
     */
    public static void handleConnectionLost(TcpManager manager, int port) {
        String portStr = port == 1 ? "26100" : "9100";
        FileLogger.writeLog(0, "TcpManager", a_2.i(new StringBuilder("connectionLost("), portStr, ")"), (String)null);

        if (port != 1) {
            // Keep state is cleared first under socketKeepLock, so a concurrent keepAlive finds
            // the main channel expired and not pending and will reconnect it.
            synchronized (manager.socketKeepLock) {
                manager.socketKeepPending = false;
                if (manager.lastSocketKeepTime != 0L) {
                    manager.lastSocketKeepTime = 0L;
                }
            }
            
            // portLock covers both the openPorts removal and the stream closes, as in the other
            // teardown paths.
            synchronized (portLock) {
                try {
                    FileLogger.writeLog(2, "TcpManager", "remove" + manager.printerAddress + ":" + String.valueOf(9100), (String)null);
                    // Keys in openPorts are address:port strings; any exception from the removal
                    // is swallowed so the streams still get closed.
                    openPorts.remove(manager.printerAddress + ":" + String.valueOf(9100));
                } catch (Exception e) {
                    // Ignore
                }
                manager.closeInput(manager.socketIn);
                manager.closeOutput(manager.socketOut);
                manager.closeSocket(manager.socket, false);
            }
            // closeInput, closeOutput and closeSocket already null these fields when they were
            // non-null; these assignments also cover the case where they were null.
            manager.socketIn = null;
            manager.socketOut = null;
            manager.socket = null;
            // The monitor is stopped and the connect state reset only when the main channel goes
            // down; a status-only loss leaves both untouched.
            TcpMonitorThread.setEnabled(manager.monitorThread, false);
            manager.setConnectState(0);
        }

        // The status channel is closed in every case, so a main-channel loss always takes the
        // status channel with it.
        synchronized (manager.statusKeepLock) {
            manager.statusKeepPending = false;
            manager.lastStatusKeepTime = 0L;
        }

        synchronized (portLock) {
            try {
                FileLogger.writeLog(2, "TcpManager", "remove" + manager.printerAddress + ":" + String.valueOf(9100), (String)null);
                openPorts.remove(manager.printerAddress + ":" + String.valueOf(26100));
            } catch (Exception e) {
                // Ignore
            }
            manager.closeInput(manager.statusIn);
            manager.closeOutput(manager.statusOut);
            manager.closeSocket(manager.statusSocket, false);
        }
        FileLogger.writeLog(1, "TcpManager", a_2.i(new StringBuilder("connectionLost("), portStr, ")"), (String)null);
    }

    /**
     * Closes one channel and clears its keep state: port 1 the status channel, any other value the
     * main one. Unlike the failure paths it never changes the connect state or the monitor, so
     * keepAlive can reopen a channel in place.
     */
    public final void closePort(int port) {
        String portStr = port == 1 ? "26100" : "9100";
        FileLogger.writeLog(0, "TcpManager", a_2.i(new StringBuilder("closeConnection("), portStr, ")"), (String)null);

        if (port == 1) {
            synchronized (portLock) {
                try {
                    FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
                    openPorts.remove(printerAddress + ":" + String.valueOf(26100));
                } catch (Exception e) {
                    // Ignore
                }
                closeInput(statusIn);
                closeOutput(statusOut);
                closeSocket(statusSocket, false);
            }
            // Reset after the close and outside the keep locks; the direct calls from keepAlive
            // already hold the matching keep lock.
            lastStatusKeepTime = 0L;
            statusKeepPending = false;
        } else {
            synchronized (portLock) {
                FileLogger.writeLog(0, "TcpManager", "mPortAccessSync", (String)null);
                try {
                    FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
                    openPorts.remove(printerAddress + ":" + String.valueOf(9100));
                } catch (Exception e) {
                    // Ignore
                }
                closeInput(socketIn);
                closeOutput(socketOut);
                closeSocket(socket, false);
                FileLogger.writeLog(1, "TcpManager", "mPortAccessSync", (String)null);
            }
            lastSocketKeepTime = 0L;
            socketKeepPending = false;
        }
        FileLogger.writeLog(1, "TcpManager", a_2.i(new StringBuilder("closeConnection("), portStr, ")"), (String)null);
    }

    /**
     * Synchronized on the manager so the field reset cannot interleave with closeOutput or
     * closeSocket. A stream identical to socketIn clears socketIn and any other stream clears
     * statusIn; a null argument does nothing.
     */
    public final synchronized void closeInput(BufferedInputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // Ignore
            } finally {
                // The reset sits in finally so the field is cleared even when close throws
                // IOException.
                if (input == socketIn) {
                    socketIn = null;
                } else {
                    statusIn = null;
                }
            }
        }
    }

    /**
     * Same pattern as closeInput for output streams: socketOut is cleared when it matches,
     * otherwise statusOut.
     */
    public final synchronized void closeOutput(BufferedOutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // Ignore
            } finally {
                if (output == socketOut) {
                    socketOut = null;
                } else {
                    statusOut = null;
                }
            }
        }
    }

    /**
     * Closes a socket and clears whichever field held it, treating any socket other than
     * this.socket as the status socket.
     */
    public final synchronized void closeSocket(Socket socket, boolean immediately) {
        if (socket != null) {
            try {
                if (immediately) {
                    // SO_LINGER with 100 lets close block for up to 100 seconds while unsent data
                    // is delivered, instead of returning at once.
                    socket.setSoLinger(true, 100);
                }
                socket.close();
            } catch (IOException e) {
                // Ignore
            } finally {
                if (socket == this.socket) {
                    this.socket = null;
                } else {
                    this.statusSocket = null;
                }
            }
        }
    }

    /**
     * Instance teardown after a failed connect or reconnect: a port other than 1 closes the main
     * channel, disables the monitor and sets state 0, then the status channel is closed in every
     * case. Keep fields are reset without taking the keep locks; sendData wraps its calls in
     * socketKeepLock.
     */
    public final void handleConnectionFailed(int port) {
        FileLogger.writeLog(0, "TcpManager", "connectionFailed", (String)null);

        if (port != 1) {
            if (lastSocketKeepTime != 0L) {
                lastSocketKeepTime = 0L;
            }
            socketKeepPending = false;
            synchronized (portLock) {
                FileLogger.writeLog(0, "TcpManager", "mPortAccessSync", (String)null);
                try {
                    FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
                    openPorts.remove(printerAddress + ":" + String.valueOf(9100));
                } catch (Exception e) {
                    // Ignore
                }
                closeInput(socketIn);
                closeOutput(socketOut);
                closeSocket(socket, false);
                FileLogger.writeLog(1, "TcpManager", "mPortAccessSync", (String)null);
            }
            TcpMonitorThread.setEnabled(monitorThread, false);
            setConnectState(0);
        }
        lastStatusKeepTime = 0L;
        statusKeepPending = false;
        synchronized (portLock) {
            FileLogger.writeLog(0, "TcpManager", "mPortAccessSync", (String)null);
            try {
                FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
                openPorts.remove(printerAddress + ":" + String.valueOf(26100));
            } catch (Exception e) {
                // Ignore
            }
            closeInput(statusIn);
            closeOutput(statusOut);
            closeSocket(statusSocket, false);
            FileLogger.writeLog(1, "TcpManager", "mPortAccessSync", (String)null);
        }
        FileLogger.writeLog(1, "TcpManager", "connectionFailed", (String)null);
    }

    @SneakyThrows
    public final void waitThreadsIdle() {
        if (statusIn != null) {
            synchronized (receiveLock2) {
                statusReceiveThread.startReceive(1);
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    // Ignore
                }
                // setComplete ends the timed receive; any error it recorded is checked only after
                // that.
                statusReceiveThread.setComplete();
                if (statusReceiveThread.error != null) {
                    throw statusReceiveThread.error;
                }
            }
            if (socketIn != null) {
                synchronized (bufferLock) {
                    receiveThread.startReceive(0);
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    receiveThread.setComplete();
                    if (receiveThread.error != null) {
                        throw receiveThread.error;
                    }
                }
            }
        }
    }

    /**
     * timeout is an absolute deadline in epoch milliseconds, not a duration; receiveBytes passes
     * now + 2000. The status receive thread is polled every 10 ms until complete, and at the
     * deadline it is marked complete and -201 is thrown.
     */
    @SneakyThrows
    public final byte[] waitReceive(long timeout) {
        while (!statusReceiveThread.isComplete()) {
            if (timeout <= new Date().getTime()) {
                statusReceiveThread.setComplete();
                FileLogger.writeLog(2, "TcpManager", "getStatusReceiveData", "Receive timeout.");
                throw new ErrorCodeException(-201, "Receive timeout.");
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // When the receive failed, a pending send error on the status channel is reported in place
        // of the receive error.
        if (statusReceiveThread.error != null) {
            if (statusSendThread.sendError != null) {
                throw statusSendThread.sendError;
            }
            throw statusReceiveThread.error;
        } else {
            // keepAlive skips the response check when this data is empty.
            return statusReceiveThread.data;
        }
    }

    /**
     * Waits for a connect started with startConnect and then adopts its socket and streams for
     * channel index port, 1 for status and any other value for main. The wait uses the static lock
     * of that channel and re-checks isComplete after every wake, so an unrelated notify only
     * causes another wait.
     */
    public final void prepareConnect(ConnectThread connectThread, int port, boolean retryOnInterrupt) throws ErrorCodeException {
        FileLogger.writeLog(0, "TcpManager", "preprocess", connectThread.getName());

        Object lock = port == 1 ? statusConnectLock : connectLock;
        synchronized (lock) {
            String lockName = port == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd";
            FileLogger.writeLog(0, "TcpManager", lockName, (String)null);
            while (!connectThread.isComplete()) {
                try {
                    FileLogger.writeLog(2, "TcpManager", lockName, "wait");
                    lock.wait();
                } catch (InterruptedException e) {
                    // With retryOnInterrupt an interrupt closes both channels through
                    // awaitCompletion and the loop keeps waiting; otherwise the partial handles
                    // are adopted only so handleConnectionFailed can close them before -1 is
                    // thrown.
                    if (retryOnInterrupt) {
                        awaitCompletion();
                    } else {
                        if (port == 1) {
                            this.statusSocket = connectThread.socket;
                            this.statusIn = connectThread.input;
                            this.statusOut = connectThread.output;
                        } else {
                            this.socket = connectThread.socket;
                            this.socketIn = connectThread.input;
                            this.socketOut = connectThread.output;
                        }
                        handleConnectionFailed(port);
                        FileLogger.writeLog(2, "TcpManager", "preprocess", "Failed to get handle.");
                        throw new ErrorCodeException(-1, "Failed to get handle.");
                    }
                }
            }
            FileLogger.writeLog(1, "TcpManager", lockName, (String)null);
        }
        // Checked after leaving the lock; on error the handles are not adopted and the fields keep
        // what they held before.
        if (connectThread.error != null) {
            FileLogger.writeLog(2, "TcpManager", "preprocess failed.", connectThread.error.getMessage());
            throw connectThread.error;
        } else {
            if (port == 1) {
                this.statusSocket = connectThread.socket;
                this.statusIn = connectThread.input;
                this.statusOut = connectThread.output;
            } else {
                this.socket = connectThread.socket;
                this.socketIn = connectThread.input;
                this.socketOut = connectThread.output;
                // Only the main channel advances the connect state to 3; a status reconnect leaves
                // it unchanged.
                setConnectState(3);
            }
            FileLogger.writeLog(1, "TcpManager", "preprocess", null);
        }
    }

    /**
     * Reopens each channel whose last exchange is older than 285000 ms and is not pending, then
     * marks it pending until onStatusChange records the next exchange. type 4 skips the status
     * channel, type 2 never reopens the main one, and types 6 and 12 stamp a reopened main socket
     * at once and otherwise leave its timestamp and pending flag alone. Returns true when either
     * channel was reopened. Example: lastSocketKeepTime 0 gives now - 0 > 285000, so a first call
     * with type 0 reconnects the main channel.
     */
    public final boolean keepAlive(int type, boolean checkOnly) throws ErrorCodeException {
        FileLogger.writeLog(0, "TcpManager", "preprocessor", null);

        // printerAddress is set only by a successful sendData and cleared by release, so without
        // it there is nothing to reopen.
        if (printerAddress == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        }

        boolean statusKeep = false;
        if (type != 4) {
            synchronized (statusKeepLock) {
                FileLogger.writeLog(0, "TcpManager", "mStatusSocketKeepingSync", (String)null);
                // Example: last status exchange 290000 ms ago and not pending gives 290000 >
                // 285000, so the status socket is closed and reconnected; at 200000 ms it is left
                // open.
                if (new Date().getTime() - lastStatusKeepTime > keepAliveTimeout - 15000 && !statusKeepPending) {
                    closePort(1);
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // startConnect must come before prepareConnect, which only waits for the
                    // attempt and takes over its handles; for type 6 an interrupt during the wait
                    // retries instead of failing.
                    statusConnectThread.startConnect(printerAddress);
                    try {
                        prepareConnect(statusConnectThread, 1, type == 6);
                    } catch (ErrorCodeException e) {
                        // checkOnly or retryDisabled keeps the other channel open; otherwise both
                        // channels are torn down before the error propagates.
                        if (!checkOnly && !retryDisabled) {
                            handleConnectionFailed(1);
                            handleConnectionFailed(0);
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {}

                    // A header frame goes out on channel 6, the status channel, with a 2000 ms
                    // send limit, and the reply is read through receiveBytes with its own 2000 ms
                    // limit.
                    byte[] statusFrame = new FrameHeader((byte) 0).toBytes();
                    sendFrame(6, 2000, statusFrame);

                    byte[] receivedData = receiveBytes();
                    // An empty reply is accepted; a non-empty one must contain a valid response
                    // header, checked with detect false so no status is parsed or queued.
                    if (receivedData.length > 0) {
                        if (!checkPrinterResponse(null, receivedData, false)) {
                            throw new ErrorCodeException(-201, "Receive timeout.");
                        }
                    }
                    statusKeep = true;
                }
                // Set even when the channel was not reopened, so every call other than type 4
                // leaves the status channel pending until onStatusChange with 6 or 12 clears it.
                statusKeepPending = true;
                FileLogger.writeLog(1, "TcpManager", "mStatusSocketKeepingSync", null);
            }
        }

        synchronized (socketKeepLock) {
            FileLogger.writeLog(0, "TcpManager", "mSocketKeepingSync", null);
            if (new Date().getTime() - lastSocketKeepTime > keepAliveTimeout - 15000 && !socketKeepPending) {
                // A 100 ms pause separates a status reconnect from the main reconnect that
                // follows.
                if (statusKeep) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                }

                // With type 2 an expired main socket is left as it is, and the pending flag below
                // is still set.
                if (type != 2) {
                    closePort(0);
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // State 2 is set before the connect starts, and prepareConnect sets 3 on
                    // success.
                    setConnectState(2);
                    connectThread.startConnect(printerAddress);
                    try {
                        prepareConnect(connectThread, 0, false);
                    } catch (ErrorCodeException e) {
                        if (!checkOnly && !retryDisabled) {
                            handleConnectionFailed(1);
                            handleConnectionFailed(0);
                        }
                        throw e;
                    }
                    // Status-channel types stamp the reopened main socket here and clear its
                    // pending flag, since the pending flag below is not set for them.
                    if (type == 6 || type == 12) {
                        lastSocketKeepTime = new Date().getTime();
                        socketKeepPending = false;
                    }
                    statusKeep = true;
                }
            } else if (type != 6 && type != 12) {
                lastSocketKeepTime = 0L;
            }

            // Pending stays set until onStatusChange with a main-channel value clears it; types 6
            // and 12 never set it.
            if (type != 6 && type != 12) {
                socketKeepPending = true;
            }
            FileLogger.writeLog(1, "TcpManager", "mSocketKeepingSync", null);
        }
        FileLogger.writeLog(1, "TcpManager", "preprocessor", null);
        return statusKeep;
    }

    /**
     * Reads one status-channel reply with a 2000 ms limit and throws -12 when the status input is
     * not open. The deadline is taken inside receiveLock2, so time spent waiting for the lock does
     * not count against it.
     */
    public final byte[] receiveBytes() throws ErrorCodeException {
        FileLogger.writeLog(0, "TcpManager", "receive", null);

        if (statusIn == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        }

        byte[] result;
        synchronized (receiveLock2) {
            long timeout = new Date().getTime() + 2000;
            statusReceiveThread.startReceive(1);
            result = waitReceive(timeout);
        }
        FileLogger.writeLog(1, "TcpManager", "receive", null);
        return result;
    }

    /**
     * Marks the manager inactive, drops every socket and stream reference, then joins each worker
     * with a 5000 ms limit, 10000 ms for the monitor, nulling each thread field afterwards.
     * Exceptions from any step are swallowed so later steps still run, and once printerAddress is
     * null keepAlive throws -12.
     */
    public final void release() {
        active = false;
        socket = null;
        statusSocket = null;
        socketIn = null;
        socketOut = null;
        statusIn = null;
        statusOut = null;

        try {
            if (sendThread != null) sendThread.join(5000);
        } catch (Exception e) {}
        sendThread = null;

        try {
            if (receiveThread != null) receiveThread.join(5000);
        } catch (Exception e) {}
        receiveThread = null;

        try {
            if (statusSendThread != null) statusSendThread.join(5000);
        } catch (Exception e) {}
        statusSendThread = null;

        try {
            if (statusReceiveThread != null) statusReceiveThread.join(5000);
        } catch (Exception e) {}
        statusReceiveThread = null;

        try {
            connectLock.notify();
        } catch (Exception e) {}
        try {
            statusConnectLock.notify();
        } catch (Exception e) {}

        try {
            if (connectThread != null) connectThread.join(5000);
        } catch (Exception e) {}
        connectThread = null;

        try {
            if (statusConnectThread != null) statusConnectThread.join(5000);
        } catch (Exception e) {}
        statusConnectThread = null;

        // writerThread and statusThread get attachDevice(null) before being stopped and joined,
        // the reverse of sendData where both are attached to the ring buffer.
        try {
            if (writerThread != null) {
                writerThread.attachDevice(null);
            }
            writerThread.requestStop();
            writerThread.join(5000);
        } catch (Exception e) {}
        writerThread = null;

        try {
            if (statusThread != null) {
                statusThread.attachDevice(null);
            }
            statusThread.requestStop();
            statusThread.join(5000);
        } catch (Exception e) {}
        statusThread = null;

        try {
            if (!TcpMonitorThread.isEnabled(monitorThread)) {
                TcpMonitorThread.setEnabled(monitorThread, true);
            }
            monitorThread.join(10000);
        } catch (Exception e) {}
        monitorThread = null;

        receiveBuffer = null;
        frames = null;
        printerAddress = null;
    }

    @Override
    public final void setReceiving(boolean closeConnection) {
        FileLogger.writeLog(0, "TcpManager", "close", null);
        TcpMonitorThread.setEnabled(monitorThread, false);

        long startTime = System.currentTimeMillis();
        FileLogger.writeLog(0, "TcpManager", "getIsmLockmEnabledWaiting", null);
        // Polls every 100 ms until monitorThread.mIsWaiting is true; after 5000 ms the close
        // proceeds anyway.
        while (System.currentTimeMillis() - startTime < 5000L && !monitorThread.mIsWaiting) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        FileLogger.writeLog(1, "TcpManager", "getIsmLockmEnabledWaiting", null);

        synchronized (socketKeepLock) {
            FileLogger.writeLog(0, "TcpManager", "mSocketKeepingSync", (String)null);
            if (lastSocketKeepTime != 0L) {
                lastSocketKeepTime = 0L;
            }
            socketKeepPending = false;
            FileLogger.writeLog(1, "TcpManager", "mSocketKeepingSync", (String)null);
        }

        // Each channel is closed in its own portLock section, main first.
        synchronized (portLock) {
            FileLogger.writeLog(0, "TcpManager", "mPortAccessSync", (String)null);
            FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
            openPorts.remove(printerAddress + ":" + String.valueOf(9100));
            closeInput(socketIn);
            closeOutput(socketOut);
            closeSocket(socket, closeConnection);
            FileLogger.writeLog(1, "TcpManager", "mPortAccessSync", (String)null);
        }

        synchronized (statusKeepLock) {
            FileLogger.writeLog(0, "TcpManager", "mStatusSocketKeepingSync", (String)null);
            // Only the status timestamp is reset; statusKeepPending keeps its value.
            lastStatusKeepTime = 0L;
            FileLogger.writeLog(1, "TcpManager", "mStatusSocketKeepingSync", (String)null);
        }

        synchronized (portLock) {
            FileLogger.writeLog(0, "TcpManager", "mPortAccessSync", (String)null);
            FileLogger.writeLog(2, "TcpManager", "remove" + printerAddress + ":" + String.valueOf(9100), (String)null);
            openPorts.remove(printerAddress + ":" + String.valueOf(26100));
            closeInput(statusIn);
            closeOutput(statusOut);
            closeSocket(statusSocket, closeConnection);
            FileLogger.writeLog(1, "TcpManager", "mPortAccessSync", (String)null);
        }

        setConnectState(0);
        startTimeMillis = new Date().getTime();
        FileLogger.writeLog(1, "TcpManager", "close", null);
    }

    @Override
    public final void awaitCompletion() {
        closePort(1);
        closePort(0);
    }

    @Override
    public final void sendCommand(int type, Object param, boolean flag) throws ErrorCodeException {
        sendData(param, flag);
    }

    @Override
    public final void sendData(Object param, boolean flag) throws ErrorCodeException {
        FileLogger.writeLog(0, "TcpManager", "connect", param instanceof String ? (String)param : null);
        if (!(param instanceof String)) {
            FileLogger.writeLog(2, "TcpManager", "connect", "Printer address is invalid.");
            throw new ErrorCodeException(-9999, "Parameter is invalid.:address is not String class.");
        }
        String address = (String)param;
        if (!Pattern.compile("^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$").matcher(address).matches()) {
            FileLogger.writeLog(2, "TcpManager", "connect", "Printer address is invalid.");
            throw new ErrorCodeException(-9999, "Parameter is invalid.:address = " + address);
        }
        // A non-null socket blocks a new connect only while getStatus() is non-zero; with status 0
        // the old socket reference is overwritten below.
        if (socket != null && getStatus() != 0) {
            throw new ErrorCodeException(-11, "Port already open.");
        }

        ManagerBase.pauseBeforeConnect();
        setConnectState(2);
        connectThread.startConnect(address);

        synchronized (connectLock) {
            FileLogger.writeLog(0, "TcpManager", "mLockToWaitForConnectEnd", (String)null);
            // Same wait as in prepareConnect; an interrupt adopts the partial handles so
            // handleConnectionFailed can close them, then -1 is thrown.
            while (!connectThread.isComplete()) {
                try {
                    FileLogger.writeLog(2, "TcpManager", "mLockToWaitForConnectEnd", "wait");
                    connectLock.wait();
                } catch (InterruptedException e) {
                    socket = connectThread.socket;
                    socketIn = connectThread.input;
                    socketOut = connectThread.output;
                    synchronized (socketKeepLock) {
                        handleConnectionFailed(0);
                    }
                    throw new ErrorCodeException(-1, "Failed to get handle.");
                }
            }
            FileLogger.writeLog(1, "TcpManager", "mLockToWaitForConnectEnd", null);
        }

        if (connectThread.error == null) {
            socket = connectThread.socket;
            socketIn = connectThread.input;
            socketOut = connectThread.output;
            printerAddress = address;
            receiveBuffer = new RingBuffer();
            writerThread.attachDevice(receiveBuffer);
            statusThread.attachDevice(receiveBuffer);
            // Integer.MIN_VALUE marks that no status has been parsed yet; the loop below polls
            // every 100 ms until the status thread replaces it or 2000 ms pass, and state 3 is set
            // in both cases.
            statusThread.parsedValue = Integer.MIN_VALUE;
            
            TcpMonitorThread.setEnabled(monitorThread, true);

            long timeout = new Date().getTime();
            while (statusThread.parsedValue == Integer.MIN_VALUE && new Date().getTime() - timeout < 2000L) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            setConnectState(3);
            FileLogger.writeLog(1, "TcpManager", "connect", null);
        } else {
            // Handles from the failed attempt are adopted only so they get closed; the connect
            // error is then rethrown.
            socket = connectThread.socket;
            socketIn = connectThread.input;
            socketOut = connectThread.output;
            synchronized (socketKeepLock) {
                handleConnectionFailed(0);
            }
            throw connectThread.error;
        }
    }

    @Override
    public final void onStatusChange(int channel) {
        FileLogger.writeLog(0, "TcpManager", "postprocessor", null);
        if (channel == 6 || channel == 12) {
            synchronized (statusKeepLock) {
                FileLogger.writeLog(0, "TcpManager", "mStatusSocketKeepingSync", (String)null);
                if (statusSocket != null) {
                    lastStatusKeepTime = new Date().getTime();
                }
                statusKeepPending = false;
                FileLogger.writeLog(1, "TcpManager", "mStatusSocketKeepingSync", (String)null);
            }
        } else {
            synchronized (socketKeepLock) {
                FileLogger.writeLog(0, "TcpManager", "mSocketKeepingSync", (String)null);
                if (socket != null) {
                    lastSocketKeepTime = new Date().getTime();
                }
                socketKeepPending = false;
                FileLogger.writeLog(1, "TcpManager", "mSocketKeepingSync", (String)null);
            }
        }
        FileLogger.writeLog(1, "TcpManager", "postprocessor", (String)null);
    }

    @Override
    public final boolean handleCommand(int param) throws ErrorCodeException {
        return keepAlive(param, false);
    }

    @Override
    public final void selectChannel(int channel) {
        stopWorkers(true);
    }

    @Override
    public final void sendFrame(int mode, int timeout, byte[] frame) throws ErrorCodeException {
        if (frame != null && frame.length != 0) {
            sendBuffered(mode, frame.length, frame, timeout);
        } else {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
    }

    @Override
    @SneakyThrows
    public final void sendBuffered(int channelIndex, int length, byte[] buffer, int timeout) {
        FileLogger.writeLog(0, "TcpManager", "send", null);

        if (buffer == null || buffer.length == 0) {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }

        Object sendLock;
        TcpSendThread sendThread;
        int channelId;

        if (channelIndex == 6 || channelIndex == 12) {
            if (statusOut == null) {
                throw new ErrorCodeException(-12, "Port closed.");
            }
            sendLock = statusSendLock;
            sendThread = statusSendThread;
            channelId = 1;
        } else {
            if (socketOut == null) {
                throw new ErrorCodeException(-12, "Port closed.");
            }
            sendLock = this.sendLock;
            sendThread = this.sendThread;
            channelId = 0;
        }

        // A zero or negative timeout fails before anything is queued.
        if (timeout <= 0) {
            throw new ErrorCodeException(-201, "Send timeout.");
        }

        // The per-channel lock keeps one send in flight per channel, and the deadline starts only
        // once the lock is held.
        synchronized (sendLock) {
            long deadline = new Date().getTime() + timeout;
            sendThread.startSend(length, channelId, buffer);

            boolean completed;
            while (true) {
                synchronized (sendThread.completeLock) {
                    completed = sendThread.complete;
                }
                if (completed) {
                    if (sendThread.sendError != null) {
                        throw sendThread.sendError;
                    }
                    break;
                }
                // At the deadline the waiting send thread is flagged active and complete, a new
                // TcpSendThread is started, and -201 is reported. Example: the 2000 ms limit from
                // keepAlive gives a deadline 2000 ms after the lock was taken.
                if (deadline <= new Date().getTime()) {
                    sendThread.setActive(true);
                    sendThread.setComplete(true);
                    sendThread = null;
                    FileLogger.writeLog(2, "TcpManager", "send", "new SendThread()");
                    sendThread = new TcpSendThread(this);
                    sendThread.start();
                    throw new ErrorCodeException(-201, "Send timeout.");
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        FileLogger.writeLog(1, "TcpManager", "send", null);
    }

    /**
     * Returns true when buffer holds the response header and, with detect set and a positive data
     * length, scans the data for printer status blocks. parseState counts bytes from the first
     * 'S', so each state value is the offset from that 'S'; matching stops at the first wrong byte
     * and is not retried at a later 'S'. statusBuffer, when it has room for two entries, receives
     * the two status bytes as values 0 to 255.
     */
    public final boolean checkPrinterResponse(int[] statusBuffer, byte[] buffer, boolean detect) {
        FileLogger.writeLog(0, "TcpManager", "checkPrinterResponse", null);

        // 13 is the header length from 'S' through the second length byte, offsets 0 to 12.
        if (buffer.length < 13) {
            return false;
        } else {
            int parseState = -1;
            int statusDataLength = 0;
            int statusDataStart = 0;
            int i = 0;

            // Header: 'S' 'I' 'I' 0 0 0xC1 (0x00 or 0x80), status in bytes 9-10, data length in bytes 11-12
            while (i < buffer.length) {
                // Bytes after offset 12 still advance parseState but are not checked, and a buffer
                // ending mid-header still counts as a match as long as no checked byte differed.
                if (parseState != -1) {
                    parseState++;
                    if (parseState == 1 || parseState == 2) {
                        if (buffer[i] != 0x49 /* 'I' */) {
                            parseState = -1;
                            break;
                        }
                    } else if (parseState == 3 || parseState == 4) {
                        if (buffer[i] != 0) {
                            parseState = -1;
                            break;
                        }
                    } else if (parseState == 5) {
                        if (buffer[i] != -63) {
                            parseState = -1;
                            break;
                        }
                    } else if (parseState == 6) {
                        if (buffer[i] != 0 && buffer[i] != -128) {
                            parseState = -1;
                            break;
                        }
                    } else if (parseState == 10) {
                        if (statusBuffer != null && statusBuffer.length >= 2) {
                            statusBuffer[0] = buffer[i - 1] & 255;
                            statusBuffer[1] = buffer[i] & 255;
                        }
                    } else if (parseState == 12) {
                        // Length is low byte first, so bytes 0x05 0x00 give 5; the data starts
                        // right after offset 12.
                        statusDataLength = buffer[i - 1] + buffer[i] * 256;
                        statusDataStart = i + 1;
                    }
                } else if (buffer[i] == 0x53 /* 'S' */) {
                    parseState++;
                }
                i++;
            }

            // -1 means no 'S' was found or a checked byte differed.
            if (parseState == -1) {
                return false;
            } else {
                byte[] statusBytes = new byte[8];
                // With detect false or a zero length only the header check counts, and nothing is
                // queued.
                if (detect && statusDataLength > 0) {
                    int printerStatus = 0;
                    boolean statusValid = false;
                    int statusIndex = 0;

                    // Status block: one 0xCx byte followed by seven 0xDx bytes, four bits each
                    for (i = statusDataStart; i < buffer.length; i++) {
                        if (!statusValid) {
                            // A 0xCx byte starts a block and supplies bits 0 to 3; each following
                            // 0xDx byte adds its nibble 4 bits higher. Example: C1 D0 D0 D0 D0 D0
                            // D0 D2 gives 1 + (2 << 28) = 0x20000001; a nibble of 8 or more in the
                            // last byte makes the value negative.
                            if ((buffer[i] & 240) == 192) {
                                printerStatus = buffer[i] & 15;
                                statusBytes[0] = buffer[i];
                                statusValid = true;
                                statusIndex = 0;
                            }
                        } else if ((buffer[i] & 240) == 208) {
                            statusIndex++;
                            printerStatus += (buffer[i] & 15) << statusIndex * 4;
                            statusBytes[statusIndex] = buffer[i];
                            // Only a full block of eight nibbles is compared. receiveBuffer gets
                            // the raw bytes only when the assembled value differs from
                            // statusThread.parsedValue, and the status thread is then woken.
                            if (statusIndex == 7) {
                                statusValid = false;
                                synchronized (statusLock) {
                                    FileLogger.writeLog(2, "TcpManager", "run", "Printer status detected.");
                                    if (statusThread.parsedValue != printerStatus) {
                                        FileLogger.writeLog(2, "TcpManager", "run", "Printer status changed.");
                                        // statusBytes is reused for every block, and
                                        // statusThread.parsedValue is only compared here, not
                                        // updated; statusLock is held for the compare and the
                                        // write.
                                        receiveBuffer.write(statusBytes);
                                        if (statusThread != null) {
                                            statusThread.wakeUp();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any other byte abandons a partial block; a 0xCx byte met mid-block
                            // also lands here and does not start a new one.
                            statusValid = false;
                        }
                    }
                }
                FileLogger.writeLog(1, "TcpManager", "checkPrinterResponse", null);
                return true;
            }
        }
    }
}
