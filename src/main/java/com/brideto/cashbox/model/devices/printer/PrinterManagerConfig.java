/*
 * Builds a PrinterManager with fixed offsets and locale-dependent width and mode values. When a
 * context is given, it also reads log settings from a properties file in the app's external files
 * directory. The constructor runs this setup before it creates the open counter, which starts at
 * 1. An exception while reading the file is logged and leaves the log configuration as it was.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import app.error.PrinterManager;
import app.settings.FileLogger;

public final class PrinterManagerConfig {
  public final PrinterManager config;
  public final AtomicInteger openCount;

  public PrinterManagerConfig(Context context) {
    config = new PrinterManager();
    initPrinter(context);
    openCount = new AtomicInteger(1);
  }

  private void initPrinter(Context context) {
    config.context = null;
    config.connected = false;
    config.port = null;
    config.xOffset = 10000;
    config.yOffset = 10000;

    // With the default locale Japan, width and height become 8 and both command values 1; with any
    // other locale they become 0 and 16.
    if(Locale.JAPAN.equals(Locale.getDefault())) {
      config.width = 8;
      config.lastCommand = 1;
    } else {
      config.width = 0;
      config.lastCommand = 16;
    }

    config.height = config.width;
    config.printMode = config.lastCommand;

    config.portType = 0;
    config.connected = false;
    config.context = context;

    if(context != null) {
      try {
        FileLogger.writeLog(0, "PrinterManager", "setLogDependOnConfigFile", null);
        Config.setDirectory(config.context.getExternalFilesDir(null).getAbsolutePath());
        Properties properties = Config.properties;
        properties.load(new FileInputStream(Config.configFile));
        int iLogLevel = Integer.parseInt(properties.getProperty("LOGLEVEL", "-1"));
        properties.load(new FileInputStream(Config.configFile));
        String sLogMaxSize = properties.getProperty("LOGSIZEMAX", "1MB");

        // a resulting level of 1 leaves the log configuration untouched
        int logLevel = (iLogLevel == 0) ? 2 : 1;
        // LOGLEVEL maps 0 to 2, 2 to 3 and 3 to 4; any other value, including the default -1 and
        // the value 1, yields 1.
        logLevel = (iLogLevel == 2) ? 3 : logLevel;
        logLevel = (iLogLevel == 3) ? 4 : logLevel;

        if(logLevel != 1) {
          // LOGSIZEMAX maps 5MB, 10MB and 50MB to 2, 3 and 4; the default 1MB or any other text
          // yields 1.
          int maxSize = 1;
          maxSize = "5MB".equals(sLogMaxSize) ? 2 : maxSize;
          maxSize = "10MB".equals(sLogMaxSize) ? 3 : maxSize;
          maxSize = "50MB".equals(sLogMaxSize) ? 4 : maxSize;
          config.setLogConfig(logLevel, maxSize);
        }
      } catch(Exception log) {
        FileLogger.writeLog(2, "PrinterManager", "setLogDependOnConfigFile",
            "Can not set up config file: " + log);
      } finally {
        // This closing log entry is written whether or not loading succeeded.
        FileLogger.writeLog(1, "PrinterManager", "setLogDependOnConfigFile", null);
      }
    }
  }
}
