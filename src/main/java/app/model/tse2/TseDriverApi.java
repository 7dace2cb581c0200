/*
 * Declares what a TSE driver offers the app: setup with PUK and new PINs, transaction start and
 * finish returning TseTransaction, a TseInfo snapshot, firmware update, PUK and PIN changes,
 * purge, shutdown, and TAR export to a file under a CancellationSignal.
 */
package app.model.tse2;

import android.os.CancellationSignal;

import app.files2.Message2;

import java.nio.file.Path;

public interface TseDriverApi {

    Message2 startup(String puk, String newAdminPIN, String newUserPIN);

    TseTransaction transactionStart(String pClientId);

    TseTransaction transactionFinish(String pClientId, String pTransactionNumber, long hashLength, String pHash, String pFlags);

    TseInfo getInfo();

    Message2 updateFirmware(byte[] pData);

    Message2 changePUK(String pPukOld, String pPukNew);

    Message2 changePIN(String pUserId, String pPinOld, String pPinNew);

    Message2 purge(String pin);

    void shutdown();

    void exportTarFile(Path file, CancellationSignal cancelSignal, final Runnable feedback);
}
