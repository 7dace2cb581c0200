/*
 * Abstract driver that talks to a printer through a PrinterManager held in a PrinterManagerConfig,
 * with subclasses supplying the driver type and how the address is cleaned up. The constructor
 * parses the address string into a SiiPrinterConfig: either the two-line CSV that
 * writeConfiguration produces or, failing that, a plain address assumed to be model RP-F10.
 * Managers are shared per deviceAddress in a static map and reference counted: connectInternal
 * creates or joins one, and disconnect or shutdown release this instance's share, closing the
 * manager when the count reaches zero. Every operation connects first and records failures in
 * deviceStatus rather than throwing.
 */
package com.brideto.cashbox.model.devices.printer;

import app.error.ErrorCodeException;
import app.error.PrinterManager;
import app.files2.Message2;
import app.files2.Utility;
import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import app.log.AppLogger;
import csvformat.CsvFormat;
import io.csv.CsvReader;
import io.csv.CsvWriter;
import printer.PrinterBase;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract implementation class for Seiko Instruments printers.
 *
 */
public abstract class PrinterDriverNativeSiiBase extends DeviceDriver implements PrinterDevice {
  /**
   * Model names mapped to the numbers handed to the manager's connect calls; connectInternal uses
   * 301 for a model not listed here.
   */
  public static final Map<String, Integer> MODELS;
  
  private static final String    CSV_KEY_TYPE      = "ssi_drv_type";
  private static final String    CSV_KEY_MODEL     = "sii_model";
  private static final String    CSV_KEY_ADDRESS   = "sii_dev_address";

  private static final CsvFormat CSV_PREFERENCE    = CsvFormat.DEFAULT;

  protected static final String  USB_DUMMY_ADDRESS = "%%SII_USB%%";

  /**
   * Largest chunk that writeData sends in one sendBinary call.
   */
  private static final int       MAX_BUF_SIZE      = 16384;

  static {
    MODELS = new HashMap<String, Integer>();
    MODELS.put("RP-E10", Integer.valueOf(291));
    MODELS.put("RP-D10", Integer.valueOf(295));
    MODELS.put("RP-F10", Integer.valueOf(301));
    MODELS.put("RP-FG10", Integer.valueOf(301));
    MODELS.put("MP-B20", Integer.valueOf(298));
    MODELS.put("MP-B30", Integer.valueOf(302));
    MODELS.put("DSP-A01", Integer.valueOf(303));
  }

  /**
   * Final and parsed once in the constructor, so this instance keeps the address, model and type
   * it started with.
   */
  protected final SiiPrinterConfig    configuration; // read on device driver instantiation
  /**
   * getAndSet lets writeData read the previous write time and record the new one in a single step.
   */
  private final AtomicLong            lastWriteMillis  = new AtomicLong(0);
  private final EpsonFormatHelper     formatter        = new EpsonFormatHelper();

  /**
   * -1 while this instance holds no share of the manager in printerManagers; otherwise the count
   * value it got when joining, with 1 for the creator.
   */
  private int                         ownRefNumber     = -1;
  /**
   * Static and keyed by deviceAddress, so all driver instances for the same address share one
   * manager and its openCount.
   */
  protected static final ConcurrentHashMap<String, PrinterManagerConfig> printerManagers = new ConcurrentHashMap<>();


  public PrinterDriverNativeSiiBase(String address) {
    super(address);
    // getDriverType runs here in the base constructor, before any subclass field initializers, so
    // its result must not depend on subclass instance fields.
    configuration = readConfiguration(address, getDriverType());
  }


  /* ABSTRACT METHODS SECTION */

  /**
   * The port needs to be an address string or USB_DUMMY_ADDRESS for connected USB
   * 
   * @return the trimmed address or USB_DUMMY_ADDRESS
   */
  public abstract String trimAddress(String ip);

  /**
   * Type tag written into and compared with the stored configuration; readConfiguration keeps the
   * stored address only when the tags match.
   */
  public abstract String getDriverType();


  /* CONFIGURATION READ/WRITE SECTION */

