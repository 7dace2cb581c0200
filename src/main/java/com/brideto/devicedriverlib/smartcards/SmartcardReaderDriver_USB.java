/*
 * Drives a USB smartcard reader by wrapping each command APDU in a 10-byte header and parsing the
 * reader's reply. getATR and writeReadApdu each reset deviceStatus, connect, and exchange one
 * frame through the inherited writeReadData. readApduReturnCode then validates the reply header
 * and sets deviceStatus before the payload is cut from offset 10. isCardInserted is true only when
 * getATR returns a non-empty ATR. The frame sequence counter is static, so all instances share one
 * counter.
 */
package com.brideto.devicedriverlib.smartcards;

import app.db.CommonUtils;
import appcontext.AppContext;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SmartcardReaderDriver_USB extends DeviceDriverUSB implements ExchangeFinder {
  /**
   * Status word of the last getATR or writeReadApdu, or 0 when the reader rejected the reply; a
   * non-strict ATR read stores 0x9000 without looking at a card status word.
   */
  private int lastApduStatusWord = 0;

  public static final int SLOT_NUMBER = 0;
  private static byte sequNr = 0;

  private static int APDU_STATUS_SUCCESS = 0x9000;
  private static int APDU_STATUS_GENERAL_ERROR = 0x0000;

  public SmartcardReaderDriver_USB(String pDeviceAddress) {
    super(pDeviceAddress);
  }

  private static int byteArrayToIntegerLittleEndian(byte[] bytes) {
    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    return byteBuffer.getInt();
  }

  /**
   * Counts 1, 2, … 127 and then wraps to 0, so the first frame after class load carries 1 and the
   * byte never reaches 128, which would be negative.
   */
  private static byte getNextSequenceNumber() {
    if(sequNr >= 127) {
      sequNr = 0;
    } else {
      byte curSeq = sequNr;
      curSeq = (byte) ((int) curSeq + 1);
      sequNr = curSeq;
    }
    return sequNr;
  }

  /**
   * Example: 5 becomes {05, 00, 00, 00}, least significant byte first.
   */
  private static byte[] integerToByteArrayLittleEndian(int n) {
    ByteBuffer bytes = ByteBuffer.allocate(4);
    bytes.order(ByteOrder.LITTLE_ENDIAN);    // switch a number in little-endian ordering
    bytes.putInt(n);
    return bytes.array();
  }


  /**
   * Frame layout: one type byte, the APDU length as four little-endian bytes, slot 0, the next
   * sequence number and four more zero bytes, giving a 10-byte header followed by the APDU.
   * Example: a 5-byte APDU gives a 15-byte frame whose length field is 05 00 00 00.
   * ByteArrayOutputStream writes only to memory, so the catch exists only for the checked
   * exception of write(byte[]).
   */
  private byte[] packApduCommand(byte[] apdu) {
    ByteArrayOutputStream usbCommand = new ByteArrayOutputStream();
    try {
      usbCommand.write(111);
      usbCommand.write(integerToByteArrayLittleEndian(apdu.length));       // dwLength (0..3)

      usbCommand.write(0);                      // bSlot (byte)
      usbCommand.write(getNextSequenceNumber());                      // bSeq (byte)
      usbCommand.write(0);                      // bBWI (byte)
      usbCommand.write(0);
      usbCommand.write(0);
      usbCommand.write(0);
      usbCommand.write(apdu);
    } catch(IOException e) {
      AppLogger.wtfTagged("Speedy", "IOException during buildXfrBlockCommand: "+e.getMessage());
    }

    return usbCommand.toByteArray();
  }


  /**
   * @param rdr_usb_reply Reply from reader
   * @return APDU status word, or APDU_STATUS_GENERAL_ERROR on a reader error
   */
  private int readApduReturnCode(byte[] rdr_usb_reply, boolean strictApdu) {
    // The header must be at least 8 bytes long, start with 0x80 (-128 as a signed Java byte) and
    // have a zero byte at index 5; anything else is reported as a wrong response.
    if(rdr_usb_reply.length < 8 || rdr_usb_reply[0] != -128 || rdr_usb_reply[5] != 0x00) {
      deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_smartcardStatusError, "Speedy", "Smartcard: wrong response");
      return APDU_STATUS_GENERAL_ERROR;
    }

    // A non-zero byte at index 7 is an error, and only its two low bits pick the message. Example:
    // 0x42 & 0x03 = 2 gives the not-inserted message, and 0x41 gives the inactive one.
    byte p1 = rdr_usb_reply[7];
    if(p1 != 0x00) {
      byte p2 = (byte) (p1 & 0x03);
      if(p2 == 0x01) {
        deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_smartcardStatusError, "Speedy", "Smartcard: chip card inactive");
      } else if(p2 == 0x02) {
        deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_smartcardStatusNotInserted, "Speedy", "Smartcard: no chip card inserted");
      } else {
        deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_smartcardStatusError, "Speedy", "Smartcard: unknown error with ATR");
      }
      return APDU_STATUS_GENERAL_ERROR;
    } else if(!strictApdu || rdr_usb_reply.length < 12) {
      deviceStatus = Message2.newInfo();
      return APDU_STATUS_SUCCESS;
    } else {
      // The shift runs before the mask, and the mask removes sign extension. Example: byte 0x90 is
      // -112, shifted it is 0xFFFF9000, and & 0xff00 leaves 0x9000; adding 0x00 & 0xff gives
      // 0x9000.
      int apduReturnCode = (int) (rdr_usb_reply[rdr_usb_reply.length - 2]) << 8 & 0xff00;
      apduReturnCode += (int) (rdr_usb_reply[rdr_usb_reply.length - 1]) & 0xff;

      if(apduReturnCode != APDU_STATUS_SUCCESS) {
        AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x"+Utility.toHex4(apduReturnCode));
        Message2 status = Message2.newError();
        status.setText(AppContext.context.getContext().getString(R.string.txt_smartcardStatusError)+" APDU code "+ Utility.toHex4(apduReturnCode));
        deviceStatus = status;
        // A card error returns the real status word, not APDU_STATUS_GENERAL_ERROR, so
        // getLastApduStatusWord can show which code the card sent.
        return apduReturnCode;
      } else {
        deviceStatus = Message2.newInfo();
        return APDU_STATUS_SUCCESS;
      }
    }
  }


  /**
   * @return binary ATR or null in case of failure deviceStatus
   * contains details.
   */
  @Override
  public byte[] getATR() {
    deviceStatus = Message2.newInfo();

    connect(false);

    // This seven-byte request carries a type byte and the shared sequence number; the ATR is then
    // taken from offset 10 of the reply.
    byte[] usbCommand = new byte[]{
        98, 0x00, 0x00,
        getNextSequenceNumber(),      // bSeq
        0, 0, 0                        //abRFU
    };

    ByteArrayOutputStream usbReply = writeReadData(usbCommand, 10, false);
    byte[] buffer = usbReply.toByteArray();

    lastApduStatusWord = readApduReturnCode(buffer, false);
    if(deviceStatus.isError()) {
      return null;
    }
    Message2 status = Message2.newInfo();
    status.setResource(R.string.txt_smartcardStatusOK);
    deviceStatus = status;

    return Arrays.copyOfRange(buffer, 10, buffer.length);
  }

  @Override
  public int getLastApduStatusWord() {
    return lastApduStatusWord;
  }

  @Override
  public boolean isCardInserted() {
    byte[] atr = getATR();
    // Every call sends a fresh ATR request, so it also rewrites deviceStatus and advances the
    // shared sequence number.
    return atr != null && atr.length > 0;
  }


  @Override
  public byte[] writeReadApdu(byte[] gevApdu) {
    deviceStatus = Message2.newInfo();

    connect(false);

    // build command
    byte[] usbCommand = packApduCommand(gevApdu);

    // download, receive reply
    ByteArrayOutputStream usbReply = writeReadData(usbCommand, 0x100, false);
    byte[] rdr_usb_reply = usbReply.toByteArray();

    lastApduStatusWord = readApduReturnCode(rdr_usb_reply, true);
    if(deviceStatus.isError()) {
      return null;
    }
    // Reached only when deviceStatus is not an error, meaning the status word was 0x9000 or the
    // reply was too short to hold one.
    return readApduPayload(rdr_usb_reply);
  }


  /**
   * Drops the 10-byte header and the trailing two-byte status word; a 12-byte reply gives an empty
   * payload.
   */
  private static byte[] readApduPayload(byte[] rdr_usb_reply) {
    int payloadStart = 10;
    int payloadEnd = rdr_usb_reply.length - 2; // - 2 for the APDU status word, e.g. {90 00}

    return Arrays.copyOfRange(rdr_usb_reply, payloadStart, payloadEnd);
  }

  @Override
  public void shutdown() {
    disconnect();
  }
}
