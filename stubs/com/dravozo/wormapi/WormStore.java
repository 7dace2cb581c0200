// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

import java.io.File;

/** A TSE store. With no device attached, opening one fails with WORM_ERROR_NO_WORM_CARD. */
public class WormStore {

    WormStore(File path) {
        throw noCard();
    }

    private static WormException noCard() {
        return new WormException(WormError.WORM_ERROR_NO_WORM_CARD.swigValue());
    }

    /** The signature algorithm of the TSE's log messages (ECDSA with SHA-384, plain format). */
    public static String signatureAlgorithm() {
        return "ecdsa-plain-SHA384";
    }

    public void close() {
    }

    public WormInformation info() {
        throw noCard();
    }

    public byte[] getLogMessageCertificate() {
        throw noCard();
    }

    public void export_tar(WormExportTarCallback callback) {
        throw noCard();
    }

    public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
        throw noCard();
    }

    public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData, String processType) {
        throw noCard();
    }

    public long[] transaction_listStartedTransactions(String clientId) {
        throw noCard();
    }

    public void tse_setup(byte[] credentialSeed, byte[] adminPuk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
        throw noCard();
    }

    public void tse_registerClient(String clientId) {
        throw noCard();
    }

    public void tse_deregisterClient(String clientId) {
        throw noCard();
    }

    public String[] tse_listRegisteredClients() {
        throw noCard();
    }

    public void tse_runSelfTest(String clientId) {
        throw noCard();
    }

    public void tse_updateTime(long unixTime) {
        throw noCard();
    }

    public void tse_factoryReset() {
        throw noCard();
    }

    public void tse_firmwareUpdate(byte[] firmware) {
        throw noCard();
    }

    public void user_login(WormUserId userId, byte[] pin) {
        throw noCard();
    }

    public void user_change_pin(WormUserId userId, byte[] oldPin, byte[] newPin) {
        throw noCard();
    }

    public void user_change_puk(byte[] oldPuk, byte[] newPuk) {
        throw noCard();
    }

    public void user_unblock(WormUserId userId, byte[] puk, byte[] newPin) {
        throw noCard();
    }
}
