/*
 * Runs a background loop that, while the owning TcpManager stays active, waits until monitoring is
 * enabled, checks that the printer can be reached and then polls it for status data. setEnabled
 * changes mEnabled under mLock. Enabling notifies the loop blocked in mLock.wait(). Disabling sets
 * mWaitForRemainingTaskEnd and waits up to 5 seconds on a second lock until the loop answers. Each
 * cycle skips the ping when lastStatusKeepTime is nonzero and otherwise runs an external ping up
 * to two times. On failure it stops the workers and clears keep-alive state; on success it
 * exchanges frames, appends payload bytes to the connection's receiveBuffer and wakes the status
 * and writer workers. waitForNextCheck keeps cycles at least about 100 ms apart, measured from
 * lastPingTime.
 */
package bluetooth.printer;

import java.util.ArrayList;
import java.util.Date;
import app.error.ErrorCodeException;
import app.settings.FileLogger;
import device.worker.WorkerThread;
import frame.FrameHeader;

/**
 * TcpMonitorThreadのクラス
 */
public final class TcpMonitorThread extends Thread {

    /** TCPManager のオブジェクト */
    public final TcpManager connection;

    /** アドレス配列のオブジェクト */
    public final int[] address = new int[2];

    /** 最終的なping時間のlong */
    public long lastPingTime;

    /** モニタリング有効フラグ */
    public boolean mEnabled = false;

    // 排他制御用オブジェクト
    public final Object mLock = new Object();
    /**
     * Guards the write into connection.receiveBuffer and the wake-up of both workers in run, so
     * that each write and its wake-ups happen as one step.
     */
    public final Object mLockData = new Object();

    /**
     * コンストラクタ
     * @param pc 生成元のTcpManager
     */
    public TcpMonitorThread(final TcpManager pc) {
        super();
        connection = pc;
    }

    /**
     * setEnabled(false) sets this flag. While it is true, run keeps notifying
     * mLockToWaitFormWaitForRemainingTaskEnd so the disabling caller can stop waiting. setEnabled
     * clears it after its wait returns.
     */
    public boolean mWaitForRemainingTaskEnd = false;
    public final Object mLockToWaitFormWaitForRemainingTaskEnd = new Object();
    /**
     * Set to true just before run blocks in mLock.wait() and back to false when it wakes normally.
     */
    public boolean mIsWaiting = false;

    /**
     * モニタリングの有効/無効を設定する
     * @param enable 有効化の場合はtrue
     */
    public static void setEnabled(TcpMonitorThread monitor, final boolean enable) {
        final String classname = "TcpManager";
        FileLogger.writeLog(0, classname, "setmEnabled", null);

        synchronized (monitor.mLock) {
            FileLogger.writeLog(0, classname, "mLockmEnabled", null);

            // A call that repeats the current value returns at once, so it sends no notify, and a
            // repeated disable does not wait.
            if (monitor.mEnabled == enable) {
                FileLogger.writeLog(2, classname, "setmEnabled is not changed.", null);
                FileLogger.writeLog(1, classname, "setmEnabled", null);
                return;
            }

            monitor.mEnabled = enable;
            if (enable) {
                try {
                    FileLogger.writeLog(2, classname, "mLockmEnabled.notify()", null);
                    // The notify is legal because mLock is held. It wakes run if run is blocked
                    // waiting for mEnabled to become true.
                    monitor.mLock.notify();
                } catch (Exception ignore) {
                }

                FileLogger.writeLog(1, classname, "mLockmEnabled", null);
                return;
            }
            else {
                FileLogger.writeLog(2, classname, "mWaitForRemainingTaskEnd = true", null);
                // The wait below happens after mLock is released. run needs mLock to reach its own
                // notify of the second lock, and it could not take mLock if this thread still held
                // it.
                monitor.mWaitForRemainingTaskEnd = true;
            }

            FileLogger.writeLog(1, classname, "mLockmEnabled", null);
        }

        // 残りの処理の完了を待ち合わせる
        synchronized (monitor.mLockToWaitFormWaitForRemainingTaskEnd) {
            FileLogger.writeLog(0, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);
            try {
                FileLogger.writeLog(2, classname, "mLockToWaitFormWaitForRemainingTaskEnd.wait()", null);
                // Waits at most 5000 ms and returns early when run notifies. A timeout and a
                // notify are treated the same, so the flag is cleared either way; it stays set
                // only if the wait is interrupted.
                monitor.mLockToWaitFormWaitForRemainingTaskEnd.wait(5000);
                monitor.mWaitForRemainingTaskEnd = false;
            } catch (InterruptedException e) {
                FileLogger.writeLog(2, classname, "run", "Failed to wait. " + e.getMessage());
            }
            FileLogger.writeLog(1, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);
        }

        FileLogger.writeLog(1, classname, "setmEnabled", null);
    }

