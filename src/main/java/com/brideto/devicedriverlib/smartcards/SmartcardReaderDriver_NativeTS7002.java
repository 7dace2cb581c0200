/*
 * Drives the smartcard reader built into certain Android terminals, choosing one of two card
 * libraries from the device model at construction. connect runs a fixed sequence of open, card
 * seek and reset or activate, with 100 ms pauses between the steps. Any failed step records an
 * error in deviceStatus and returns, and only full success sets isConnected, which lets later
 * connect(false) calls return at once. writeReadApdu connects on demand, sends the command through
 * the model's APDU call and splits the reply into payload and status word. isCardInserted probes
 * with a seek and clears isConnected when it fails, forcing the next connect to redo the sequence.
 */
package com.brideto.devicedriverlib.smartcards;

import android.os.Build;
import android.pt.Ciccard;
import android.pt.Ciccard7816;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;
import appcontext.AppContext;
import iccard.IcCardTS7002;
import iccard.IcCardTS7003;
import app.log.AppLogger;

import java.util.Arrays;

public class SmartcardReaderDriver_NativeTS7002 extends DeviceDriverBluetooth implements ApduChannel {

    int libVersion = 0 ; // 1 = X701, 2 = GP7002, 3 = PT7003

    /**
     * Only the holder that matches libVersion is created in the constructor and the other stays
     * null, so every access below is switched on libVersion.
     */
    IcCardTS7002  icCardTS7002 = null;

    IcCardTS7003 icCardTS7003 = null;

    protected byte[] lastAtr = null;
    protected long lastAtrTimestamp = 0;
    /**
     * Status word of the last parsed reply; unchanged when writeReadApdu returns before parsing.
     */
    private int lastApduStatusWord = 0;

    private static int APDU_STATUS_SUCCESS = 0x9000;         // Bytes 0x9000 indicate successful end of APDU
    private static int APDU_STATUS_GENERAL_ERROR = 0;

    /**
     * True only after open, seek and reset all succeeded; cleared by disconnect and by a failed
     * seek in isCardInserted.
     */
    private boolean isConnected = false;

    public SmartcardReaderDriver_NativeTS7002(String deviceName) {
        super(deviceName);

        String buildModel = Build.MODEL;
        if(buildModel.equals("X701")) {
            libVersion = 1;
        } else if(buildModel.equals("GP7002")) {
            libVersion = 2;
        } else if(buildModel.equals("PT7003")) {
            libVersion = 3;
        } else {
            libVersion = 2;
        }

        // No default branch is needed because libVersion is 1, 2 or 3 at this point.
        switch (libVersion) {
            case 3:
                icCardTS7003 = new IcCardTS7003();
                break;
            case 1:
            case 2:
                icCardTS7002 = new IcCardTS7002();
                break;
        }

        AppLogger.debugSpeedy("SmartcardReaderDriver_NativeTS7002: libVersion " + libVersion +" detected. Build Model: '"+buildModel+"'");
    }

    @Override
    public void connect(boolean force) {

        int ret;
        // Returns early only when not forced, the last status was not a warning or error, and a
        // full connect succeeded; otherwise the existing handle is closed and the whole sequence
        // reruns.
        if(!force
                && !deviceStatus.isWarningOrError()
                && isConnected
                ) {
            return;
        }
        disconnect();

        try{
            // ret starts at -1 and any negative library result is normalised to -1, so the check
            // after the try reports the failure the same way for both libraries.
            ret = -1;
            switch (libVersion) {
                case 1:
                case 2:
                    icCardTS7002.card = new Ciccard();
                    ret = icCardTS7002.card.openIccard();
                    if (ret >= 0) {
                        icCardTS7002.isOpen = true;
                    } else {
                        ret = -1;
                    }
                    break;

                case 3:
                    icCardTS7003.card = new Ciccard7816();
                    ret = icCardTS7003.card.open();
                    if (ret >= 0) {
                        icCardTS7003.isOpen = true;
                    } else {
                        ret = -1;
                    }
                    break;
            }
        } catch (Throwable e) {
            Message2 status = Message2.newError();
            status.setText("Iccard.open: " + e + " ");
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "Iccard.open: " + e + " ");
            return;
        }
        if (ret < 0) {
            Message2 status = Message2.newError();
            status.setText("Error " + ret + " when opening connection to TS7002 ICCard." );
            deviceStatus = status;
            return;
        }

