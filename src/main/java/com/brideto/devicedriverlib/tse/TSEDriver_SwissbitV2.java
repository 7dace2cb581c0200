package com.brideto.devicedriverlib.tse;

/**
 * Stand-in for the driver of the second generation Swissbit TSE (USB): the device SDK it needs is
 * not part of the build, so no device is contacted and every device operation fails with a
 * message. It is a TSE driver like the real ones (not the "no TSE" {@link TSEDriver_Dummy}), so the
 * app's own TSE handling runs around it.
 */
public class TSEDriver_SwissbitV2 extends TSEDriver_Unavailable {

    public TSEDriver_SwissbitV2(final String config) {
        super(config, "TSE device not available!");
    }
}
