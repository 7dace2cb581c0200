/*
 * Picks a smartcard access object for a configured reader. It resolves the driver type from its
 * identifier and gets the reader driver from DeviceDriver's buffered instances. It then checks for
 * a card, reads its ATR and maps that ATR to one of several card-access wrappers. Every failure
 * path returns null and leaves the reason in the static lastStatus, so callers must read
 * lastStatus right after a null result. Every success path resets lastStatus to an info message.
 */
package com.brideto.devicedriverlib.smartcards;

import android.os.StrictMode;


import atr.AtrCheckResult;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.network.NetworkManager;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

public abstract class SmartcardManager {
  /**
   * Static, so all callers share it; it holds the outcome of the most recent getSmartcardDriver
   * call and starts as an info message.
   */
  public static Message2 lastStatus = Message2.newInfo();

  /**
   * Sucht den passenden Smartcard-Treiber, dann checken, ob eine Karte eingesteckt ist - wenn ja Status lesen
   */
  public static SmartCardAccess getSmartcardDriver(String pDriverTypeIdentifier, String pDriverAddress) {
    SmartcardDriverType type = null;

    // The loop has no break, so if several types shared an identifier the last one in declaration
    // order would be chosen; an unknown identifier leaves type null.
    for(SmartcardDriverType value: SmartcardDriverType.values()) {
      if(value.identifier.equals(pDriverTypeIdentifier)) {
        type = value;
      }
    }
    if(type == null) {
      Message2 status = Message2.newError();
      status.setText("Fehler. Kein Treiber!");
      lastStatus = status;
      return null;
    }
    ExchangeFinder driver;
    try {
      // The buffered instance must implement ExchangeFinder; a driver of any other class lands in
      // the ClassCastException branch instead of failing on the first card call.
      driver = (ExchangeFinder) DeviceDriver.getBufferedInstance(type, pDriverAddress);
    } catch(ClassCastException e) {
      Message2 status = Message2.newError();
      status.setText("Fehler. Falscher Treiber!");
      lastStatus = status;
      return null;
    }

    AppLogger.warn("SmartcardManager.getSmartcardDriver: call driver.isCardInserted()...");
    // The device-status check below must come before the cardIsPresent test: both USB drivers here
    // also return false from isCardInserted on a reader error, and that error should not be
    // reported as a missing card.
    boolean cardIsPresent = driver.isCardInserted();
    DeviceDriver deviceDriver = (DeviceDriver) driver;
    if(deviceDriver.getDeviceStatus().isError()) {
      lastStatus = deviceDriver.getDeviceStatus();
      return null;
    }
    if(!cardIsPresent) {
      Message2 status = Message2.newError();
      status.setResource(R.string.txt_smartcardStatusNotInserted);
      lastStatus = status;
      return null;
    }

    AppLogger.warn("SmartcardManager.getSmartcardDriver: call driver.getATR()...");
    // Both USB drivers here already read the ATR inside isCardInserted; the ACS driver serves this
    // second read from its one-second cache, while the plain USB driver sends a new request.
    byte[] atr = driver.getATR();
    if(deviceDriver.getDeviceStatus().isError()) {
      lastStatus = deviceDriver.getDeviceStatus();
      return null;
    }

    // The ATR prefixes below are lowercase hex, so matching depends on bytesToHex producing
    // lowercase digits; a zero-length ATR is treated as no card.
    String atrString = Utility.bytesToHex(atr);
    AppLogger.warn("SmartcardManager.getSmartcardDriver: got ATR "+atrString);
    if(atrString.length() == 0) {
      Message2 status = Message2.newError();
      status.setResource(R.string.txt_smartcardStatusNotInserted);
      lastStatus = status;
      return null;
    } else if(atrString.equals(SmartcardReaderDriver_ATrustOnline.ATR_HEXSTRING)) {
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: A-Trust online detected");
      AtrCheckResult atrCheckResult = new AtrCheckResult();
      atrCheckResult.finished = false;
      atrCheckResult.error = null;
      atrCheckResult.message = "";
      atrCheckResult.status = new Message2();
      atrCheckResult.driver = deviceDriver;

      // Relaxes StrictMode for the calling thread so that later network use on it is not blocked;
      // the setting stays in effect after this method returns.
      StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
      StrictMode.setThreadPolicy(policy);

      // The first argument packs two service endpoints into one string, separated by a newline.
      NetworkManager.getInstance().enableTLS("https://hs-abnahme.a-trust.at/asignrkonline/v2\nhttps://rksv.a-trust.at/asignrkonline/v2", null, true);
      return atrCheckResult;
    } else if(atrString.equals(SmartcardReaderDriver_SpeedyServer.ATR_HEXSTRING)) {
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: Speedy server detected");
      u_2 atrCheckResult = new u_2(2, false);
      atrCheckResult.i = new Message2();
      atrCheckResult.s = "";
      atrCheckResult.t = "";
      atrCheckResult.r = driver;

      return atrCheckResult;
    } else if(atrString.startsWith("3bbf11008131fe45455041") || atrString.startsWith("3bbf11008131fe454d4341")) {
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: A-Trust ACOS smartcard (V1) detected");
      ATrustCardOsDriver ATrustCardOsDriver = new ATrustCardOsDriver();
      ATrustCardOsDriver.deviceStatus = new Message2();
      ATrustCardOsDriver.card = driver;
      return ATrustCardOsDriver;
    } else if(atrString.startsWith("3bdf18008131fe588031b05202046405c903ac73b7b1d422") || atrString.startsWith("3bdf18008131fe588031905241016405c903ac73b7b1d444")) {
      // A-Trust CardOS V2
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: A-Trust CardOS smartcard (V2) detected");
      // The two SmartCardDevice branches differ only in the constructor argument, 0 here and 1 in
      // the last branch, and both get the reader as channel.
      SmartCardDevice cardAccess = new SmartCardDevice(0);
      cardAccess.status = new Message2();
      cardAccess.channel = driver;
      return cardAccess;
    } else if(atrString.startsWith("3bdf96ff910131fe4680319052410264050200ac73d622c017") || atrString.startsWith("3bdf18ff910131fe4680319052410264050200ac73d622c099") || atrString.startsWith("3bdf97008131fe4680319052410364050201ac73d622c0f8")) {
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: A-Trust AcosID smartcard (V3) detected");
      return new ATrustCardOsDriver(driver);
    } else if(atrString.startsWith("3bdf97008131fe4680319052410464050401ac73d622c0f9")) {
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: A-Trust AcosID smartcard (V4) detected");
      return new SmartCardAdapter(driver);
    } else if(atrString.startsWith("3bd218008131fe58c90316")) {
      // GlobalTrust CardOS
      lastStatus = Message2.newInfo();
      AppLogger.warn("SmartcardManager.getSmartcardDriver: GlobalTrust CardOS smartcard detected");
      SmartCardDevice cardAccess = new SmartCardDevice(1);
      cardAccess.status = new Message2();
      cardAccess.channel = driver;
      return cardAccess;
    } else {
      Message2 status = Message2.newError();
      status.setResource(R.string.txt_smartcardStatusWrongCardType);
      lastStatus = status;
      AppLogger.error("SmartcardManager.getSmartcardDriver: unsupported ATR!");
      return null;
    }
  }

}
