/*
 * Sends a byte buffer over one of the TcpManager's two output streams, in chunks of at most 1460
 * bytes, from a polling thread. startSend stores the request, resets offset and clears complete
 * under completeLock. run checks complete every 1 ms and, while it is false, writes and flushes
 * the next chunk until offset reaches size, then sets complete back to true. Failures are reported
 * through sendError, not thrown: a cancellation while port 0 is paused and a lost connection each
 * set an ErrorCodeException and mark the send complete. Thread priority is normal during a send
 * and minimum otherwise.
 */
package bluetooth.printer;

import java.io.BufferedOutputStream;
import app.error.ErrorCodeException;
import app.settings.FileLogger;

/**
 * TCP 送信スレッドのクラス
 */
public final class TcpSendThread extends Thread {
    /** 送信するデータが格納されているバイト配列オブジェクト */
    public byte[] data;

    /** 送信サイズ */
    public int size;

    /** 送信開始位置 */
    public int offset;

    /** 送信時のエラー */
    public ErrorCodeException sendError = null;

    /** 送信完了の場合は、true　が設定される */
    public boolean complete = true;

    /** ProtocolのDefaultPortのフラグ */
    public int port;

    /** ActiveFlagの時使用するオブジェクト */
    public boolean active = false;

    /** ActiveFlagの時使用するオブジェクト */
    public final Object activeLock = new Object();

    /** 送信完了フラグのオブジェクト */
    public final Object completeLock = new Object();

    /** SendThreadを生成する TCPManager のオブジェクト */
    public final TcpManager connection;

    /**
     * コンストラクタ
     * @param pc 生成元のTcpManagerのオブジェクト
     */
    public TcpSendThread(TcpManager pc) {
        super();
        FileLogger.writeLog(0, "SendThread", "SendThread(Constructor)", null);
        // Starts at minimum priority. startSend raises it to normal, and setComplete(true) lowers
        // it again.
        this.setPriority(Thread.MIN_PRIORITY);

        connection = pc;

        data = null;
        size = 0;
        offset = 0;

        FileLogger.writeLog(1, "SendThread", "SendThread(Constructor)", null);
    }

    /**
     * 送信中フラグの取得
     * @return 送信中の場合はtrue
     */
    public final boolean isActive() {
        boolean act = false;

        synchronized(activeLock) {
            act = active;
        }

        return act;
    }

    /**
     * 送信完了のセット/リセット
     * @param flag 送信完了ならtrue
     */
    public final void setComplete(final boolean flag) {
        // complete is written under completeLock, the same lock run reads it under, so run sees
        // each change on its next pass.
        synchronized(completeLock) {
            if (flag) {
                this.setPriority(Thread.MIN_PRIORITY);
            }

            complete = flag;

            FileLogger.writeLog(2, "SendThread", "SendThread::setmComplete", "mComplete = " + complete);
        }
    }

    /**
     * 送信中フラグの設定
     * @param active 送信中ならtrue
     */
    public final void setActive(final boolean active) {
        synchronized(activeLock) {
            this.active = active;
        }
    }

    /**
     * 送信要求の通知
     * @param sendDataSize 送信データサイズ
     * @param defaultPort 送信ポート
     * @param sendData 送信データ
     */
    public final void startSend(final int sendDataSize, final int defaultPort, final byte[] sendData) {
        String portno = ":9100";
        // Any nonzero port is labelled :26100 here. The label is used only in the log method name.
        if (defaultPort != 0) {
            portno = ":26100";
        }
        String method = "startSend" + portno;

        synchronized(completeLock) {
            FileLogger.writeLog(2, "SendThread", method, "size=" + sendDataSize);

            // 送信する場合のみ優先順位を上げる
            this.setPriority(Thread.NORM_PRIORITY);

            data = sendData;
            size = sendDataSize;
            port = defaultPort;
            offset = 0;

            // If port is 0 and the connection is paused, complete keeps its old value, so nothing
            // new is sent and sendError carries -202 for the caller. Otherwise setComplete(false)
            // starts the transfer; it takes completeLock again, which Java's reentrant monitors
            // allow.
            if (port == 0 && connection.isPaused()) {
                // 送信キャンセル要求あり
                sendError = new ErrorCodeException(-202, "Send cancelled.");
            }
            else {
                sendError = null;
                setComplete(false);
            }
        }
    }

    @Override
    public final void run() {
        FileLogger.writeLog(0, "SendThread", "sendThread run", null);

        // 接続が有効な間ループする
        while (connection.active) {
            boolean mCompl;

            synchronized(completeLock) {
                mCompl = complete;
            }

            // Idle polling every 1 ms. An interrupt does not end the thread; only
            // connection.active turning false does.
            if (mCompl) {
                try {
                    // 送信要求があるまで待機する
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {
                }
            }
            else if (offset >= size) {
                // The transfer ends when offset reaches size. With a size of 0 this happens on the
                // first pass, before any write.
                FileLogger.writeLog(2, "SendThread", "sent requested size.", null);

                setComplete(true);
            }
            else {
                try {
                    // offset には現在送信すべき位置が設定されている
                    FileLogger.writeLog(2, "SendThread", "remaining data to send.", null);

                    // Example: a size of 4000 is sent as 1460, 1460 and 1080 bytes, one chunk per
                    // loop pass.
                    int sendSize;
                    // 送信位置(offset)/送信サイズ(sendSize)の設定
                    if (size - offset > 1460) {
                        //全てのデータを一度には送信できない場合は一定のサイズを送信する
                        sendSize = 1460;
                    }
                    else {
                        //来たデータを全て送信する
                        sendSize = size - offset;
                    }

                    // 送信
                    BufferedOutputStream socketOut;
                    // Port 1 writes to statusOut; every other value writes to socketOut.
                    if (port == 1) {
                        socketOut = connection.statusOut;
                    }
                    else {
                        socketOut = connection.socketOut;
                    }
                    // offset advances only after both write and flush succeed, so a chunk that
                    // fails is not counted as sent.
                    socketOut.write(data, offset, sendSize);

                    String portno = ":9100";
                    if (port == 1) {
                        portno = ":26100";
                    }

                    FileLogger.writeLog(2, "SendThread", "run" + portno, "write sendSize=" + sendSize);

                    socketOut.flush();
                    FileLogger.writeLog(2, "SendThread", "run" + portno, "flush done." + sendSize);

                    // 送信実績の計上
                    offset += sendSize;
                } catch (final Exception e) {
                    FileLogger.writeLog(2, "SendThread", "run" + (port == 1 ? ":26100" : ":9100"), "Send data failed.\n" + e.getMessage());

                    // If active is true, neither branch below runs: complete stays false and
                    // offset is unchanged, so the next pass retries the same chunk. A lost
                    // connection is reported to TcpManager only when no send is flagged active.
                    if (port == 0 && connection.isPaused()) {
                        // 送信キャンセル要求あり
                        sendError = new ErrorCodeException(-202, "Send cancelled.");
                        setComplete(true);
                    }
                    else if (!isActive()) { // 送信待ち(RUNNING途中)でなければ
                        TcpManager.handleConnectionLost(connection, port);

                        sendError = new ErrorCodeException(-12, "Port closed.");
                        setComplete(true);
                    }
                } finally {
                    // After every chunk attempt, successful or failed, this block clears active
                    // and any pause on port 0.
                    if (isActive()) {
                        // ↑で例外が発生しても 送信ステータスをResetする
                        setActive(false);
                    }
                    if (port == 0 && connection.isPaused()) {
                        connection.setPaused(false);
                    }
                }
            }
        }
    }
}