  public static SiiPrinterConfig readConfiguration(String address, String driverType) {
    //check for empty string
    if (address != null) {
      // Scans code points for the first non-whitespace one; reaching the end means the address is
      // empty or blank, which gives an all-empty configuration.
      int i = 0;
      for (int l = address.length(); i < l; i += Character.charCount(address.codePointAt(i))) {
        int cp = address.codePointAt(i);
        if (!Character.isWhitespace(cp)) {
          break;
        }
      }
      if (i >= address.length()) {
        return new SiiPrinterConfig("", "", "");
      }
    }
    
    // read data in CSV format
    try (CsvReader cr = new CsvReader(new StringReader(address), CSV_PREFERENCE)) {
      // first header line with properties
      String[] header = cr.readHeader(); // first row is header
      // second line with the values
      ArrayList<String> lstValues = cr.getColumns();
      
      // Accepted only with exactly these three header keys in this order and exactly three values.
      // Example: header ssi_drv_type,sii_model,sii_dev_address with values
      // sii_bluetooth,MP-B20,<address> gives that type, model and address when driverType is
      // sii_bluetooth.
      if (header != null && header.length == 3
          && CSV_KEY_TYPE.equals(header[0]) 
          && CSV_KEY_MODEL.equals(header[1]) 
          && CSV_KEY_ADDRESS.equals(header[2])
          && lstValues.size() == 3) 
      {
        String driverTypePart = lstValues.get(0);
        if (driverTypePart == null) {
          driverTypePart = "";
        }
        
        String model = lstValues.get(1);
        if (model == null) {
          model = "";
        }
        
        String port = "";
        // A configuration stored for another driver type keeps its type and model but gets an
        // empty port, so this driver will not connect to that address.
        if (driverType.equals(driverTypePart)) {
          port = lstValues.get(2);
          if (port == null) {
            port = "";
          }
        }
        return new SiiPrinterConfig(driverTypePart, model, port);
      }
    } catch (IOException e) {
      AppLogger.errorException("PrinterDriverNativeSiiBase.readConfiguration: could not read configuration data.", e);
      return new SiiPrinterConfig("", "", "");
    }
    
    //fallback: no CSV. Assume driverType and F10
    return new SiiPrinterConfig(driverType, "RP-F10", address);
  }

  /**
   * Builds the header row and one value row that readConfiguration parses back; on IOException it
   * returns an empty string, which readConfiguration turns into an empty configuration.
   */
  public static String writeConfiguration(SiiPrinterConfig conf) {
    // write data in CSV format
    try (StringWriter sw = new StringWriter(50);
        CsvWriter cw = new CsvWriter(sw, CSV_PREFERENCE)) {

      // first header line with properties
      cw.writeHeader(CSV_KEY_TYPE, CSV_KEY_MODEL, CSV_KEY_ADDRESS);
      // second line with the values
      String[] valuesArr = new String[] { conf.driverType, conf.model, conf.address };

      cw.startRecord();
      cw.writeRecord((Object[]) valuesArr);
      
      cw.flush();
      sw.flush();
      String result = sw.toString();
      return result;
    } catch (IOException e) {
      AppLogger.errorException("PrinterDriverNativeSiiBase.writeConfiguration: error in CsvListWriter.", e);
      return "";
    }
  }


  /* INTERFACE SECTION */

  @Override
  public void checkDeviceStatus(PrinterConnection connection) {
    // When connecting fails no manager is in the map, so the status set by connectInternal stays
    // as the result.
    connect(/* useCache = */ false);
    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    if (c == null) {
      return;
    }
      
    try {
      int statusCode = c.config.getStatus();
      Message2 status;
      // The int is widened to long for the comparison, so this matches only Integer.MIN_VALUE.
      if (statusCode == 0xFFFFFFFF80000000L) { // no status available
        status = Message2.newError();
        status.setResource(R.string.txt_noPrinterConnected);
      } else if ((statusCode & 0x4) > 0) {
        status = Message2.newError();
        status.setResource(R.string.txt_printerDeviceStatusOverheating);
      } else if ((statusCode & 0x10) > 0) {
        status = Message2.newError();
        status.setResource(R.string.txt_printerDeviceStatusPaperEnd);
      } else if ((statusCode & 0x80) > 0) {
        status = Message2.newError();
        status.setResource(R.string.txt_printerDeviceStatusCoverOpen);
      } else if ((statusCode & 0xF) > 0) {
        status = Message2.newError();
        status.setResource(R.string.txt_printerDeviceStatusOffline);
      } else {
        status = Message2.newInfo();
        status.setResource(R.string.txt_printerDeviceStatusReady);
      }
      deviceStatus = status;
    } catch (ErrorCodeException e) {
      AppLogger.wtfTagged("Speedy", "PrinterDriverNativeSii.checkDeviceStatus: " + ErrorCodeException.class + " " + e.getMessage());
      Message2 status = Message2.newError();
      status.setResource(R.string.txt_noPrinterConnected);
      deviceStatus = status;
    }
  }

