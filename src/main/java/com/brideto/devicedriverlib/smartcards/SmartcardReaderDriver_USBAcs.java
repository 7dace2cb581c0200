/*
 * Drives a USB smartcard reader through the AcsReader class instead of raw USB frames. connect
 * finds the device from an address of the form ID/vendor/product, asks for USB permission and
 * opens the reader. It then powers the card in slot 0, sets the protocol and records the ATR it
 * got. getATR serves that ATR from a one-second cache, or else connects, checks the card state and
 * warm-resets the card. writeReadApdu sends one APDU and splits the reply into payload and status
 * word. Failures caught here are not rethrown but left in deviceStatus, which getATR and
 * writeReadApdu reset before they start.
 */
package com.brideto.devicedriverlib.smartcards;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import card.AcsReader;
import app.card.DecodeException;
import appcontext.AppContext;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.timerecord.AppBroadcastReceiver;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class SmartcardReaderDriver_USBAcs extends DeviceDriver implements ExchangeFinder {

  /**
   * Used only to filter the address list; connect accepts whatever vendor ID the address holds. In
   * decimal this constant is 1839.
   */
  private static final int ACS_VENDOR_ID = 0x072F;
  /**
   * Resolved once when the class loads, so AppContext.context must be set before this class is
   * first used.
   */
  protected static UsbManager usbManager = (UsbManager) AppContext.context.getContext().getSystemService(Context.USB_SERVICE);
  /**
   * Static, so the permission receiver is registered at most once per process, by whichever
   * instance calls registerEventReceiver first.
   */
  protected static boolean mEventReceiverRegistered = false;
  protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";
  protected final BroadcastReceiver mUsbReceiver = new AppBroadcastReceiver(3, this);
  protected PendingIntent mPermissionIntent;
  protected UsbDevice usbDevice;

  /**
   * ATR from the last successful power-up and the time it was taken, in milliseconds; getATR
   * reuses the ATR for one second.
   */
  protected byte[] lastAtr = null;
  protected long lastAtrTimestamp = 0L;

  private int lastApduStatusWord = 0;

  private AcsReader acsReader = null;

  public static final int SLOT_NUMBER = 0;
  private static int APDU_STATUS_SUCCESS = 0x9000;
  private static int APDU_STATUS_GENERAL_ERROR = 0x0000;
  /**
   * Allows exactly one forced reconnect when a warm reset fails in getATR; it is set back to true
   * after a success or after the retry also fails.
   */
  private boolean firstTry = true;

  public SmartcardReaderDriver_USBAcs(String pAddress) {
    super(pAddress);
  }

  /**
   * @param rdr_acs_reply Reply from ACS smartcard reader
   * @return APDU status word
   */
  private int readApduReturnCode(byte[] rdr_acs_reply, int rdr_acs_replyLength) {
    AppContext context = AppContext.context;

    // The reply buffer is larger than the reply, so the length passed in, not the array length,
    // marks where the status word ends; fewer than two bytes is an error reported as code 0.
    if(rdr_acs_replyLength < 2) {
      Message2 status = Message2.newError();
      status.setText(context.getContext().getString(R.string.txt_smartcardStatusError)+" APDU code 0");
      deviceStatus = status;
      return APDU_STATUS_GENERAL_ERROR;
    }

    // Example: a 4-byte reply 01 02 6A 82 gives 0x6A82 and an error status, while 01 02 90 00
    // gives 0x9000; the masks strip the sign extension of bytes such as 0x90.
    int apduReturnCode = (int) (rdr_acs_reply[rdr_acs_replyLength - 2]) << 8 & 0xFF00;
    apduReturnCode += (int) (rdr_acs_reply[rdr_acs_replyLength - 1]) & 0xFF;

    if(apduReturnCode != APDU_STATUS_SUCCESS) {
      AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x"+Utility.toHex4(apduReturnCode));
      Message2 status = Message2.newError();
      status.setText(context.getContext().getString(R.string.txt_smartcardStatusError)+" APDU code "+ Utility.toHex4(apduReturnCode));
      deviceStatus = status;
      return apduReturnCode;
    } else {
      deviceStatus = Message2.newInfo();
      return APDU_STATUS_SUCCESS;
    }
  }

  /**
   * Returns everything before the status word; example: a 4-byte reply 01 02 90 00 gives {01, 02}.
   */
  private static byte[] readApduPayload(byte[] rdr_acs_reply, int rdr_acs_replyLength) {
    return Arrays.copyOfRange(rdr_acs_reply, 0, rdr_acs_replyLength-2);
  }

  /**
   * Get list of available USB device addresses.
   *
   * @param pContext to access {@link UsbManager} service through
   * @return list of addresses ready to be assigned to {@link #deviceAddress}
   */
  public static List<String> getUsbDeviceAddresses(Context pContext) {
    return DeviceDriverUSB.getUsbDeviceAddresses(pContext, ACS_VENDOR_ID);
  }

  /**
   * Register a listener that is notified when the list of device addresses changes.
   *
   * @param pContext            Android context
   * @param pAddressListUpdater Callback receiving the list of addresses
   */
  public static void setAddressListListener(Context pContext, Consumer<List<String>> pAddressListUpdater) {
    DeviceDriverUSB.setAddressListListener(pContext, pAddressListUpdater, ACS_VENDOR_ID);
  }

  /**
   * Connects to the configured SmartcardReader.
   */
  public void connect(boolean force) {
    // Reconnects only when forced, when a warning or error is pending, or when the reader is
    // missing or closed. getATR and writeReadApdu reset deviceStatus to info before calling here,
    // so through them an old error alone does not force a reconnect.
    if(force || deviceStatus.isWarningOrError() || acsReader == null || !acsReader.isOpened()) {
      // connect or re-connect
      disconnect();
      registerEventReceiver();

      if(deviceAddress.length() == 0) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Keine Adresse konfiguriert!");
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBAcs: error when connecting. No address configured.");
        return;
      }

      // Example: "ID/1839/42" gives vendor 1839 and product 42. Any other form, or a part that is
      // not a number, leaves one or both IDs at -1, and the search below then finds nothing.
      String[] addressParts = deviceAddress.split("/");
      boolean searchDeviceById = addressParts[0].equals("ID") && addressParts.length >= 3;
      int vendorId = -1;
      int productId = -1;
      if(searchDeviceById) {
        try {
          vendorId = Integer.parseInt(addressParts[1].trim());
          productId = Integer.parseInt(addressParts[2].trim());
        } catch (NumberFormatException pIgnore) {
          // just assume not found
        }
      }

      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      if(deviceList.isEmpty()) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Keine USB-Geräte angeschlossen");
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBAcs: error when connecting to " + deviceAddress + ". No device connected.");
        return;
      }
      usbDevice = null;
      // Both IDs must be positive, so 0 or -1 skips the loop and ends in the not-found error; the
      // first device matching both IDs is used.
      if(vendorId > 0 && productId > 0) {
        for(UsbDevice device: deviceList.values()) {
          if(device.getVendorId() == vendorId && device.getProductId() == productId) {
            usbDevice = device;
            break;
          }
        }
      }
      if(usbDevice == null) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Kein geeigneter Smartcardreader erkannt");
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "DeviceDriverUSB: error when connecting to " + deviceAddress + ". No device found.");
        return;
      }

      // requestPermission only starts the user prompt and returns at once. The answer arrives
      // later as a broadcast for mPermissionIntent, so the check below normally still fails and
      // connect ends with the permission error until the user has agreed.
      if(!usbManager.hasPermission(usbDevice)) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
        this.deviceStatus = deviceStatus;
        usbManager.requestPermission(usbDevice, mPermissionIntent);
    	}
      if(!usbManager.hasPermission(usbDevice)) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
        this.deviceStatus = deviceStatus;
        return;
      }

      if(acsReader == null) {
        acsReader = new AcsReader(usbManager);
      }
      if(acsReader == null) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("ACS Reader kann nicht gestartet werden!");
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when creating ACS reader instance.");
        return;
      }
      try {
        if(!acsReader.isOpened()) {
          acsReader.open(usbDevice);
        }
      } catch (Exception e) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText(e.getMessage());
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when opening ACS reader connection. "+e.getMessage());
        return;
      }
      if(!acsReader.isOpened()) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("ACS Reader-Verbindung kann nicht geöffnet werden!");
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when opening ACS reader connection.");
        return;
      }
      // The pause gives the opened reader time before the card is powered. The ATR from this
      // power-up is stored with its time, which lets getATR return it without a second reset.
      Utility.sleepMillis(50); // short pause before powering up the card
      try {
        lastAtr = acsReader.power(SLOT_NUMBER, 2);
        lastAtrTimestamp = System.currentTimeMillis();
      } catch(DecodeException e) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("Smartcard in ACS Reader kann nicht gebootet werden! "+e.getMessage());
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when powering-up ACS reader smartcard. "+e.getMessage());
        return;
      }
      try {
        // The protocol is set after this power-up and again after the warm reset in getATR.
        acsReader.setProtocol();
      } catch(DecodeException e) {
        Message2 deviceStatus = Message2.newError();
        deviceStatus.setText("ACS Reader-Protokoll kann nicht gesetzt werden! "+e.getMessage());
        this.deviceStatus = deviceStatus;
        AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when setting protocol to T1. "+e.getMessage());
        return;
      }
      deviceStatus = Message2.newInfo();
    }
  }

  /**
   * Forcefully disconnects any device. May be called many times with no harm.
   */
  @Override
  public void disconnect() {
    // Closing and nulling make repeated calls harmless; the reset of deviceStatus means a later
    // connect(false) sees no pending error.
    if(acsReader != null) {
      acsReader.close();
    }
    acsReader = null;
    deviceStatus = Message2.newInfo();
    AppLogger.debugSpeedy("SmartCardReaderDriverUSBAcs: successfully disconnected");
  }

  /**
   * Warm resets the smartcard and reports responding ATR.
   *
   * @return binary ATR or null in case of failure deviceStatus contains details.
   */
  @Override
  public byte[] getATR() {
    deviceStatus = Message2.newInfo();
    // Example: an ATR read at 10000 ms is reused for a call at 10800 ms (10000 > 9800) but not at
    // 11000 ms (10000 > 10000 is false). The cached value is returned without touching the reader.
    if(lastAtrTimestamp > System.currentTimeMillis() - 1000) {
      // cache for one second
      AppLogger.debugSpeedy("SmartCardReaderDriverUSBAcs: buffered ATR used");
      return lastAtr;
    }
    // Cleared so that a non-null lastAtr after connect shows that connect itself just powered the
    // card.
    lastAtr = null;
    connect(false);
    if(deviceStatus.isError()) {
      return null;
    }

    if (lastAtr != null) {
      AppLogger.debugSpeedy("SmartCardReaderDriverUSBAcs: got fresh ATR by re-connecting.");
      return lastAtr;
    }

    // check the card state without sending commands to the card
    int atrResponse = acsReader.getState();
    if((atrResponse & 2) == 0) {
      Message2 result = Message2.newError();
      result.setResource(R.string.txt_smartcardStatusNotInserted);
      deviceStatus = result;
      return null;
    }

    try {
      // warm reset
      lastAtr = acsReader.power(SLOT_NUMBER, 2);
      lastAtrTimestamp = System.currentTimeMillis();
      AppLogger.debugSpeedy("SmartCardReaderDriverUSBAcs: got fresh ATR by warm reset.");
    } catch(DecodeException e) {
      // On the first failure the reader is reconnected by force and getATR runs once more. If
      // connect(true) powers the card it also stamps the time, so the nested call returns that
      // cached ATR. firstTry is false during the nested call, so a second failure falls through to
      // the error below instead of recursing again.
      if(firstTry) {
        firstTry = false;
        connect(true);
        byte[] bytes = getATR();
        return bytes;
      }

      firstTry = true;
      Message2 deviceStatus = Message2.newError();
      deviceStatus.setText("Smartcard in ACS Reader kann nicht gebootet werden! "+e.getMessage());
      this.deviceStatus = deviceStatus;
      AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when powering-up ACS reader smartcard. "+e.getMessage());
      return null;
    }

    // Reset so that a later failure may again retry once.
    firstTry = true;
    try {
      acsReader.setProtocol();
    } catch(DecodeException e) {
      Message2 deviceStatus = Message2.newError();
      deviceStatus.setText("ACS Reader-Protokoll kann nicht gesetzt werden! "+e.getMessage());
      this.deviceStatus = deviceStatus;
      AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBACS: error when setting protocol to T1. "+e.getMessage());
      return null;
    }
    return lastAtr;
  }

  /**
   * @return Last APDU status word.
   */
  @Override
  public int getLastApduStatusWord() {
    return lastApduStatusWord;
  }

  /**
   * Is card inserted currently?
   *
   * @return true, if card is inserted
   */
  @Override
  public boolean isCardInserted() {
    // Goes through getATR, so it may connect, power the card or return the ATR cached within the
    // last second.
    byte[] atrBytes = getATR();
    return atrBytes != null && atrBytes.length > 0;
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }

  /**
   * register a listener to wait for the user granting permission to access
   * the reader over USB.
   */
  public void registerEventReceiver() {
    // The PendingIntent fires the ACTION_USB_PERMISSION broadcast that mUsbReceiver listens for;
    // it is created with FLAG_IMMUTABLE.
    if(!mEventReceiverRegistered) {
      Context appContext = AppContext.context.getContext().getApplicationContext();
      mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      Utility.registerPrivateReceiver(appContext, mUsbReceiver, filter);
      mEventReceiverRegistered = true;
    }
  }

  @Override
  public void shutdown() {
    disconnect();
  }

  /**
   * @param pApdu command for smartcard
   * @return smartcard response
   */
  @Override
  public byte[] writeReadApdu(byte[] pApdu) {
    deviceStatus = Message2.newInfo();

    connect(false);
    // connect reports failures only through deviceStatus, so the open state is checked directly
    // before transmitting.
    if(acsReader == null || !acsReader.isOpened()) {
      Message2 deviceStatus = Message2.newError();
      deviceStatus.setText("Keine Verbindung zum Smartcardreader!");
      this.deviceStatus = deviceStatus;
      AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBAcs: writeReadApdu: reader connection not open!");
      return null;
    }

    // Replies are limited to this 300-byte buffer; transmit returns how many bytes it filled, and
    // only that count is parsed below.
    byte[] acsReply = new byte[300];
    int r;
    try {
      r = acsReader.transmit(pApdu.length, pApdu, acsReply);
    } catch (DecodeException e) {
      Message2 deviceStatus = Message2.newError();
      deviceStatus.setText("Fehler beim Schreiben auf den Smartcardreader! "+e.getMessage());
      this.deviceStatus = deviceStatus;
      AppLogger.wtfTagged("Speedy", "SmartCardReaderDriverUSBAcs: writeReadApdu: error when writing! "+e.getMessage());
      return null;
    }
    // A status word other than 0x9000 sets deviceStatus to an error, but the payload is still
    // returned, so callers must check deviceStatus or getLastApduStatusWord rather than rely on
    // null.
    int apduReturnCode = readApduReturnCode(acsReply, r);
    lastApduStatusWord = apduReturnCode;

    return readApduPayload(acsReply, r);
  }

}
