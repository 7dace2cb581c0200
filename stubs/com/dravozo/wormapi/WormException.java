// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

public class WormException extends RuntimeException {
    private final int error;

    public WormException(int error) {
        super(WormError.swigToEnum(error).name());
        this.error = error;
    }

    public WormError error() {
        return WormError.swigToEnum(error);
    }
}