  @SuppressWarnings("unused")
  public void connect(boolean useCache) {
    connectInternal();
  }

  public PrinterManager connectInternal() {
    // Looks up the configured model name; an unknown or empty model falls back to 301.
    Integer modelNo = MODELS.get(configuration.model);
    int modelNoCalc = (modelNo != null ? modelNo.intValue() : 301);

    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    // First instance for this address: the manager is stored and this instance becomes reference 1
    // only if the connection succeeds, so a failed attempt leaves nothing shared behind.
    if (c == null) {
      c = new PrinterManagerConfig(DbUtility.appContext); 
      deviceStatus = connectPrinterManager(c, modelNoCalc);
      if (!deviceStatus.isError()) {
        printerManagers.put(deviceAddress, c);
        ownRefNumber = 1;
        return c.config;
      }
    } else {
      PrinterManager mgr = c.config;
      // An instance joins the shared count once; later calls on the same instance do not increment
      // it again.
      if (ownRefNumber == -1) {
        ownRefNumber = c.openCount.incrementAndGet();
        AppLogger.warnTagged("Speedy", "BasePrinterDriverNativeSii.connectInternal: manager already instantiated, " +
            "increase refCount, now " + ownRefNumber);
      }
      PrinterBase port = mgr.port;
      // Reconnects an existing manager whose port is missing or dropped, without changing the
      // reference count.
      if (port == null || !port.isConnected()) {
        deviceStatus = connectPrinterManager(c, modelNoCalc);
        if (!deviceStatus.isError()) {
          return mgr;
        }
      }
    }
    
    // Reached when a connect attempt fails, and also when an existing manager's port is already
    // connected.
    return null;
  }
  
  private Message2 connectPrinterManager(PrinterManagerConfig c, int modelNo) {
    PrinterManagerConfig manager = c;
    try {
      // A null or empty trimmed address skips both connect calls, so the port check below fails
      // and an error status is returned.
      String printerAddress = trimAddress(configuration.address); 
      if (USB_DUMMY_ADDRESS.equals(printerAddress)) {
        manager.config.connectUsb(modelNo, null, manager.config.context);
      } else if (printerAddress != null && !printerAddress.isEmpty()) {
        manager.config.connect(modelNo, printerAddress);
      }

      // Settings are applied only on a connected port. The width set to 2 is then replaced by what
      // resetPrinterMode returns.
      if(manager.config.port != null && manager.config.port.isConnected()) {
        manager.config.xOffset = 4000;
        if(manager.config.port != null) {
          manager.config.port.readTimeout = 4000;
        }

        manager.config.yOffset = 4000;
        if(manager.config.port != null) {
          manager.config.port.receiveTimeout = 4000;
        }

        manager.config.height = 2;
        manager.config.width = 2;
        if(manager.config.port != null) {
          manager.config.width = manager.config.port.resetPrinterMode();
        }

        manager.config.setCommand(0);
        return Message2.frozenInstance;
      } else {
        // The manager is disconnected when the port did not come up, and the next connect call
        // starts a new attempt.
        manager.config.disconnect();
        AppLogger.wtf("BasePrinterDriverNativeSii.connectPrinterManager: could not connect.");
        Message2 status = Message2.newError();
        status.setResource(R.string.lbl_connection_error);
        return status;
      }
    } catch (ErrorCodeException e) {
      AppLogger.wtfException("BasePrinterDriverNativeSii.connectPrinterManager: error.", e);
      Message2 status = Message2.newError();
      status.setResource(R.string.lbl_connection_error);
      status.addStringError(e.getMessage());
      return status;
    }
  }
  
