/*
 * Drives an A-Trust signature card over an ApduChannel, in one of two command sets chosen by the
 * constructor: variant 0 for the no-argument constructor, variant 1 when a channel is passed.
 * Reading the card ID, reading a file and creating a signature all start with the same two opening
 * exchanges, and then send their own commands. After each exchange the driver copies the channel's
 * device status into deviceStatus and goes on only while it is not an error. When a step fails,
 * the method returns what it has so far, and the reason is left in getDeviceStatus().
 */
package com.brideto.devicedriverlib.smartcards;

import text.util.StringUtils;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.log.AppContextHolder;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

public class ATrustCardOsDriver implements SmartCardAccess {
    // 0: older command set, 1: CardOS V2 command set
    public final int variant;
    /**
     * Holds the status of the last step, usually copied from the channel after each exchange, so
     * callers can learn why a result is empty or "?". It stays null after the no-argument
     * constructor until a method assigns it.
     */
    public Message2 deviceStatus;
    /**
     * Every exchange casts this channel to DeviceDriver to read its status, so the object assigned
     * here must implement both interfaces.
     */
    public ApduChannel card;

    /**
     * Leaves card and deviceStatus null, so card has to be assigned before calling any method that
     * talks to the card; shutdown() checks for null and is fine to call.
     */
    public ATrustCardOsDriver() {
        variant = 0;
    }

    /**
     * Starts with a fresh status so getDeviceStatus() returns something before the first exchange.
     */
    public ATrustCardOsDriver(ApduChannel card) {
        variant = 1;
        deviceStatus = new Message2();
        this.card = card;
    }

    /**
     * Sends three commands in a row, each only if the one before gave no error status, and returns
     * the third response as hex. If any step fails it returns "?", and deviceStatus holds the
     * error from that step.
     */
    @Override
    public final String readCardId() {
        byte[] response;
        byte[] cmd;
        String rv = "?";

        cmd = new byte[]{};
        card.writeReadApdu(cmd);
        deviceStatus = ((DeviceDriver) card).getDeviceStatus();
        if (!deviceStatus.isError()) {
            cmd = new byte[]{};
            card.writeReadApdu(cmd);
            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
            if (!deviceStatus.isError()) {
                /*
                        *  Get CardID
                         */
                cmd = new byte[]{};
                response = card.writeReadApdu(cmd);
                deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                if (!deviceStatus.isError()) {
                    rv = Utility.bytesToHex(response);
                }
            }
        }

        return rv;
    }

    @Override
    public final Message2 getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public final String getProviderName() {
        return "A-Trust";
    }

    @Override
    public final String getLabel() {
        return "";
    }

    /**
     * Card OS read File
     *
     * @return ByteArrayOutputStream
     */
    @Override
    public final ByteArrayOutputStream readFile() {
        // Runs the two opening exchanges and then reads the file in blocks, each block addressed
        // by an offset placed in command bytes 2 and 3. The two variants differ in setup, block
        // step and how they end.
        byte[] response;
        byte offsetHigh;
        byte offsetLow;
        byte[] cmd;
        int offset;
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();

        cmd = new byte[]{};
        card.writeReadApdu(cmd);
        deviceStatus = ((DeviceDriver) card).getDeviceStatus();
        if (!deviceStatus.isError()) {
            cmd = new byte[]{};
            card.writeReadApdu(cmd);
            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
            if (!deviceStatus.isError()) {
                // Variant 0 uses no extra setup command and steps 256 bytes per block.
                if (variant == 0) {
                    /*
                         * READ FILE block by block until the card reports an error
                         */
                    offset = 0;
                    cmd = new byte[]{};
                    do {
                        // Splits the offset into high and low bytes, for example 512 gives 0x02
                        // and 0x00. The 0x7f mask keeps only seven bits of the high byte.
                        offsetHigh = (byte) ((offset >> 8) & 0x7f);
                        offsetLow = (byte) (offset & 0xff);
                        cmd[2] = offsetHigh;
                        cmd[3] = offsetLow;
                        response = card.writeReadApdu(cmd);
                        deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                        if (!deviceStatus.isError()) {
                            try {
                                bao.write(response);
                            } catch (final IOException e) {
                                deviceStatus = Message2.newError();
                                deviceStatus.setText(e.getMessage());
                                break;
                            }
                            // The offset moves on only after a successful read, so the next pass
                            // asks for the following block.
                            offset = offset + 256;
                        }
                    } while (!deviceStatus.isError());

                    // The first error status is treated as the end of the data, and the status is
                    // then set to info so the caller gets the collected bytes as a success.
                    deviceStatus = Message2.newInfo();
                } else {
                    // Variant 1 needs one more command before reading, and reads only if that
                    // command succeeds.
                    cmd = new byte[]{};
                    card.writeReadApdu(cmd);
                    deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                    if (!deviceStatus.isError()) {
                        /*
                             * READ FILE block by block until the card reports an error
                             */
                        offset = 0;
                        cmd = new byte[]{};
                        // This loop ends only through a return: at the end of the file, on another
                        // card error, or on an exception.
                        while (true) {
                            offsetHigh = (byte) ((offset >> 8) & 0x7f);
                            offsetLow = (byte) (offset & 0xff);
                            cmd[2] = offsetHigh;
                            cmd[3] = offsetLow;
                            response = card.writeReadApdu(cmd);
                            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                            try {
                                if (deviceStatus.isError()) {
                                    // status word 0x6282 (end of file reached): keep the last block
                                    if (card.getLastApduStatusWord() == 25218) {
                                        deviceStatus = Message2.OK;
                                        bao.write(response);
                                    }
                                    // If the status word is not 0x6282, the blocks read so far are
                                    // returned and deviceStatus keeps the card's error.
                                    return bao;
                                }
                                bao.write(response);
                                // Variant 1 blocks are 253 bytes apart, so the offsets go 0, 253,
                                // 506 and so on.
                                offset = offset + 253;
                            } catch (final Exception e) {
                                deviceStatus = Message2.newError();
                                deviceStatus.setText(e.getMessage());
                                return bao;
                            }
                        }
                    }
                }
            }
        }

        return bao;
    }

