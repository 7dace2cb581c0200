package device;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Stand-in for the POS hardware vendor's device information helper: the model name and Android
 * system properties of the device the app runs on.
 */
public final class DeviceInfo {

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /** The system property's value, "" when it is not set or cannot be read. */
    public static String getProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value != null ? value.toString() : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