  @Override
  public void disconnect() {
    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    // Only an instance that joined through connectInternal releases a reference, and it resets
    // ownRefNumber first, so a second disconnect on the same instance does nothing.
    if (c != null && ownRefNumber != -1) {
      ownRefNumber = -1;
      if (c.openCount.decrementAndGet() == 0) {
        AppLogger.warnTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: manager refCount == 0, disconnect");
        // Removed from the map before disconnecting, so the next connectInternal for this address
        // builds a fresh manager.
        printerManagers.remove(deviceAddress);
        try {
          c.config.disconnect();
        } catch (ErrorCodeException e) {
          AppLogger.wtfTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: " + ErrorCodeException.class + " " + e.getMessage());
        }
      } else {
        AppLogger.warnTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: manager refCount > 0, don't disconnect");
      }
    } else {
      AppLogger.warnTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: ownRefNumber == -1 or no manager");
    }
  }

  @Override
  public boolean isDrawerOpen(PrinterConnection connection) {
    connect(/* useCache = */ false);
    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    if (c != null) {
      try {
        int statusCode = c.config.getStatus();
        // Bit 0x8000 clear is reported as open; a missing manager or a status error returns false,
        // meaning closed.
        return ((statusCode & 0x8000) == 0);
      } catch (ErrorCodeException e) {
        Message2 status = Message2.newError();
        status.setText(e.getMessage());
        deviceStatus = status;
        AppLogger.wtfTagged("Speedy", "BasePrinterDriverNativeSii.isDrawerOpen: " + ErrorCodeException.class + " " + e.getMessage());
      }
    }
    return false;
  }


  @Override
  public void kickoutDrawer(PrinterConnection connection) {
    connect(/* useCache = */ false);
    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    if (c == null) {    
      return;
    }

    try {
      // open both drawer connectors
      c.config.openDrawer(1);
      c.config.openDrawer(2);
    } catch (ErrorCodeException e) {
      Message2 status = Message2.newError();
      status.setText(e.getMessage());
      deviceStatus = status;
      AppLogger.wtfTagged("Speedy", "BasePrinterDriverNativeSii.kickoutDrawer: " + ErrorCodeException.class + " " + e.getMessage());
    }
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Releases this instance's share of the shared manager after the base shutdown.
    disconnect();
  }

  @Override
  public void writeData(PrinterConnection connection, ByteArrayMap memoryBuffer, String text, boolean doUnbuffered) {
    // Connects even when connection is null; the null check below then skips the write.
    connect(/* useCache = */ false);

    PrinterManagerConfig c = printerManagers.get(deviceAddress);
    if (connection == null || c == null) {
      return;
    }
    
    Printer2 printer2 = (Printer2) connection;
    if (printer2.printPause > 0 && doUnbuffered) {
      long currentTime = System.currentTimeMillis();
      // getAndSet records the current time before any sleep. Example: printPause 3 and a last
      // write 1000 ms ago give 1000 - 3000 = -2000, so it waits 2 seconds.
      long timeout = currentTime - lastWriteMillis.getAndSet(currentTime) - printer2.printPause * 1000L;
      if (timeout < 0) {
        Utility.sleepMillis(-timeout);
      }
    }

    byte[] data2 = formatter.format(connection, text).toByteArray();
    int idxByte = 0;
    try {
      while (idxByte < data2.length) {
        // split the printer file to 16k packages
        int lenByte = Math.min(MAX_BUF_SIZE, data2.length - idxByte);
        byte[] nextPackageArr = new byte[lenByte];
        System.arraycopy(data2, idxByte, nextPackageArr, 0, lenByte);
        c.config.sendBinary(nextPackageArr);
        idxByte += lenByte;
      }
      this.deviceStatus = Message2.frozenInstance;
    } catch (ErrorCodeException e) {
      Message2 status = Message2.newError();
      status.setText(e.getMessage());
      this.deviceStatus = status;
    }
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }

}
