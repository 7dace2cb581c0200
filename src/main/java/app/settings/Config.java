package app.settings;

import java.io.File;
import java.util.Properties;

public abstract class Config {

    public static File file;

    public static final Properties properties = new Properties();
    
    /**
     * Set the directory where the config file resides.
     * 
     * @param folder The folder which holds the config file.
     */
    public static void setDirectory(final String folder) {
        if (folder != null) {
            // With a null folder the file is config.ini relative to the working directory.
            file = new File(folder, "config.ini");
        } else {
            file = new File("config.ini");
        }
    }
}