        Utility.sleepMillis(100);

        try{
            ret = -1;
            switch (libVersion) {
                case 1:
                case 2:
                    // If the open flag is not set, ret stays -1 and the seek is reported as
                    // failed.
                    if (icCardTS7002.isOpen) {
                        ret = icCardTS7002.card.seekIcCard();
                    }
                    break;
                case 3:
                    if (icCardTS7003.isOpen) {
                        ret = icCardTS7003.card.seek();
                    }
                    break;
            }
        } catch (Throwable e) {
            Message2 status = Message2.newError();
            status.setText("Iccard.seek: " + e + " ");
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "Iccard.seek: " + e + " ");
            return;
        }
        if (ret < 0) {
            Message2 status = Message2.newError();
            status.setText("Error " + ret + " when seeking TS7002 ICCard." );
            deviceStatus = status;
            return;
        }

        Utility.sleepMillis(100);
        try {
            ret = -1;
            switch (libVersion) {
                case 1:
                case 2:
                    if (icCardTS7002.isOpen) {
                        // Reset for the 7002 family or activate for the 7003 is the last step; its
                        // success marks the driver connected.
                        ret = icCardTS7002.card.rstIcCard();
                    }
                    break;
                case 3:
                    if (icCardTS7003.isOpen) {
                        ret = icCardTS7003.card.activate();
                    }
                    break;
            }
        } catch (Throwable e) {
            Message2 status = Message2.newError();
            status.setText("Iccard.reset/activate: " + e + " ");
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "Iccard.reset/activate: " + e + " ");
            return;
        }
        if (ret < 0) {
            Message2 status = Message2.newError();
            status.setText("Error " + ret + " when resetting TS7002 ICCard." );
            deviceStatus = status;
            return;
        } else {
            // Only the time of the reset is recorded; no ATR is read from the card here.
            lastAtrTimestamp = System.currentTimeMillis();

            isConnected = true;
            deviceStatus = Message2.newInfo();
        }
    }

    /**
     * Powers down and then closes for the 7002 family, and only closes for the 7003; exceptions
     * are logged and swallowed, so isConnected and the info status are reset in every case.
     */
    @Override
    public void disconnect() {
        try {
            switch (libVersion) {
                case 1:
                case 2:
                    if (icCardTS7002.isOpen) {
                        icCardTS7002.card.pwrDnIcCard();
                    }
                    if (icCardTS7002.isOpen) {
                        icCardTS7002.card.closeIccard();
                        icCardTS7002.isOpen = false;
                        icCardTS7002.card = null;
                    }
                    break;
                case 3:
                    if (icCardTS7003.isOpen) {
                        icCardTS7003.card.close();
                        icCardTS7003.isOpen = false;
                        icCardTS7003.card = null;
                    }
                    break;
            }
        } catch (Throwable e) {
            AppLogger.wtfTagged("Speedy", "Iccard.pwrdone/close: " + e + " ");
        }
        isConnected = false;
        deviceStatus = Message2.newInfo();
    }

    @Override
    public byte[] getATR() {
        connect(false);
        // connect(false) runs for its side effects only; the same fixed ATR constant is returned
        // whether or not the connect succeeded.
        return Utility.hexStringToBytes("3BDF18008131FE588031B05202046405C903AC73B7B1D422");
    }


    @Override
    public int getLastApduStatusWord() {
        return lastApduStatusWord;
    }

    @Override
    public boolean isCardInserted() {
        connect(false);
        // An error left by connect counts as no card.
        if(deviceStatus.isError()) {
            return false;
        }

        int ret = -1;
        try{
            switch (libVersion) {
                case 1:
                case 2:
                    if (icCardTS7002.isOpen) {
                        ret = icCardTS7002.card.seekIcCard();
                    }
                    break;
                case 3:
                    if (icCardTS7003.isOpen) {
                        ret = icCardTS7003.card.seek();
                    }
                    break;
            }
        } catch (Throwable e) {
            // A throw leaves ret at -1, so it is treated as no card.
            AppLogger.wtfTagged("Speedy", "Iccard.seek: " + e + " ");
        }

        if(ret >= 0) {
            return true;
        } else {
            // Clearing isConnected makes the next connect(false) close the handle and rerun open,
            // seek and reset.
            isConnected = false;
            return false;
        }
    }

    @Override
    public byte[] writeReadApdu(byte[] apdu) {
        deviceStatus = Message2.newInfo();
        connect(false);

        // Returns early when connect left an error status; past this check the open sequence has
        // succeeded.
        if (deviceStatus.isError()) {
            return null;
        }

        int returnCode;
        byte[] apduBuffer = new byte[300];
        // A non-negative return value from the library call is taken as the number of reply bytes
        // in apduBuffer and passed on as the buffer length.
        try {
            returnCode = -1;
            switch (libVersion) {
                case 1:
                case 2:
                    if (icCardTS7002.isOpen) {
                        returnCode = icCardTS7002.card.SentApduToIcCard(apdu, apdu.length, apduBuffer);
                    }
                    break;
                case 3:
                    if (icCardTS7003.isOpen) {
                        returnCode = icCardTS7003.card.exeAPDU(apdu, apdu.length, apduBuffer);
                    }
                    break;
            }
        } catch (Throwable e) {
            Message2 status = Message2.newError();
            status.setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "SmartcardReaderDriverNativeTS7002: writeReadApdu: error when writing! " + e.getMessage());
            return null;
        }

        // Negative results, including -1 when the open flag is unset, become an error status
        // without touching lastApduStatusWord.
        if (returnCode < 0) {
            Message2 status = Message2.newError();
            status.setText("Error " + returnCode + " when talking to smartcard" );
            deviceStatus = status;
            return null;
        }

        lastApduStatusWord = readApduReturnCode(apduBuffer, returnCode);

        return readApduPayload(apduBuffer, returnCode);
    }

    /**
     * Returns the reply minus its two trailing status bytes, so length 4 with bytes 6F 00 90 00
     * gives 6F 00; lengths under two return the bytes as they are.
     */
    private static byte[] readApduPayload(byte[] buffer, int bufLength) {
        byte[] apduPayload;
        if (buffer.length < 2 || bufLength < 2) {
            // no APDU status bytes...
            apduPayload = Arrays.copyOfRange(buffer, 0, bufLength);
        } else {
            apduPayload = Arrays.copyOfRange(buffer, 0, bufLength - 2);
        }
        return apduPayload;
    }

    /**
     * Big-endian join of the last two reply bytes, with 0xFF masks against sign extension: 90 00
     * gives 0x9000 and an info status. Other codes set an error status and are returned, and
     * replies under two bytes return 0 with an error status.
     */
    private int readApduReturnCode(byte[] buffer, int bufLength) {
        if (bufLength < 2) {
            // no APDU status bytes...
            Message2 status = Message2.newError();
            status.setText(AppContext.context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code 0");
            deviceStatus = status;
            return APDU_STATUS_GENERAL_ERROR;
        } else {
            int returnCode = (buffer[bufLength - 2] & 0x00FF) << 8;
            returnCode += (buffer[bufLength - 1] & 0x00FF);
            if (returnCode != APDU_STATUS_SUCCESS) {
                AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.toHex4(returnCode));
                Message2 status = Message2.newError();
                status.setText(AppContext.context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code " + Utility.toHex4(returnCode));
                deviceStatus = status;
                return returnCode;
            }
            deviceStatus = Message2.newInfo();
            return APDU_STATUS_SUCCESS;
        }
    }

    @Override
    public void shutdown() {
        // Shutdown is a disconnect, which powers down and closes the card handle.
        disconnect();
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }
}
