/*
 * Shared discovery links: callback, candidate reader templates and the detection listener.
 */
package ble.smartcard;

import java.util.ArrayList;

public final class DiscoveryState {
    public AcsGattCallback callback;
    public ArrayList readers;
    public com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback detectionListener;
}
