/*
 * Immutable pair of an address that answered a ping and the box name it reported.
 */
package com.brideto.devicedriverlib.printer;

public final class IpBoxEntry {
    public final String boxName;
    public final String ipAddress;

    public IpBoxEntry(String address, String name) {
        this.ipAddress = address;
        this.boxName = name;
    }
}
