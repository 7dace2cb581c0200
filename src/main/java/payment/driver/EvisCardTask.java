/*
 * Runs a card debit on an EVIS reader in the background and reports the outcome to a
 * MultiPaymentDriver. doInBackground finds the connection type that matches the address and opens
 * a DeviceSession, then synchronizes with the reader. It then polls the reader status every 300 ms
 * until one of four things happens: a card is read and its debited balance is written back, the
 * run is cancelled, the card is refused, or a command fails. Progress strings are published to the
 * dialog in holder.payload, and the final ExecutionResult reaches holder.listener from
 * onPostExecute or onCancelled. The card ID, balance and new-amount fields persist across retries
 * within one run, so a failed write can be resumed on the same card.
 */
package payment.driver;

import android.os.AsyncTask;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import enums.BarcodeTypes;
import device.DeviceSession;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import analytics.Sounds;
import logging.ExceptionLogger;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public final class EvisCardTask extends AsyncTask {
    /**
     * Card ID read on the first pass; a nonzero value on a later pass means a write failed, and
     * only that same card may continue.
     */
    public int cardId;
    public int userNumber;
    /**
     * Balance and limit read from the card, in hundredths of the currency unit, as the division by
     * 100 for display shows.
     */
    public int currentAmount;
    public int maxAmount;
    /**
     * Balance to write back, computed once per run as currentAmount minus the requested amount.
     */
    public int newAmount;
    /**
     * Supplies the progress dialog (payload) and the result listener used by the UI-thread
     * callbacks.
     */
    public final MultiPaymentDriver holder;

    public EvisCardTask(MultiPaymentDriver multiPaymentDriver) {
        this.holder = multiPaymentDriver;
    }

    @Override
    public final Object doInBackground(Object[] paramsArray) {
        // AsyncTask passes the execute arguments here; only the first EvisTaskParams is used.
        EvisTaskParams[] paramsList = (EvisTaskParams[]) paramsArray;
        // Cleared at the start of the run so the card-ID check below begins in the standard case.
        this.cardId = 0;
        this.userNumber = 0;
        this.currentAmount = 0;
        this.maxAmount = 0;
        this.newAmount = 0;
        int newAmount;

        EvisTaskParams taskParams = paramsList[0];
        // The result starts empty; every exit sets resultCode to -1 on failure or 1 on success,
        // and resultMessage to the text shown to the user.
        ExecutionResult result = new ExecutionResult();
        DeviceSession deviceSession = new DeviceSession(4);
        // State 5 marks an error throughout this method, and content then holds the message to
        // show; the session starts with no driver, an empty message and state 1.
        deviceSession.base8 = null;
        deviceSession.content = "";
        deviceSession.val = 1;
        DbUtility.requireContext();
        publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connecting)});

        String deviceAddress = taskParams.deviceAddress;
        String deviceInfo = taskParams.deviceInfo;
        // Picks the connection type whose driverId equals the configured address; if several match
        // the last one wins, and if none match it stays null.
        EvisConnectionType[] values = EvisConnectionType.values();
        EvisConnectionType connectionType = null;
        for (EvisConnectionType evisConnectionType : values) {
            if (evisConnectionType.driverId.equals(deviceAddress)) {
                connectionType = evisConnectionType;
            }
        }

        // The labeled block lets a driver-creation failure jump straight to the shared error check
        // below.
        connect:
        {
            if (connectionType == null) {
                deviceSession.val = 5;
                deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_deviceAddressMissing);
            } else {
                try {
                    deviceSession.base8 = DeviceDriver.getBufferedInstance(connectionType, deviceInfo);
                } catch (ClassCastException e) {
                    AppLogger.wtfTagged("Speedy", "evisLogin: " + e.getClass().toString() + " " + e.getMessage());
                    deviceSession.val = 5;
                    deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_deviceAddressMissing);
                    break connect;
                }
                AppLogger.warnTagged("Speedy", "EVIS: register on device ('synchronization')");

                // Synchronization succeeds only when the reader echoes the command byte as the
                // first byte of its reply; a null or empty reply fails.
                byte[] syncResponse = deviceSession.sendCommand(new byte[]{71});
                // If sendCommand itself set the error state, its own message is kept rather than
                // replaced.
                if (deviceSession.val != 5) {
                    if (syncResponse != null && syncResponse.length != 0 && syncResponse[0] == 71) {
                        AppLogger.warnTagged("Speedy", "EVIS: successfully synchronized!");
                        deviceSession.val = 1;
                        deviceSession.content = "";
                    } else {
                        // The reply is logged as hex so an unexpected response can be inspected.
                        AppLogger.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: device synchronisation failed. Received response: ".concat(Utility.bytesToHex(syncResponse)));
                        deviceSession.val = 5;
                        deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                    }
                }
            }
        }

        // Any connection or sync failure ends the run here with result code -1, an error sound and
        // the error text as the message.
        if (deviceSession.val == 5) {
            AppLogger.errorTagged("Speedy", "EVIS: login error!");
            publishProgress(new String[]{(String) deviceSession.content});
            Sounds.soundPlayer.playError();
            result.resultCode = -1;
            result.resultMessage = (String) deviceSession.content;
        } else {
            // If the task is already cancelled, polling is skipped and the abort path after the
            // loops runs instead.
            if (!isCancelled()) {
                publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_waitForResponse)});

                // Kept outside both loops so the debit is calculated once, even when the card is
                // re-read after a failed write.
                boolean newAmountCalculated = false;
                // The outer loop is re-entered only after a failed write; it resets the state to 1
                // and polling resumes.
                while (true) {
                    deviceSession.val = 1;
                    while (true) {
                        // Polls every 300 ms; this loop is left only by a return, by a continue
                        // after a card mismatch, or by the break after a failed write.
                        Utility.sleepMillis(300L);

                        // Cancellation is checked before each poll, and the card is ejected before
                        // the abort result is returned.
                        if (isCancelled()) {
                            AppLogger.debugSpeedy("EVIS: manually cancelled!");
                            publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)});
                            deviceSession.ejectCard();
                            result.resultCode = -1;
                            result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
                            return result;
                        }

                        // In the status reply the first byte must echo the command and the second
                        // holds flags. Flag 0x10 gives state 3 with a card-eject error; otherwise
                        // flags 2 and 8 must both be set for state 2 (card detected), else state 4
                        // asks for a card. Example: flags 0x0A give state 2, and 0x02 gives state
                        // 4. A null reply leaves the state as it was.
                        byte[] statusResponse = deviceSession.sendCommand(new byte[]{85});
                        if (statusResponse != null && deviceSession.val != 5) {
                            if (statusResponse[0] != 85) {
                                AppLogger.errorTagged("Speedy", "EVIS.checkStatus: error, reader out of order? Received response: ".concat(Utility.bytesToHex(statusResponse)));
                                deviceSession.val = 5;
                                deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                            } else {
                                byte statusFlags = statusResponse[1];
                                boolean cardInserted = (statusFlags & 2) != 0;
                                boolean cardDataRead = (statusFlags & 8) != 0;

                                if ((statusFlags & 0x10) != 0) {
                                    deviceSession.val = 3;
                                    StringBuilder builder = new StringBuilder();
                                    ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_error, builder, "! ");
                                    deviceSession.content = ExceptionLogger.appendResourceAndBuild(DbUtility.resources, R.string.txt_payment_cardEject, builder);
                                } else {
                                    if (!cardDataRead || !cardInserted) {
                                        deviceSession.val = 4;
                                        deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_insertCardPlease);
                                    } else {
                                        deviceSession.val = 2;
                                        deviceSession.content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_cardDetected);
                                    }
                                }
                            }
                        }
                        // The message of the current state is published on every poll, so the
                        // dialog follows the reader.
                        publishProgress(new String[]{(String) deviceSession.content});

                        // BarcodeTypes.ordinal turns the session state into the branch number
                        // tested below; branch 1 performs the payment.
                        int cardStatus = BarcodeTypes.ordinal(deviceSession.val);

                        if (cardStatus == 1) {
                            publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connected)});
                            AppLogger.warnTagged("Speedy", "EVIS: reader has detected a card and has read the card data.");

                            // Checked again because the card path sends several reader commands
                            // before it returns.
                            if (isCancelled()) {
                                AppLogger.debugSpeedy("EVIS: manually cancelled!");
                                publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)});
                                deviceSession.ejectCard();
                                result.resultCode = -1;
                                result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
                                return result;
                            }

                            AppLogger.warnTagged("Speedy", "EVIS: card detected! Read cardID (Unikatsnummer)");

                            byte[] cardIDData = deviceSession.sendCommand(new byte[0]);
                            // A failed read ends the run with the card ejected and the session's
                            // error message as the result.
                            if (deviceSession.val == 5) {
                                AppLogger.errorTagged("Speedy", "EVIS: error when reading cardID!");
                                publishProgress(new String[]{(String) deviceSession.content});
                                Sounds.soundPlayer.playError();
                                deviceSession.ejectCard();
                                result.resultCode = -1;
                                result.resultMessage = (String) deviceSession.content;
                                return result;
                            }

                            // The card ID is built by Utility.bytesToInt from bytes 2 to 5 of the
                            // reply.
                            int cardId = Utility.bytesToInt(cardIDData[2], cardIDData[3], cardIDData[4], cardIDData[5]);
                            AppLogger.warnTagged("Speedy", "EVIS: cardID/Unikatsnummer: " + cardId);

                            // Nonzero only on a retry after a failed write. A different card is
                            // ejected and polling continues with a request to show the original
                            // card, so the stored debit is never applied to another card.
                            if (this.cardId != 0) {
                                AppLogger.warnTagged("Speedy", "EVIS: special case, previous card write attempt failed, we must re-read cardID " + this.cardId);
                                if (this.cardId != cardId) {
                                    AppLogger.warnTagged("Speedy", "EVIS: current cardID is not the expected cardID! Eject current card and tell user to show expected card again...");
                                    deviceSession.ejectCard();
                                    publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_showCardAgain)});
                                    continue;
                                }
                                AppLogger.warnTagged("Speedy", "EVIS: current cardID is the expected cardID! Continue...");
                                this.cardId = cardId;
                            } else {
                                AppLogger.warnTagged("Speedy", "EVIS: standard case, proceed...");
                                this.cardId = cardId;
                            }

                            AppLogger.warnTagged("Speedy", "EVIS: read user number");
                            // The user number is read the same way, from bytes 2 to 5 of the
                            // reply.
                            byte[] userNumberData = deviceSession.sendCommand(new byte[0]);

                            if (deviceSession.val == 5) {
                                AppLogger.errorTagged("Speedy", "EVIS: error when reading user number from card!");
                                publishProgress(new String[]{(String) deviceSession.content});
                                Sounds.soundPlayer.playError();
                                deviceSession.ejectCard();
                                result.resultCode = -1;
                                result.resultMessage = (String) deviceSession.content;
                                return result;
                            }

                            this.userNumber = Utility.bytesToInt(userNumberData[2], userNumberData[3], userNumberData[4], userNumberData[5]);
                            AppLogger.warnTagged("Speedy", "EVIS: user number is " + this.userNumber);
                            AppLogger.warnTagged("Speedy", "EVIS: read current amount...");

                            byte[] balanceData = deviceSession.sendCommand(new byte[]{79});
                            if (deviceSession.val == 5) {
                                AppLogger.errorTagged("Speedy", "EVIS: error when reading amount from card!");
                                publishProgress(new String[]{(String) deviceSession.content});
                                Sounds.soundPlayer.playError();
                                deviceSession.ejectCard();
                                result.resultCode = -1;
                                result.resultMessage = (String) deviceSession.content;
                                return result;
                            }

                            // In the balance reply, bytes 1 to 3 hold the current amount and bytes
                            // 4 to 6 the maximum. Each is read as a three-byte value with a zero
                            // top byte.
                            this.currentAmount = Utility.bytesToInt((byte) 0, balanceData[1], balanceData[2], balanceData[3]);
                            this.maxAmount = Utility.bytesToInt((byte) 0, balanceData[4], balanceData[5], balanceData[6]);
                            AppLogger.warnTagged("Speedy", "EVIS: current amount is " + this.currentAmount);

                            // the new amount is computed only once, so a re-read after a failed write keeps it
                            if (!newAmountCalculated) {
                                // Example: a balance of 1500 and an amount of 250 give 1250; an
                                // amount of 2000 gives -500, which the next check rejects.
                                this.newAmount = this.currentAmount - taskParams.amount;
                                newAmountCalculated = true;
                            }

                            // Not enough credit: the card is ejected, and $1 and $2 in the message
                            // become the current balance and the requested amount. Each is divided
                            // by 100, formatted to two decimals and followed by the currency
                            // setting, e.g. 1500 becomes 15.00.
                            if (this.newAmount < 0) {
                                AppLogger.warnTagged("Speedy", "EVIS: not enough credit! Stop here, eject card");
                                deviceSession.ejectCard();
                                Sounds.soundPlayer.playError();
                                result.resultCode = -1;

                                String resolved = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_notEnoughCredit);
                                String formattedCurrent = Utility.formatRounded(this.currentAmount / 100.0, 2, Utility.twoDecimalFormat);
                                SettingKey currency = SettingKey.CURRENCY;
                                resolved = resolved.replace("$1", formattedCurrent + " " + currency.getStringValue());
                                String formattedAmount = Utility.formatRounded(taskParams.amount / 100.0, 2, Utility.twoDecimalFormat);
                                result.resultMessage = resolved.replace("$2", formattedAmount + " " + currency.getStringValue());
                                return result;
                            }

                            // Rejects a result above the card's maximum, with $1 and $2 in the
                            // message becoming the current balance and the maximum.
                            if (this.newAmount > this.maxAmount) {
                                AppLogger.warnTagged("Speedy", "EVIS: maximum credit reached! Stop here, eject card");
                                deviceSession.ejectCard();
                                Sounds.soundPlayer.playError();
                                result.resultCode = -1;

                                String resolved = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_creditTooHigh);
                                String formattedCurrent = Utility.formatRounded(this.currentAmount / 100.0, 2, Utility.twoDecimalFormat);
                                SettingKey currency = SettingKey.CURRENCY;
                                resolved = resolved.replace("$1", formattedCurrent + " " + currency.getStringValue());
                                String formattedMax = Utility.formatRounded(this.maxAmount / 100.0, 2, Utility.twoDecimalFormat);
                                result.resultMessage = resolved.replace("$2", formattedMax + " " + currency.getStringValue());
                                return result;
                            }

                            AppLogger.warnTagged("Speedy", "EVIS: write new amount " + this.newAmount);

                            // The write command is three header bytes followed by the low three
                            // bytes of the new amount, big-endian, matching the three-byte balance
                            // read; the top byte is not sent. Example: 1250 is 0x0004E2, sent as
                            // 0x00, 0x04, 0xE2.
                            newAmount = this.newAmount;
                            byte[] newAmountBytes = {
                                    (byte) (newAmount >>> 24),
                                    (byte) (newAmount >>> 16),
                                    (byte) (newAmount >>> 8),
                                    (byte) newAmount
                            };

                            ByteArrayOutputStream writeAmountStream = new ByteArrayOutputStream();
                            writeAmountStream.write(78);
                            writeAmountStream.write(8);
                            writeAmountStream.write(195);
                            writeAmountStream.write(newAmountBytes[1]);
                            writeAmountStream.write(newAmountBytes[2]);
                            writeAmountStream.write(newAmountBytes[3]);

                            byte[] writeAmountResp = deviceSession.sendCommand(writeAmountStream.toByteArray());
                            // A write fails on an error state or when the reply does not echo the
                            // command byte. The user is asked to show the card again and a re-read
                            // command is sent; the card is ejected only if that fails. The break
                            // then returns to the outer loop with cardId and newAmount kept.
                            if (deviceSession.val == 5 || writeAmountResp[0] != 78) {
                                AppLogger.warnTagged("Speedy", "EVIS: writing failed! Ask user to show card again...");
                                publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_showCardAgain)});
                                Sounds.soundPlayer.playError();
                                deviceSession.writeText(
                                        DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_error),
                                        DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_insertCardPlease_short)
                                );
                                Utility.sleepMillis(1000L);
                                AppLogger.warnTagged("Speedy", "EVIS: force re-read of card");
                                deviceSession.sendCommand(new byte[0]);
                                if (deviceSession.val == 5) {
                                    deviceSession.ejectCard();
                                }
                                Utility.sleepMillis(500L);
                                break;
                            }

                            // On success the card is ejected before the result is built, so the
                            // reader is released even if the JSON step fails.
                            AppLogger.warnTagged("Speedy", "EVIS: SUCCESS. Eject card/logoff");
                            deviceSession.ejectCard();
                            AppLogger.debugSpeedy("EVIS: SUCCESS successfully written new amount " + this.newAmount + " to cardID " + this.cardId + "!");

                            StringBuilder successBuilder = new StringBuilder();
                            ExceptionLogger.appendResourceString(DbUtility.resources, R.string.txt_payment_result_success, successBuilder, "\n");
                            successBuilder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_evis_newCredit));
                            String formattedNew = Utility.formatRounded(this.newAmount / 100.0, 2, Utility.twoDecimalFormat);
                            successBuilder.append(": ".replace("$1", formattedNew));
                            String successMsg = successBuilder.toString();

                            publishProgress(new String[]{successMsg});
                            Sounds.soundPlayer.playSuccess();

                            // Result code 1 marks success; the message shown is the one just
                            // published.
                            result.resultCode = 1;
                            result.resultMessage = successMsg;

                            // Transaction details go into resultData with amounts divided by 100;
                            // if building the JSON throws, resultData is null while the result
                            // stays successful.
                            JSONObject successJson = new JSONObject();
                            new JSONObject();
                            try {
                                PaymentProvider provider = PaymentProvider.GENERIC;
                                successJson.put("provider", "EVIS".toLowerCase());
                                successJson.put("status", "success");
                                successJson.put("cardId", this.cardId);
                                successJson.put("userNumber", this.userNumber);
                                successJson.put("oldAmount", this.currentAmount / 100.0);
                                successJson.put("maxAmount", this.maxAmount / 100.0);
                                successJson.put("newAmount", this.newAmount / 100.0);
                            } catch (Exception e2) {
                                AppLogger.wtfTagged("Speedy", "ZVT.getTransactionDataJSON failed with " + e2.getClass().toString() + " " + e2.getMessage());
                                e2.printStackTrace();
                                successJson = null;
                            }
                            result.resultData = successJson;
                            return result;
                        }

                        // Card jam: a sound command is sent and a failure is only logged, with the
                        // state set back to 1 so polling continues. An eject message is then
                        // written to the reader display.
                        if (cardStatus == 2) {
                            AppLogger.errorTagged("Speedy", "EVIS: card jam! Remove card!");
                            AppLogger.warnTagged("Speedy", "EVIS: play sound 4");
                            byte[] soundResp = deviceSession.sendCommand(new byte[0]);
                            if (deviceSession.val == 5) {
                                AppLogger.errorTagged("Speedy", "Evis: error when playing sound! Response: ".concat(Utility.bytesToHex(soundResp)));
                                deviceSession.val = 1;
                            }
                            deviceSession.writeText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cardEject), "");
                        } else if (cardStatus == 3) {
                            StringBuilder amountText = new StringBuilder();
                            amountText.append(Utility.formatRounded(taskParams.amount / 100.0, 2, Utility.twoDecimalFormat)).append(" ");
                            deviceSession.writeText(ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, amountText),
                                    DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_insertCardPlease_short));
                        } else if (cardStatus == 4) {
                            publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error)});
                            Sounds.soundPlayer.playError();

                            int sessionState = deviceSession.val;
                            String stateName;
                            switch (sessionState) {
                                case 1: stateName = "PROCESSING"; break;
                                case 2: stateName = "CARD_PRESENT"; break;
                                case 3: stateName = ""; break;
                                case 4: stateName = "CARD_NOT_PRESENT"; break;
                                case 5: stateName = "ERROR"; break;
                                default: throw null;
                            }
                            AppLogger.errorTagged("Speedy", "EVIS: received unexpected login confirmation ".concat(stateName));
                            deviceSession.ejectCard();
                            result.resultCode = -1;
                            result.resultMessage = (String) deviceSession.content;
                            return result;
                        }
                    }
                }
            }

            // Reached only when the task was cancelled before polling began, since the polling
            // loops leave only by return.
            AppLogger.debugSpeedy("EVIS: manually cancelled!");
            publishProgress(new String[]{DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)});
            deviceSession.ejectCard();
            result.resultCode = -1;
            result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
        }

        return result;
    }

    @Override
    public final void onCancelled(Object resultObject) {
        ExecutionResult executionResult = (ExecutionResult) resultObject;
        MultiPaymentDriver multiPaymentDriver = this.holder;
        AlertDialog simpleAlertDialog = (SimpleAlertDialog) multiPaymentDriver.payload;
        if (simpleAlertDialog != null) {
            simpleAlertDialog.dismiss();
        }
        ResultCallback resultCallback = (ResultCallback) multiPaymentDriver.listener;
        if (resultCallback != null) {
            resultCallback.deliverResult(executionResult);
        }
    }

    @Override
    public final void onPostExecute(Object resultObject) {
        ExecutionResult executionResult = (ExecutionResult) resultObject;
        MultiPaymentDriver multiPaymentDriver = this.holder;
        AlertDialog simpleAlertDialog = (SimpleAlertDialog) multiPaymentDriver.payload;
        if (simpleAlertDialog != null) {
            simpleAlertDialog.dismiss();
        }
        ResultCallback resultCallback = (ResultCallback) multiPaymentDriver.listener;
        if (resultCallback != null) {
            resultCallback.deliverResult(executionResult);
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        String[] messages = (String[]) values;
        super.onProgressUpdate(messages);
        AlertDialog simpleAlertDialog = (SimpleAlertDialog) this.holder.payload;
        if (simpleAlertDialog != null) {
            simpleAlertDialog.setMessage(messages[0]);
        }
    }
}
