package com.brideto.cashbox.model.devices.tse;

import android.os.CancellationSignal;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Message2;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;

import java.nio.file.Path;

/**
 * Stand-in for the driver of the cloud TSE service: no service is contacted, and every operation
 * fails with "Cloud TSE not available!", so no receipt is ever signed through it. It is a TSE
 * driver like the real ones (not the "no TSE" dummy), so the app's own TSE handling runs around it.
 */
public class TSEDriver_CloudTSEFiskaly extends DeviceDriver implements TseDriverApi {

    /** Whether the license for the cloud TSE was granted at the last license change. */
    public boolean licensed;

    public TSEDriver_CloudTSEFiskaly(final String config) {
        super(config);
    }

    private static Message2 failure() {
        Message2 message = Message2.newError();
        message.setText("Cloud TSE not available!");
        return message;
    }

    @Override
    public boolean isLocalAccess() {
        return false;
    }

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

    /** Takes note of a change of the license status. */
    public static void forwardLicenseStatus(TSEDriver_CloudTSEFiskaly driver, boolean licensed) {
        driver.licensed = licensed;
    }
}
