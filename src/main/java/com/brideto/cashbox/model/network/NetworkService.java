package com.brideto.cashbox.model.network;

import core.shared.commons.util.OperationResult;

/**
 * Connection to the cashback (MyCard) server, which takes the cashback turnovers of a closing run.
 * One shared instance; results go to the listener set last.
 *
 * Stand-in: the cashback server is not reached from here. Switching the connection and each
 * transmission report an error result to the listener at once, on the calling thread.
 */
public final class NetworkService {

    public interface ResultListener {
        void onResult(OperationResult result);
    }

    private static final NetworkService instance = new NetworkService();

    private ResultListener resultListener;
    private boolean syncEnabled = true;

    private NetworkService() {
    }

    public static NetworkService getInstance() {
        return instance;
    }

    public synchronized void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        synchronized (this) {
            this.syncEnabled = syncEnabled;
        }
        deliver(unavailable("connecting"));
    }

    public void transmitCashback(String customerNumber, double amountGross, double provisionPercentage) {
        deliver(unavailable("transmitting the turnover of customer " + customerNumber));
    }

    private static OperationResult unavailable(String what) {
        OperationResult result = OperationResult.create();
        result.setMessage("Cashback server: " + what + " is not available.");
        return result;
    }

    private void deliver(OperationResult result) {
        ResultListener listener;
        synchronized (this) {
            listener = resultListener;
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
