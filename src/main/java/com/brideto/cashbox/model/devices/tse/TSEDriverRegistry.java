/*
 * Turns a TSE type code into a TseDriverType, gets the buffered DeviceDriver for that type and
 * address, and stores it in the shared currentDriver reference. A code with no match stays NONE.
 * Any exception is logged and yields a NONE instance with an empty address.
 */
package com.brideto.cashbox.model.devices.tse;

import app.log.AppLogger;
import app.model.tse2.TseDriverApi;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.concurrent.atomic.AtomicReference;

public abstract class TSEDriverRegistry {
  public static final AtomicReference currentDriver = new AtomicReference(null);

  public static TseDriverApi getDriver(String tseType, String tseAddress) {
    TseDriverType deviceType = TseDriverType.NONE;
    TseDriverType[] array = TseDriverType.values();
    int i = 0;
    int l = array.length;
    while(i < l) {
      TseDriverType current = array[i];
      if(tseType.equals(current.code)) {
        deviceType = current;
      }
      i++;
    }
    try {
      DeviceDriver newDriver = DeviceDriver.getBufferedInstance(deviceType, tseAddress);
      DeviceDriver oldDriver = (DeviceDriver)currentDriver.getAndSet(newDriver);
      // The equals check keeps the driver running when the same buffered instance comes back
      // again.
      if(oldDriver != null && ! oldDriver.equals(newDriver)) {
        oldDriver.shutdown();
      }
      return (TseDriverApi)newDriver;
    } catch (Exception e) {
      AppLogger.wtfTagged("Speedy", "Error getting TSE driver instance of " + tseType + " " + tseAddress);
      return (TseDriverApi)DeviceDriver.getBufferedInstance(TseDriverType.NONE, "");
    }
  }
}
