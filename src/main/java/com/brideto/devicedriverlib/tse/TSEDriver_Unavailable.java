package com.brideto.devicedriverlib.tse;

import android.os.CancellationSignal;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Message2;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;

import java.nio.file.Path;

/**
 * Base of the TSE driver stand-ins whose device or service can't be had here: a TSE driver like
 * the real ones (not the "no TSE" {@link TSEDriver_Dummy}), so the app's own TSE handling runs
 * around it, but every device operation fails with the stand-in's message.
 */
public abstract class TSEDriver_Unavailable extends DeviceDriver implements TseDriverApi {

    private final String failureText;

    protected TSEDriver_Unavailable(final String config, final String failureText) {
        super(config);
        this.failureText = failureText;
    }

    /** The message every device operation fails with. */
    private Message2 failure() {
        Message2 message = Message2.newError();
        message.setText(failureText);
        return message;
    }

    @Override
    public boolean isLocalAccess() { return true; }

    @Override
    public Message2 startup(String adminPIN, String adminPUK, String timeAdminPIN) {
        return failure();
    }

    @Override
    public TseTransaction transactionStart(String processData) {
        return new TseTransaction(failure());
    }

    @Override
    public TseTransaction transactionFinish(String tseProcessSignatureCreationState, String processData, long previousTransactionNumber, String tseSignature, String tseClientId) {
        return new TseTransaction(failure());
    }

    @Override
    public TseInfo getInfo() {
        return new TseInfo(failure());
    }

    @Override
    public Message2 updateFirmware(byte[] firmware) {
        return failure();
    }

    @Override
    public Message2 changePUK(String oldPUK, String newPUK) {
        return failure();
    }

    @Override
    public Message2 changePIN(String oldPIN, String newPIN, String repPIN) {
        return failure();
    }

    @Override
    public Message2 purge(String oldTimeAdminPIN) {
        return failure();
    }

    @Override
    public void shutdown() { }

    @Override
    public void exportTarFile(Path destFile, CancellationSignal cancellationSignal, final Runnable resultHandlerCallback) {
        deviceStatus = failure();
        resultHandlerCallback.run();
    }
}