    /**
     * Card OS shutdown
     */
    @Override
    public final void shutdown() {
        // Checking for null allows a driver made with the no-argument constructor to be shut down
        // before a channel is assigned.
        if (card != null) {
            card.shutdown();
        }
    }


    /**
     * Hashes the message, runs the two opening exchanges, checks the PIN and then has the card
     * sign the hash. The signature comes back in the returned stream, which stays empty on any
     * failure.
     */
    @Override
    public final ByteArrayOutputStream createSignature(final String message, final String pin) {
        byte[] response;
        byte[] cmd;
        final ByteArrayOutputStream baoResult = new ByteArrayOutputStream();

        /*
              * Hashfunktion:
              * SHA-256
         */
        byte[] hash;
        // SHA-256 always gives 32 bytes. If the algorithm or encoding is missing, the error status
        // gets the exception class name and an empty stream is returned.
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            hash = md.digest(message.getBytes("UTF-8"));
        } catch (final NoSuchAlgorithmException e1) {
            deviceStatus = Message2.newError();
            deviceStatus.setText(e1.getClass().toString());
            return baoResult;
        } catch (final UnsupportedEncodingException e1) {
            deviceStatus = Message2.newError();
            deviceStatus.setText(e1.getClass().toString());
            return baoResult;
        }

