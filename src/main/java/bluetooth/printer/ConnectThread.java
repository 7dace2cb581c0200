/*
 * Runs a long-lived worker that opens one TCP connection per request. A caller passes the host to
 * startConnect, which clears the previous socket, streams and error and marks the job incomplete;
 * the run loop, polling every millisecond while the owner is active, then picks the job up. Under
 * the shared ManagerBase.portLock it refuses a host:port already listed in ManagerBase.openPorts,
 * otherwise connects, wraps the socket streams and lists the pair as open. On every outcome it
 * marks the job complete and notifies one waiter on TcpManager.statusConnectLock when type is 1,
 * or on TcpManager.connectLock otherwise.
 */
package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;


public final class ConnectThread extends Thread {
	/**
	 * Owner whose active flag keeps the run loop alive and whose deviceType picks the connect
	 * timeout.
	 */
	public final TcpManager _owner;
	public final int port;
	/**
	 * A type of 1 selects statusConnectLock for the completion notify; any other value selects
	 * connectLock.
	 */
	public final int type;
    public String host;
    /**
     * Results of the last attempt: reset to null by startConnect and filled by run only on
     * success, so a waiter should check error before using them.
     */
    public Socket socket;
    public BufferedInputStream input;
    public BufferedOutputStream output;
    /**
     * Stays null after a successful connect; -11 means host:port was already open, -21 an I/O
     * failure, -1 an unknown host or runtime failure.
     */
    public ErrorCodeException error = null;
    /**
     * True means idle; it starts true so the run loop only sleeps until startConnect is called.
     */
    public boolean complete = true;
    public final Object completeLock = new Object();

    public ConnectThread(TcpManager owner, int port, int type) {
        super();

        _owner = owner;
        this.port = port;
        this.type = type;
    }

    public final boolean isComplete() {
        synchronized (completeLock) {
            return complete;
        }
    }

    /**
     * Lowers the thread's priority when a job ends; starting a job leaves the priority as it was.
     */
    public final void setComplete(boolean value) {
        synchronized (completeLock) {
            if (value) this.setPriority(Thread.MIN_PRIORITY);
            complete = value;
            FileLogger.writeLog(2, "ConnectThread", "ConnectThread::setmComplete", "mComplete = " + complete);
        }
    }

    public final void startConnect(String host) {
        FileLogger.writeLog(0, "ConnectThread", "startConnectThread", null);

        this.host = host;
        socket = null;
        input = null;
        output = null;
        error = null;

        // The fields are cleared before this call takes completeLock, and run reads the flag under
        // the same lock, so the loop sees the new host and no stale results.
        setComplete(false);

        FileLogger.writeLog(1, "ConnectThread", "startConnectThread", null);
    }

    @Override
    public final void run() {
        FileLogger.writeLog(0, "ConnectThread", "run", null);

        // The loop ends only when the owner's active flag turns false; between jobs it sleeps 1 ms
        // per pass.
        while (_owner.active) {
            if (!isComplete()) {
                FileLogger.writeLog(0, "ConnectThread", "isCompete = false.", null);

                try {
                    socket = new Socket();

                    // The duplicate check, the connect and the registration all happen under one
                    // lock, so two threads cannot both pass the check for the same host:port;
                    // other connects wait for the whole connect timeout.
                    synchronized (ManagerBase.portLock) {
                        FileLogger.writeLog(0, "ConnectThread", "mPortAccessSync", null);

                        error = null;
                        for (Object channel : ManagerBase.openPorts) {
                            if (channel.equals(host + ":" + port)) {
                                error = new ErrorCodeException(-11, "Port already open.");
                                FileLogger.writeLog(2, "ConnectThread", "run", "exception:" + host + ":" + port + "is in port list.");
                                break;
                            }
                        }

                        if (error == null) {
                            FileLogger.writeLog(0, "ConnectThread", "mSocket.connect", host + ":" + port);

                            // Timeout is 10 000 ms for device types with a short timeout and 60
                            // 000 ms for all others.
                            socket.connect(
                                new InetSocketAddress(InetAddress.getByName(host), port),
                                    DeviceType.usesShortTimeout(_owner.deviceType) ? 10000 : 60000);
                            FileLogger.writeLog(1, "ConnectThread", "mSocket.connect", host + ":" + port);

                            // Disables Nagle's algorithm so small frames go out without waiting to
                            // be coalesced.
                            socket.setTcpNoDelay(true);

                            input = new BufferedInputStream(socket.getInputStream());
                            output = new BufferedOutputStream(
                                socket.getOutputStream(), 1460);


                            FileLogger.writeLog(2, "ConnectThread", "add" + host + ":" + port, null);
                            // The pair is listed only after the streams exist, so a failed connect
                            // leaves openPorts unchanged.
                            ManagerBase.openPorts.add(host + ":" + port);
                        }

                        FileLogger.writeLog(1, "ConnectThread", "mPortAccessSync", null);
                    }
                } catch (UnknownHostException ex) {
                    FileLogger.writeLog(2, "ConnectThread", "run", "Connection failed. " + ex.getMessage());

                    error = new ErrorCodeException(-1, "Failed to get handle.");

                } catch (IOException ex) {
                    FileLogger.writeLog(2, "ConnectThread", "run", "Connection failed. " + ex.getMessage());

                    error = new ErrorCodeException(-21, "Failed to connect.");

                } catch (RuntimeException ex) {
                    FileLogger.writeLog(2, "ConnectThread", "run", "Connection failed. " + ex.getMessage());

                    error = new ErrorCodeException(-1, "Failed to get handle.");

                } finally {
                    // Runs on every path, including the duplicate-port case, so a waiter is always
                    // woken; complete is set inside the monitor before notify so a waiter checking
                    // it under the same lock cannot miss the change.
                    synchronized (type == 1 ? TcpManager.statusConnectLock : TcpManager.connectLock) {
                        FileLogger.writeLog(0, "ConnectThread", type == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd", null);
                        setComplete(true);
                        (type == 1 ? TcpManager.statusConnectLock : TcpManager.connectLock).notify();
                        FileLogger.writeLog(2, "ConnectThread", type == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd", (type == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd") + ".notify()");
                        FileLogger.writeLog(1, "ConnectThread", type == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd", null);
                    }
                }
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
