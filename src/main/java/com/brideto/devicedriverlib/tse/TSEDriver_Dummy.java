/*
 * TSE driver that performs no device work. Each PIN, PUK, firmware, purge, info and transaction
 * call returns an error message reading "Not supported!", wrapped in a TseInfo or TseTransaction
 * where the interface needs one. startup instead returns the shared Message2.frozenInstance.
 * disconnect and shutdown do nothing, and isLocalAccess always reports true.
 */
package com.brideto.devicedriverlib.tse;

import android.os.CancellationSignal;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Message2;

import java.nio.file.Path;

import app.model.tse2.TseInfo;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseTransaction;

public class TSEDriver_Dummy extends DeviceDriver implements TseDriverApi {

    public TSEDriver_Dummy(final String config) {
        super(config);
    }

    @Override
    public boolean isLocalAccess() { return true; }

    @Override
    public void disconnect() {

    }

    @Override
    public void exportTarFile(Path destFile, CancellationSignal cancellationSignal, final Runnable resultHandlerCallback) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        deviceStatus = message;
        resultHandlerCallback.run();
    }

    @Override
    public void shutdown() { }

    @Override
    public TseInfo getInfo() {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        // The error is wrapped in a TseInfo, so callers get an object carrying the message rather
        // than null.
        return new TseInfo(message);
    }

    @Override
    public Message2 startup(String adminPIN, String adminPUK, String timeAdminPIN) {
        // Returns the shared Message2.frozenInstance rather than a new error, which makes startup
        // the one operation not reported as unsupported.
        return Message2.frozenInstance;
    }

    @Override
    public Message2 changePIN(String oldPIN, String newPIN, String repPIN) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return message;
    }

    @Override
    public Message2 changePUK(String oldPUK, String newPUK) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return message;
    }

    @Override
    public Message2 updateFirmware(byte[] firmware) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return message;
    }

    @Override
    public Message2 purge(String oldTimeAdminPIN) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return message;
    }

    @Override
    public TseTransaction transactionStart(String processData) {
        // Transactions carry the error message in place of any signature data, for both start and
        // finish.
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return new TseTransaction(message);
    }

    @Override
    public TseTransaction transactionFinish(String tseProcessSignatureCreationState, String processData, long previousTransactionNumber, String tseSignature, String tseClientId) {
        Message2 message = Message2.newError();
        message.setMessage("Not supported!");
        return new TseTransaction(message);
    }

}