        cmd = new byte[]{};
        card.writeReadApdu(cmd);
        deviceStatus = ((DeviceDriver) card).getDeviceStatus();
        if (!deviceStatus.isError()) {
            cmd = new byte[]{};
            card.writeReadApdu(cmd);
            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
            if (!deviceStatus.isError()) {
                if (variant == 0) {
                    /*
                          * Verify PIN
                         */
                    // PIN must not be longer than 8 characters
                    if (pin.length() > 8) {
                        // A PIN over 8 characters returns an empty result without setting an
                        // error, so deviceStatus still shows the non-error status from setup.
                        return baoResult;
                    } else {
                        final byte[] pinBytes;
                        try {
                            // The ASCII PIN bytes are copied into the command starting at byte 5,
                            // one byte per character.
                            pinBytes = pin.getBytes("US-ASCII");
                            cmd = new byte[]{};
                            for (int i = 0; i < pinBytes.length; i++) {
                                cmd[i + 5] = pinBytes[i];
                            }
                        } catch (final UnsupportedEncodingException e) {
                            AppLogger.wtfTagged("Speedy", "CreateSignature: UnsupportedEncodingException during VERIFY");
                            return baoResult;
                        }

                    }

                    response = card.writeReadApdu(cmd);
                    deviceStatus = ((DeviceDriver) card).getDeviceStatus();

                    if (deviceStatus.isError()) {
                        // status 0x63xx: wrong PIN, the low nibble holds the remaining retries
                        if (response[response.length - 2] == 0x63) {
                            // The retry count is the low nibble of the last response byte, so a
                            // response ending 0x63 0xC2 gives 2 tries left. Other errors keep the
                            // card's own status.
                            final int retries = response[response.length - 1] & 0xf;
                            deviceStatus = Message2.newError();
                            StringUtils.replacePlaceholder(
                                retries,
                                AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardPINError),
                                "$1",
                                deviceStatus);
                        }
                    } else {
                        /*
                             * Compute digital signature
                             */
                        final ByteArrayOutputStream baoSignApdu = new ByteArrayOutputStream();
                        try {
                            baoSignApdu.write(new byte[]{});
                            // This length byte is 32 for a SHA-256 hash, followed by the hash
                            // bytes.
                            baoSignApdu.write(hash.length);
                            baoSignApdu.write(hash);
                            cmd = baoSignApdu.toByteArray();
                        } catch (final IOException e) {
                            AppLogger.wtfTagged("Speedy", "createSignature: IOException during PUT HASH");
                            return baoResult;
                        }
                        // Variant 0 signs in two exchanges: this one sends the hash, and the next
                        // one returns the signature.
                        response = card.writeReadApdu(cmd);
                        deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                        if (!deviceStatus.isError()) {
                            response = card.writeReadApdu(new byte[]{});
                            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                            if (!deviceStatus.isError()) {
                                try {
                                    // A write failure here is only logged, so the result can be
                                    // empty while deviceStatus shows no error.
                                    baoResult.write(response);
                                } catch (final IOException e) {
                                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
                                }
                            }
                        }
                    }
                } else {
                    /*
                          * Verify PIN
                         */
                    // PIN must not be longer than 14 digits, odd lengths are padded
                    String paddedPin = pin;
                    // A PIN over 14 digits skips verifying and signing, and returns an empty
                    // result with the setup status.
                    if (pin.length() <= 14) {
                        if (pin.length() % 2 != 0) {
                            paddedPin = pin.concat("");
                        }
                        // The digits are packed two per byte, so "1234" becomes 0x12 0x34. The PIN
                        // may contain only hex digits.
                        final byte[] pinBytes = Utility.hexToBytes(paddedPin);
                        cmd = new byte[]{};
                        // This byte comes from the digit count, so a 4-digit PIN gives 36.
                        cmd[5] = (byte) (paddedPin.length() + 32);
                        for (int i = 0; i < pinBytes.length; i++) {
                            cmd[i + 6] = pinBytes[i];
                        }

                        card.writeReadApdu(cmd);
                        deviceStatus = ((DeviceDriver) card).getDeviceStatus();

                        if (deviceStatus.isError()) {
                            // status 0x63xx: wrong PIN, the low nibble holds the remaining retries
                            final int statusWord = card.getLastApduStatusWord();
                            // A status word of 0x63C1, for example, has high byte 0x63, and its
                            // low nibble gives 1 retry.
                            final byte retries = (byte) (statusWord & 0xff);
                            if ((byte) (statusWord >> 8 & 0xff) == 0x63) {
                                deviceStatus = Message2.newError();
                                StringUtils.replacePlaceholder(
                                    retries & 0xf,
                                    AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardPINError),
                                    "$1",
                                    deviceStatus);
                            }
                        } else {
                            /*
                                 * Compute digital signature
                                 */
                            final ByteArrayOutputStream baoSignApdu = new ByteArrayOutputStream();
                            try {
                                baoSignApdu.write(new byte[]{});
                                baoSignApdu.write(hash.length);
                                baoSignApdu.write(hash);
                                // Variant 1 sends the hash with this trailing byte in a single
                                // exchange, and the response is the signature itself.
                                baoSignApdu.write(64);
                                cmd = baoSignApdu.toByteArray();
                            } catch (final IOException e) {
                                AppLogger.wtfTagged("Speedy", "createSignature: IOException during PUT HASH");
                                return baoResult;
                            }
                            response = card.writeReadApdu(cmd);
                            // An empty response is only logged. The device status alone decides
                            // whether the response is written to the result.
                            if (response == null || response.length == 0) {
                                AppLogger.errorTagged("Speedy", "Smartcard_ATrust_V2_CardOS: compute signature: empty response!");
                            }
                            deviceStatus = ((DeviceDriver) card).getDeviceStatus();
                            if (!deviceStatus.isError()) {
                                try {
                                    baoResult.write(response);
                                } catch (final IOException e) {
                                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Callers should check getDeviceStatus(), because an empty result can come with a
        // non-error status when the PIN is too long.
        return baoResult;
    }

}
