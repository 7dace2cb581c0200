package com.brideto.devicedriverlib.tse;

import android.os.CancellationSignal;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Message2;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;

import java.nio.file.Path;

/**
 * Stand-in for the driver of the second generation Swissbit TSE (USB): the device SDK it needs is
 * not part of the build, so no device is contacted and every device operation fails with a
 * message. It is a TSE driver like the real ones (not the "no TSE" {@link TSEDriver_Dummy}), so the
 * app's own TSE handling runs around it.
 */
public class TSEDriver_SwissbitV2 extends DeviceDriver implements TseDriverApi {

    public TSEDriver_SwissbitV2(final String config) {
        super(config);
    }

    /** The message every device operation fails with. */
    private static Message2 failure() {
        Message2 message = Message2.newError();
        message.setMessage("TSE device not available!");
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
