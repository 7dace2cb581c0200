package com.brideto.cashbox.model.devices.tse;

import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;

import app.files2.Message2;

/**
 * Stand-in for the driver of the cloud TSE service: no service is contacted. Like
 * {@link TSEDriver_Dummy} every operation reports "Not supported!", and startup reports that the
 * cloud TSE is not available, so no receipt is ever signed through it.
 */
public class TSEDriver_CloudTSEFiskaly extends TSEDriver_Dummy {

    /** Whether the license for the cloud TSE was granted at the last license change. */
    public boolean licensed;

    public TSEDriver_CloudTSEFiskaly(final String config) {
        super(config);
    }

    @Override
    public boolean isLocalAccess() {
        return false;
    }

    @Override
    public Message2 startup(String adminPIN, String adminPUK, String timeAdminPIN) {
        Message2 message = Message2.newError();
        message.setText("Cloud TSE not available!");
        return message;
    }

    /** Takes note of a change of the license status. */
    public static void forwardLicenseStatus(TSEDriver_CloudTSEFiskaly driver, boolean licensed) {
        driver.licensed = licensed;
    }
}
