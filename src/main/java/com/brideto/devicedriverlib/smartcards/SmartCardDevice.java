/*
 * Drives a smart card through an ApduChannel for two card families picked by the variant number: 0
 * and every other value, with each method switching on it. Every card operation sends fixed
 * command arrays through writeReadApdu. It then reads the outcome back from the same channel cast
 * to DeviceDriver and stores it in the shared status field, stopping at the first error. readFile
 * selects a file and reads it in offset-addressed chunks until the card reports an error,
 * readCardId returns the card number as hex or "?", and createSignature hashes the input with
 * SHA-256, verifies the PIN and sends the hash to be signed. The channel field must be set before
 * these calls; only shutdown tolerates it being null.
 */
package com.brideto.devicedriverlib.smartcards;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import aavax.xml.stream.a_2;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SmartCardDevice implements SmartCardAccess {
   /**
    * Chooses the command set: 0 uses the first sequence and provider name, any other value the
    * second; it is fixed at construction.
    */
   public final int variant;
    /**
     * Must be assigned before readFile, readCardId or createSignature and must also be a
     * DeviceDriver, because each command's outcome is read by casting it; only shutdown checks it
     * for null.
     */
    public ApduChannel channel;
    /**
     * Result of the most recent command or operation, overwritten after every APDU; null until the
     * first card call.
     */
    public Message2 status;
    public SmartCardDevice(int variant) {
         this.variant = variant;
    }

        @Override
         public String getLabel() {
             // Both branches give the same empty label, so the variant makes no difference here.
             switch (variant){
                 case 0: return "";
                 default: return "";
             }
         }

         @Override
    public String getProviderName() {
             switch (variant){
                 case 0: return "A-Trust";
                 default:return "GlobalTrust";
             }
         }

         @Override
    public Message2 getDeviceStatus() {
        // Returns whatever the last card call left in status, so callers should check it right
        // after readFile, readCardId or createSignature.
        switch (variant){
            case 0:return status;
            default: return status;
        }
    }

         @Override
    public ByteArrayOutputStream readFile() {
             ByteArrayOutputStream rsData;
             switch (variant){
                 case 0:
                     rsData = new ByteArrayOutputStream();

                     // Three select commands run in order before reading; any error breaks out of
                     // the switch at once, returning the empty stream and leaving that error in
                     // status.
                     byte[] selectMF = new byte[] {};
                     this.channel.writeReadApdu(selectMF);
                     this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                     if(this.status.isError()) {
                         break;
                     }
                     byte[] selectDF = new byte[] {};
                     this.channel.writeReadApdu(selectDF);
                     this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                     if(this.status.isError()) {
                         break;
                     }

                     byte[] selectEF = new byte[] {};
                     this.channel.writeReadApdu(selectEF);
                     this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                     if(this.status.isError()) {
                         break;
                     }

                     // Read the data in chunks, the offset goes into bytes 2 and 3 of the command
                     byte[] readData = new byte[] {};
                     // Byte offset into the selected file for the next read command.
                     int len = 0;
                     while(true) {
                         // The offset is split big-endian into two bytes, the high one limited to
                         // 7 bits; len 253 gives 0x00 and 0xFD, len 506 gives 0x01 and 0xFA.
                         readData[2] = (byte) (len >> 8 & 0x7F);
                         readData[3] = (byte) (len & 0xFF);

                         byte[] prData = this.channel.writeReadApdu(readData);
                         this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                         try {
                             if(!this.status.isError()) {
                                 rsData.write(prData);
                                 // Each successful chunk advances the offset by 253 (256 minus 3),
                                 // not by the number of bytes actually returned.
                                 len += 256 - 3;
                             }
                             else {
                                 // status word 6282: end of file reached, last chunk still holds data
                                 if(this.channel.getLastApduStatusWord() == 0x6282) {
                                     rsData.write(prData);
                                 }
                                 // Any error status ends reading; this is the normal way the loop
                                 // terminates.
                                 break;
                             }
                         }
                         catch(Exception e) {
                             // A failed write replaces the status with an error carrying the
                             // exception text.
                             this.status = Message2.newError();
                             this.status.setText(e.getMessage());
                             break;
                         }
                     }
                     // Reached after every loop exit, so the status left by the reading loop, a
                     // write error included, is replaced by an info message.
                     this.status = Message2.newInfo();
                     break;

                 default:
                     rsData = new ByteArrayOutputStream();

                 // The second card family needs only one select before reading.
                 final byte[] selectFile1;
                 selectFile1 = new byte[] {};
                 this.channel.writeReadApdu(selectFile1);
                 this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                 // If the select fails, the stream comes back empty and the error status is kept.
                 if (!this.status.isError()) {
                     final byte[] readBinBase;
                     readBinBase = new byte[]{};
                     int offset = 0;

                     while (true) {
                         // Same offset encoding as in variant 0; steps of 256 give 0x00 0x00, then
                         // 0x01 0x00, then 0x02 0x00 and so on.
                         readBinBase[2] = (byte) ((offset >> 8) & 0x7f);
                         readBinBase[3] = (byte) (offset & 0xff);

                         byte[] readBinary = this.channel.writeReadApdu(readBinBase);
                         this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                         // Unlike variant 0, a chunk that came with an error status is never
                         // appended, whatever the status word.
                         if (this.status.isError()) {
                             break;
                         }
                         try {
                             rsData.write(readBinary);
                         }
                         catch (final IOException e) {
                             this.status = Message2.newError();
                             this.status.setText(e.getMessage());
                             break;
                         }

                         offset += 256;
                     }
                     // Overwrites the status left by the loop, as in variant 0; a failed select
                     // skips this line.
                     this.status = Message2.newInfo();
                 }
             }
             return rsData;
         }

    @Override
    public void shutdown() {
        // Both variants only shut down the channel when one is set.
        switch(variant){
            case 0:
                if (this.channel != null) {
                    this.channel.shutdown();
                }
                break;
            default:
                if (this.channel != null) {
                    this.channel.shutdown();
                }
                break;
        }
    }

    @Override
    public String readCardId() {
        switch (this.variant){
            case 0:
                // Returned unchanged whenever a step fails, so callers see "?" rather than null.
                String prCardId = "?";
                // Two select commands must succeed before the read command is sent.
                byte[] selectMaintFile = new byte[]{};
                this.channel.writeReadApdu(selectMaintFile);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    return prCardId;
                }
                final byte[] selectMaintFile1 = new byte[] {};
                this.channel.writeReadApdu(selectMaintFile1);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    return prCardId;
                }
                //Read CardId
                final byte[] readCardId = new byte[]{};
                byte[] responseData = this.channel.writeReadApdu(readCardId);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if (!this.status.isError()) {
                    // The raw response bytes become a hex string via Utility.bytesToHex.
                    prCardId = Utility.bytesToHex(responseData);
                }
                return prCardId;

            default:
                String prID = "?";
                // This family reads the identifier with a single command and no prior select.
                final byte[] readCardId2 = new byte[]{};
                byte[] prData = this.channel.writeReadApdu(readCardId2);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if (!this.status.isError()) {
                    prID = Utility.bytesToHex(prData);
                }
                return prID;
        }

    }

    @Override
    public ByteArrayOutputStream createSignature(String prStrInput, String prStrPIN) {
        // Stays empty unless every step succeeds, so an empty stream signals failure; the reason
        // is in status except where a step exits without setting one.
        ByteArrayOutputStream rsSignature = new ByteArrayOutputStream();
        switch (variant){
            case 0:
                byte[] inpHash; ByteArrayOutputStream createdCmd;

                try {
                    // The card receives the 32-byte SHA-256 digest of the UTF-8 input, never the
                    // input itself.
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    inpHash = digest.digest(prStrInput.getBytes("UTF-8"));
                }
                catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    this.status = Message2.newError();
                    // The error text is the exception's class name, not its message.
                    this.status.setText(e.getClass().toString());
                    break;
                }

                final byte[] selectMaintFile = new byte[] {
                };
                this.channel.writeReadApdu(selectMaintFile);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    break;
                }

                final byte[] selectMaintFile1;
                selectMaintFile1 = new byte[] {
                };
                this.channel.writeReadApdu(selectMaintFile1);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    break;
                }

                final byte[] verifyPin1Base;         //Verify PIN APDU
                verifyPin1Base = new byte[] {
                };

                // PINs over 14 characters stop the method with the status still from the
                // successful select, so the only sign of failure is the empty result.
                if (prStrPIN.length() > 14) {
                    break;
                }

                //*** Verify the PIN, passed as a parameter

                if (prStrPIN.length() % 2 != 0) {
                    prStrPIN += "";
                }
                // The PIN string is parsed as hex, two characters per byte; "1234" gives 0x12
                // 0x34.
                final byte[] buffUTI = Utility.hexStringToBytes(prStrPIN);

                // Byte 5 carries 0x20 plus the PIN's character count; "1234" gives 0x24.
                verifyPin1Base[5] = (byte)(0x20 + prStrPIN.length());

                // PIN bytes are copied from index 6 onward; 14 characters fill indices 6 to 12.
                for (int i=0; i < buffUTI.length; i++) {
                    verifyPin1Base[6+i] = buffUTI[i];
                }
                this.channel.writeReadApdu(verifyPin1Base);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    // The status word is split so that apduSW2 holds the high byte and apduSW1 the
                    // low byte; 0x63C2 gives 0x63 and 0xC2, so 2 is passed to a_2.q.
                    final int statusWord = this.channel.getLastApduStatusWord();
                    final byte apduSW1 = (byte)(statusWord & 0xff);
                    final byte apduSW2 = (byte)((statusWord >> 8) & 0xff);
                    // 0x63: wrong PIN, the low nibble holds the remaining attempts
                    if (apduSW2 == 0x63) {
                        this.status = Message2.newError();
                        final String prStr = AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardPINError);
                        a_2.q(apduSW1 & 0xf, prStr, "$1", this.status);
                    }
                    // Any other verify failure keeps the channel's status as it is.
                    break;
                }

                //PUT HASH

                createdCmd = new ByteArrayOutputStream();

                try {
                    createdCmd.write(new byte[] {});
                    // ByteArrayOutputStream.write(int) keeps only the low byte, so this writes the
                    // single length byte 32 before the digest.
                    createdCmd.write(inpHash.length);
                    createdCmd.write(inpHash);
                    // Likewise a single byte, 0x40, closes the command.
                    createdCmd.write(64);
                }
                catch (final IOException e) {
                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during PUT HASH");
                    break;
                }
                byte[] putHash = createdCmd.toByteArray();

                // The same command carries the hash and returns the signature bytes.
                byte[] digitalSignature = this.channel.writeReadApdu(putHash);
                // An empty or null response is only logged; the status check below decides whether
                // the method fails.
                if(digitalSignature == null || digitalSignature.length == 0) {
                    AppLogger.errorTagged("Speedy", "Smartcard_ATrust_V2_CardOS: compute signature: empty response!");
            }
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if(this.status.isError()) {
                    break;
                }
                try {
                    // A write failure here is only logged, so the result can be empty while status
                    // shows no error.
                    rsSignature.write(digitalSignature);
                }
                catch(final IOException e) {
                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
                }

                break;

            default:
                // The second family follows the same steps but with a single select, a different
                // PUT HASH layout and no empty-response logging.
                final byte[] inpHas; ByteArrayOutputStream createdCmd1;

                try {
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    inpHas = digest.digest(prStrInput.getBytes("UTF-8"));
                }
                catch(final NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    this.status = Message2.newError();
                    this.status.setText(e.getClass().toString());
                    break;
                }

                final byte[] selectMaintFile2 = new byte[]{};
                this.channel.writeReadApdu(selectMaintFile2);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if (this.status.isError()) break;

                final byte[] verifyPin1Base1; //Verify PIN APDU
                verifyPin1Base1 = new byte[] {
                };

                // Same 14-character limit and PIN encoding as variant 0.
                if (prStrPIN.length() > 14) {
                    break;
                }

                //*** Verify the PIN, passed as a parameter

                 if (prStrPIN.length() % 2 != 0) {
                    prStrPIN += "";
                }
                final byte[] buffUTI1 = Utility.hexStringToBytes(prStrPIN);

                verifyPin1Base1[5] = (byte) (0x20 + prStrPIN.length());

                 for (int i = 0; i < buffUTI1.length; i++) {
                      verifyPin1Base1[6 + i] = buffUTI1[i];
                }
               this.channel.writeReadApdu(verifyPin1Base1);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                // Wrong-PIN handling matches variant 0, with the same byte split of the status
                // word.
                if (this.status.isError()) {
                    final int statusWord = this.channel.getLastApduStatusWord();
                    final byte apduSW1 = (byte) (statusWord & 0xff);
                    final byte apduSW2 = (byte) ((statusWord >> 8) & 0xff);
                    // 0x63: wrong PIN, the low nibble holds the remaining attempts
                    if (apduSW2 == 0x63) {
                        this.status = Message2.newError();
                        final String prStr = AppContextHolder.INSTANCE.getContext().getString(R.string.txt_smartcardPINError);
                        a_2.q(apduSW1 & 0xf, prStr, "$1", this.status);
                    }
                    break;
                }

               final byte[] putHash1;

                createdCmd1 = new ByteArrayOutputStream();
                try {
                    // The command is two fixed parts, then the one-byte length 32, the digest and
                    // a fixed trailer.
                    createdCmd1.write(new byte[] {});
                    createdCmd1.write(new byte[] {});
                    createdCmd1.write(inpHas.length);
                    createdCmd1.write(inpHas);
                    createdCmd1.write(new byte[] {});
                }
                catch(final IOException e0) {
                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during PUT HASH");
                    break;
                }
                putHash1 = createdCmd1.toByteArray();

                // The response is appended to the result only when the status is not an error.
                byte[] prDigitalSignature0 = this.channel.writeReadApdu(putHash1);
                this.status = ((DeviceDriver) this.channel).getDeviceStatus();
                if (this.status.isError()) {
                    break;
                }
                try {
                    rsSignature.write(prDigitalSignature0);
                }
                catch(final IOException e0) {
                    AppLogger.wtfTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
                }

                break;
        }
        // Both variants return the same stream object, which is empty on every early exit.
        return rsSignature;
    }
}
