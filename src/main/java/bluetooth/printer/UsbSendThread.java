/*
 * Streams a byte buffer to the bulk OUT endpoint of a NetPrinterPort, in chunks of up to 1024
 * bytes, from a polling thread. startSend stores the data and clears complete under
 * connection.lock. run checks complete every 1 ms, copies each chunk into a reused 1024-byte
 * buffer and calls bulkTransfer with a timeout argument of 0, advancing offset after each transfer
 * that does not fail. A negative result or an exception sets sendError to -12 and finishes the
 * send. The loop keeps polling for new requests while running is true.
 */
package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;

/**
 * UsbSendThread
 */
public final class UsbSendThread extends Thread {
    public final NetPrinterPort connection;

    public boolean running = true;
    public byte[] data;

    /** 送信時のエラー */
    public ErrorCodeException sendError = null;

    /** 送信完了の場合は、true　が設定される */
    public boolean complete = true;

    /** 送信サイズ */
    public int size;

    /** 送信開始位置 */
    public int offset = 0;

    /** 排他制御用オブジェクト */
    public final Object lock = new Object();

    public boolean stopped = false;

    /** 排他制御用オブジェクト */
    public final Object stateLock = new Object();

    /**
     * コンストラクタ
     *
     * @param connectionBt 送信先のポート
     */
    public UsbSendThread(NetPrinterPort connectionBt) {
        super();
        connection = connectionBt;
        this.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Uses connection.lock, the same lock run reads complete under, so the next poll sees the send
     * as finished; priority also drops back to minimum.
     */
    public final void finishSend() {
        synchronized(connection.lock) {
            this.setPriority(Thread.MIN_PRIORITY);
            complete = true;
            FileLogger.writeLog(2, "SendThread", "SendThread::setmComplete", "mComplete = " + complete);
        }
    }

    /**
     * All request fields are set under connection.lock before complete becomes false. run reads
     * complete under that lock, so once it sees false it also sees the new data, size and offset.
     */
    public final void startSend(final int sendDataSize, final byte[] sendData) {
        synchronized(connection.lock) {
            FileLogger.writeLog(2, "SendThread", "startSend", "size=" + sendDataSize);

            // 送信する場合のみ優先順位を上げる
            this.setPriority(Thread.NORM_PRIORITY);

            data = sendData;
            size = sendDataSize;
            sendError = null;
            offset = 0;
            complete = false;
        }
    }

    @Override
    public final void run() {
        FileLogger.writeLog(0, "SendThread", "run", null);

        // A single 1024-byte buffer is reused for every chunk, so no chunk can be larger than 1024
        // bytes.
        byte[] buffer = new byte[1024];

        while (running) {
            boolean mCompl;

            synchronized(connection.lock) {
                mCompl = complete;
            }

            if (mCompl) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {
                }
            }
            else if (offset >= size) {
                // 処理完了
                finishSend();
            }
            else {
                try {
                    int sendSize;

                    // Example: a size of 2500 is sent as 1024, 1024 and 452 bytes.
                    if (size - offset > 1024) {
                        //全てのデータを一度には送信できない場合は一定のサイズを送信する
                        sendSize = 1024;
                    }
                    else {
                        //来たデータを全て送信する
                        sendSize = size - offset;
                    }

                    // offset と sendSize の設定完了
                    System.arraycopy(data, offset, buffer, 0, sendSize);

                    FileLogger.writeLog(2, "SendThread", "run", "bulkTransfer output");

                    // A negative result counts as a closed port. A nonnegative result advances
                    // offset by the full sendSize, whatever count is returned.
                    int sendResult = connection.usbConnection.bulkTransfer(connection.outEndpoint, buffer, sendSize, 0);

                    // 送信結果
                    if (sendResult < 0) {
                        FileLogger.writeLog(2, "SendThread", "sendResult < 0", null);

                        sendError = new ErrorCodeException(-12, "Port closed.");
                        finishSend();
                    }
                    else {
                        FileLogger.writeLog(2, "SendThread", "run", "bulkTransfer sendSize=" + sendSize);
                        offset += sendSize;
                    }
                } catch (Exception e) {
                    FileLogger.writeLog(2, "SendThread", "run", "Send data failed.\n" + e.getMessage());

                    // Any exception in the chunk step is reported with the same -12 error as a
                    // negative bulkTransfer result, and the send is marked complete.
                    sendError = new ErrorCodeException(-12, "Port closed.");
                    finishSend();
                }
            }
        }
    }
}
