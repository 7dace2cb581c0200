package device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import app.receipt.layout.Zone;

/**
 * Stand-in for the POS hardware vendor's device helper: the cash drawer's state as its control
 * file reports it, and the country zone of a locale.
 */
public final class DeviceUtils {

    /** The drawer's control file; "1" while the drawer is open. */
    public static final String CASH_BOX_STATE_FILE = "/sys/class/neostra_gpioctl/dev/gpioctl";

    private static final DeviceUtils INSTANCE = new DeviceUtils();

    private DeviceUtils() {
    }

    public static DeviceUtils getInstance() {
        return INSTANCE;
    }

    public static boolean readCashBoxState() {
        try (BufferedReader reader = new BufferedReader(new FileReader(CASH_BOX_STATE_FILE))) {
            String line = reader.readLine();
            return line != null && line.trim().equals("1");
        } catch (IOException e) {
            return false;
        }
    }

    /** The zone whose country code is the locale's country, or null. */
    public static Zone zoneForLocale(Locale locale) {
        String country = locale.getCountry();
        for (Zone zone : Zone.values()) {
            if (zone.countryCode != null && zone.countryCode.equalsIgnoreCase(country)) {
                return zone;
            }
        }
        return null;
    }
}
