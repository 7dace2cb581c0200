package com.brideto.devicedriverlib.tse;

/**
 * Stand-in for the driver of the second generation Swissbit TSE (USB): the device SDK it needs is
 * not part of the build, so like {@link TSEDriver_Dummy} every operation reports "Not supported!"
 * and no device is contacted.
 */
public class TSEDriver_SwissbitV2 extends TSEDriver_Dummy {

    public TSEDriver_SwissbitV2(final String config) {
        super(config);
    }
}
