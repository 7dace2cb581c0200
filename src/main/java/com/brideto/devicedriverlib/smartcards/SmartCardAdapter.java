/*
 * Exposes ATrustCardOsDriver as a final class built on a given ApduChannel.
 */
package com.brideto.devicedriverlib.smartcards;

public final class SmartCardAdapter extends ATrustCardOsDriver {

    public SmartCardAdapter(ApduChannel channel) {
        super(channel);
    }

}