    /**
     * モニタリングの有効/無効を取得する
     * @return 有効の場合はtrue
     */
    public static boolean isEnabled(final TcpMonitorThread monitor) {
        boolean currentEnabled;

        final String classname = "TcpManager";
        FileLogger.writeLog(0, classname, "getmEnabled", null);

        // Reads mEnabled under the same lock that setEnabled writes it under, so the value
        // returned is the latest one written.
        synchronized (monitor.mLock) {
            FileLogger.writeLog(0, classname, "mLockmEnabled", null);

            currentEnabled = monitor.mEnabled;

            FileLogger.writeLog(1, classname, "mLockmEnabled", null);
        }

        FileLogger.writeLog(1, classname, "getmEnabled", null);

        return currentEnabled;
    }

    /**
     * 対象アドレスに ping を実行します
     *
     * @param pingAddress ping先のアドレス
     * @return 接続可能なら true
     */
    public static boolean pingHost(final String pingAddress) {
        // Holds the success result, not an error: it becomes true only when ping exits with status
        // 0 within the timeout, and it stays false if any exception occurs.
        boolean error = false;

        try {
            FileLogger.writeLog(0, "TcpManager", "ping()", null);

            final Runtime runtime = Runtime.getRuntime();

            if(runtime == null){
                FileLogger.writeLog(1, "TcpManager", "ping()", null);
                return false;
            }

            // PINGコマンドの設定
            final java.util.List<String> command = new ArrayList<>();
            // Builds a Unix-style "ping -c 1 -w 1.0 <address>", meaning one echo request with a
            // 1-second deadline. When the address is null, the host argument is left out.
            command.add("ping");
            command.add("-c");
            command.add("1");
            command.add("-w");
            command.add("1.0");

            if (pingAddress != null) {
                command.add(pingAddress);
            }
            final String commandStr[] = command.toArray(new String[command.size()]);

            FileLogger.writeLog(0, "TcpManager", "runtime.exec", "execute ping");
            final Process proc = runtime.exec(commandStr);
            if (proc == null) {
                return false;
            }

            // 指定の待機時間（ミリ秒）以上待っても結果が取れない場合は、処理をスキップする
            final long timeout = 1000;

            final long start = new Date().getTime();
            // Polls exitValue every 100 ms for up to 1000 ms. exitValue throws
            // IllegalThreadStateException while the process is still running, so that case only
            // logs and loops. A nonzero exit leaves the result false, but polling continues until
            // the timeout.
            while (new Date().getTime() - start < timeout) {
                try {
                    // 戻り値がゼロだったらpingは飛んでいる
                    if (proc.exitValue() == 0) {
                        FileLogger.writeLog(2, "TcpManager", "ping()", "proc.exitValue() == 0 success");
                        error = true;
                        break;
                    }
                    else {
                        error = false;
                    }
                } catch (IllegalThreadStateException e) { // まだ終わっていない場合この例外が発生する
                    FileLogger.writeLog(2, "TcpManager", "ping()", "proc is not end.");
                } catch (Exception e) {
                    // IllegalThreadStateException以外の例外は処理しない
                }

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            // Destroys the process whether or not it has finished, so a ping still running after
            // the timeout is stopped.
            proc.destroy();
        } catch (Exception e) {
            // 例外発生するが処理しない
        }

        FileLogger.writeLog(1, "TcpManager", "ping()", null);
        return error;
    }

    /**
     * 前回のチェックから 100ms 経過するまで待機する
     */
    public final void waitForNextCheck() {
        long interval = 0;

        final String classname = "TcpManager";
        final long current = new Date().getTime();

        interval = current - lastPingTime;

        // Example: if lastPingTime was set 30 ms ago, interval is 30 and the thread sleeps 70 ms.
        // An interval of 0, below 0, or 100 or more causes no sleep.
        if (0 < interval && interval < 100) {
            try {
                Thread.sleep(100 - (int) interval);
            } catch (InterruptedException e) {
                FileLogger.writeLog(2, classname, "run", "Failed to wait. " + e.getMessage());
            }
        }
    }

    @Override
    public final void run() {
        final String classname = "TcpManager";
        // Each pass of this outer loop is one monitoring cycle. The loop ends when
        // connection.active becomes false.
        while(connection.active) {
            // While a disable is pending, this loop notifies the thread waiting in setEnabled
            // until that thread clears the flag. It sleeps 100 ms only if the notify throws.
            while (mWaitForRemainingTaskEnd) {
                try {
                    synchronized (mLockToWaitFormWaitForRemainingTaskEnd) {
                        FileLogger.writeLog(0, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);

                        FileLogger.writeLog(2, classname, "mLockToWaitFormWaitForRemainingTaskEnd.notify", null);
                        mLockToWaitFormWaitForRemainingTaskEnd.notify();

                        FileLogger.writeLog(1, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);
                    }
                } catch (final Exception ignore) {
                    if (!connection.active) {
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            synchronized (mLock) {
                FileLogger.writeLog(0, classname, "mLockmEnabled", null);

                // Before each wait, this loop also notifies the second lock, so a caller of
                // setEnabled(false) is released once this thread is idle. It then blocks until
                // setEnabled(true) notifies mLock.
                while (!mEnabled) {
                    try {
                        synchronized (mLockToWaitFormWaitForRemainingTaskEnd) {
                            FileLogger.writeLog(0, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);
                            try {
                                // 待ち合わせ中のスレッドに通知する
                                FileLogger.writeLog(2, classname, "mLockToWaitFormWaitForRemainingTaskEnd.notify", null);
                                mLockToWaitFormWaitForRemainingTaskEnd.notify();
                            } catch (Exception e) {
                                FileLogger.writeLog(2, classname, "run", "mLockToWaitFormWaitForRemainingTaskEnd.notify failed. " + e.getMessage());
                            }

                            FileLogger.writeLog(1, classname, "mLockToWaitFormWaitForRemainingTaskEnd", null);
                        }

                        FileLogger.writeLog(2, classname, "mLockmEnabled.wait()", null);
                        this.mIsWaiting = true;
                        mLock.wait();
                        this.mIsWaiting = false;
                        // If the connection is no longer active after waking, the thread ends
                        // instead of starting a monitoring cycle.
                        if (!connection.active) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        FileLogger.writeLog(2, classname, "run", "Failed to wait. " + e.getMessage());
                    }
                }

                FileLogger.writeLog(1, classname, "mLockmEnabled", null);
            }

            FileLogger.writeLog(2, classname, "run", "TcpMonitoringThread is enabled.");
            // Marks the start of the cycle; waitForNextCheck measures its 100 ms spacing from this
            // time.
            lastPingTime = new Date().getTime();

            if (!connection.active) {
                break;
            }

            // A nonzero lastStatusKeepTime counts as proof that the printer can be reached, so no
            // ping is run in that case.
            boolean pingSuccess = connection.lastStatusKeepTime != 0;

            // PING の実行確認
            if (!pingSuccess) { // ステータス保持が有効になっていない場合だけチェックする
                // Makes at most two attempts, and each attempt is bounded by pingHost's 1000 ms
                // polling. The loop stops at the first success, and an exception counts as a
                // failed attempt.
                for (int i = 0; i < 2; i++) {
                    try {
                        pingSuccess = pingHost(connection.printerAddress);
                        if (pingSuccess) { // ping が成功した場合は処理を抜ける
                            break;
                        }
                    } catch (Exception e) {
                        // 例外が発生してもリトライする
                        FileLogger.writeLog(2, classname, "run", "Failed to send ping. " + e.getMessage());
                    }

                    if (i == 1) { // ping が通らなかった
                        pingSuccess = false;
                    }
                }
            }

            if (!connection.active) {
                return;
            }

            if (!pingSuccess) {
                FileLogger.writeLog(2, classname, "run", "Offline detected.");
                // Keep-alive state is reset only when the status changes to offline (0).
                if (connection.stopWorkers(false)) {
                    synchronized (connection.socketKeepLock) {
                        connection.lastSocketKeepTime = 0;
                        connection.socketKeepPending = false;
                    }
                    synchronized (connection.statusKeepLock) {
                        connection.lastStatusKeepTime = 0;
                        connection.statusKeepPending = false;
                    }
                }

                waitForNextCheck();
            }
            else {
                // An exception anywhere from keepAlive through the receiveBuffer write goes to the
                // catch below. That catch clears keep-alive state, waits, and starts the next
                // cycle without calling onStatusChange.
                try {
                    connection.keepAlive(6, true);
                    connection.waitThreadsIdle();
                    // This extra exchange runs only when the status value equals 0x80000000. If
                    // the state differs afterwards, one more frame goes out with sendFrame(4,
                    // ...).
                    if (connection.statusThread.parsedValue == 0x80000000) {
                        byte[] sendData = new FrameHeader((byte) 0).toBytes();
                        // Each sendFrame(6, 2000, ...) is followed by receiveBytes. A null or
                        // empty reply is not passed to checkPrinterResponse.
                        connection.sendFrame(6, 2000, sendData);
                        byte[] buffer2 = connection.receiveBytes();

                        if (buffer2 != null && buffer2.length > 0) {
                            connection.checkPrinterResponse(null, buffer2, true);
                        }

                        sendData = new FrameHeader((byte) -128).toBytes();

                        connection.sendFrame(6, 2000, sendData);
                        byte[] buffer = connection.receiveBytes();

                        if (buffer != null && buffer.length > 0) {
                            connection.checkPrinterResponse(address, buffer, false);
                        }

                        if (connection.statusThread.parsedValue != 0x80000000) {
                            sendData = new byte[]{18, 83, 1};
                            connection.sendFrame(4, 2000, sendData);
                        }
                    }

                    // The poll frame carries address[0] and address[1] in bytes 9 and 10, each cut
                    // to its low 8 bits by the cast, followed by 0 and 0x10 in bytes 11 and 12.
                    FrameHeader header = new FrameHeader((byte) -128);

                    byte[] sendData = header.toBytes();
                    sendData[9] = (byte) address[0];
                    sendData[10] = (byte) address[1];
                    sendData[11] = (byte) 0;
                    sendData[12] = (byte) 0x10;

                    connection.sendFrame(6, 2000, sendData);
                    byte[] buffer = connection.receiveBytes();
                    // The reply is used only if checkPrinterResponse accepts it. Example: a
                    // 20-byte reply gives 7 payload bytes. A 13-byte reply gives none and nothing
                    // is written. A reply shorter than 13 bytes makes the array size negative, and
                    // the resulting exception goes to the catch below.
                    if (buffer != null && buffer.length > 0 && connection.checkPrinterResponse(address, buffer, false)) {
                        // 先頭 13 バイトを除いた部分を取り出す
                        int length = buffer.length - 13;
                        byte[] temp = new byte[length];
                        System.arraycopy(buffer, 13, temp, 0, length);

                        if (connection.receiveBuffer != null && length > 0) {
                            // mLockData serializes writes into receiveBuffer, and both workers are
                            // woken after each write.
                            synchronized (mLockData) {
                                connection.receiveBuffer.write(temp);

                                WorkerThread primary = connection.statusThread;
                                if (primary != null) {
                                    primary.wakeUp();
                                }
                                WorkerThread secondary = connection.writerThread;
                                if (secondary != null) {
                                    secondary.wakeUp();
                                }
                            }
                        }
                    }
                }
                catch(Exception ce) {
                    // After any failure in the exchange, both keep-alive times are 0. The next
                    // cycle therefore pings instead of relying on lastStatusKeepTime.
                    synchronized (connection.socketKeepLock) {
                        connection.lastSocketKeepTime = 0;
                        connection.socketKeepPending = false;
                    }
                    synchronized (connection.statusKeepLock) {
                        connection.lastStatusKeepTime = 0;
                        connection.statusKeepPending = false;
                    }

                    waitForNextCheck();
                    continue;
                }

                try {
                    // Runs only after a successful exchange. An ErrorCodeException from it skips
                    // waitForNextCheck and starts the next cycle at once. Any other exception is
                    // rethrown out of run, which ends the thread.
                    connection.onStatusChange(6);
                }
                catch(Exception ce) {
                    // ErrorCodeException の場合は次の監視へ進む
                    if (ce instanceof ErrorCodeException) {
                        continue;
                    }
                    throw ce;
                }

                if (!connection.active) {
                    break;
                }

                waitForNextCheck();
            }
        }
    }
}
