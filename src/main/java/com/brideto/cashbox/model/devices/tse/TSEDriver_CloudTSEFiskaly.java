package com.brideto.cashbox.model.devices.tse;

import com.brideto.devicedriverlib.tse.TSEDriver_Unavailable;

/**
 * Stand-in for the driver of the cloud TSE service: no service is contacted, and every operation
 * fails with "Cloud TSE not available!", so no receipt is ever signed through it. It is a TSE
 * driver like the real ones (not the "no TSE" dummy), so the app's own TSE handling runs around it.
 */
public class TSEDriver_CloudTSEFiskaly extends TSEDriver_Unavailable {

    /** Whether the license for the cloud TSE was granted at the last license change. */
    public boolean licensed;

    public TSEDriver_CloudTSEFiskaly(final String config) {
        super(config, "Cloud TSE not available!");
    }

    @Override
    public boolean isLocalAccess() {
        return false;
    }

    /** Takes note of a change of the license status. */
    public static void forwardLicenseStatus(TSEDriver_CloudTSEFiskaly driver, boolean licensed) {
        driver.licensed = licensed;
    }
}
