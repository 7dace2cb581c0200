package com.brideto.cashbox.model.devices.printer;

import java.io.File;
import java.util.Properties;

/**
 * The printer manager's configuration file ("config.properties" in the directory set with
 * setDirectory) and the properties read from it.
 */
public final class Config {
    public static final Properties properties = new Properties();
    public static File configFile = new File("config.properties");

    private Config() {
    }

    public static void setDirectory(String directory) {
        configFile = new File(directory, "config.properties");
    }
}
