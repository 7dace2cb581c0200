/*
 * Lists the selectable scale drivers for DeviceDriver's generic lookup. Each constant carries the
 * id matched against the scale driver setting, a title resource, the driver class, a flag and an
 * image URL. Through the DriverType interface, the description is the localized title and the
 * port-based answer is the flag. No config, settings or service class is given, and no address is
 * required.
 */
package app.scale;

import com.brideto.cashbox.model.devices.scale.ScaleDriverDebug;
import com.brideto.cashbox.model.devices.scale.ScaleDriverDummy;
import com.brideto.cashbox.model.devices.scale.ScaleDriverNativeSunmiS2;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;

public enum ScaleDriverType implements DriverType {
    /**
     * ScaleDriverProxy matches the setting against this key through getDriverId, and falls back to
     * this constant when the lookup fails.
     */
    NONE("", R.string.lbl_noValue, ScaleDriverDummy.class, true, ""),
    NATIVE_SUNMI_S2("ScaleNativeSunmiS2", R.string.lbl_scaleNativeSunmiS2, ScaleDriverNativeSunmiS2.class, true, "file:///android_asset/misc/scaleSunmiS2.jpg"),
    DEBUG("DEBUG", R.string.lbl_functionTest, ScaleDriverDebug.class, false, "");

    public final Class driverClass;
    public final String imageUrl;
    public final String key;
    public final int titleResId;
    /**
     * This flag is what isPortBased reports: true for NONE and NATIVE_SUNMI_S2, false for DEBUG.
     */
    public final boolean builtIn;

    ScaleDriverType(String key, int titleResId, Class driverClass, boolean builtIn, String imageUrl) {
        this.key = key;
        this.titleResId = titleResId;
        this.driverClass = driverClass;
        this.builtIn = builtIn;
        this.imageUrl = imageUrl;
    }

    /**
     * All three of these lookups return null for every constant, so callers get no config class,
     * settings object or service class for scale drivers.
     */
    @Override
    public final Class getConfigClass() {
        return null;
    }
    @Override public final Object getSettings() {
        return null;
    }
    @Override public final Class getServiceClass() {
        return null;
    }
    @Override public final String getDriverId() {
        return this.key;
    }
    @Override public final String getLabel() {
        return "";
    }
    @Override public final String getDescription() {
        // The description is the title resolved from titleResId through DbUtility, while getLabel
        // always returns an empty string.
        return DbUtility.resolveResourceString(DbUtility.resources, this.titleResId);
    }
    @Override public final Class getDriverClass() {
        return this.driverClass;
    }
    @Override public final boolean isPortBased() {
        return this.builtIn;
    }
    @Override public final boolean isUsable() {
        return true;
    }
    @Override public final boolean requiresAddress() {
        // No constant requires an address, even though ScaleDriverProxy still passes the
        // configured address to the driver lookup.
        return false;
    }
}
