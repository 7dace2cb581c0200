// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

/** The signed result of starting or finishing a transaction. */
public class WormTransactionResponse {
    private final long logTime;
    private final long signatureCounter;
    private final long transactionNumber;
    private final byte[] serialNumber;
    private final byte[] signature;

    public WormTransactionResponse(long logTime, long signatureCounter, long transactionNumber, byte[] serialNumber, byte[] signature) {
        this.logTime = logTime;
        this.signatureCounter = signatureCounter;
        this.transactionNumber = transactionNumber;
        this.serialNumber = serialNumber;
        this.signature = signature;
    }

    public long logTime() {
        return logTime;
    }

    public long signatureCounter() {
        return signatureCounter;
    }

    public long transactionNumber() {
        return transactionNumber;
    }

    public byte[] serialNumber() {
        return serialNumber;
    }

    public byte[] signature() {
        return signature;
    }
}
