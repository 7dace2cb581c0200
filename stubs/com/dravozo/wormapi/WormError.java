// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

public enum WormError {
    WORM_ERROR_NOERROR(0),
    WORM_ERROR_INVALID_PARAMETER(1),
    WORM_ERROR_NO_WORM_CARD(2),
    WORM_ERROR_AUTHENTICATION_FAILED(3),
    WORM_ERROR_AUTHENTICATION_PIN_BLOCKED(4),
    WORM_ERROR_CLIENT_NOT_REGISTERED(5),
    WORM_ERROR_CERTIFICATE_EXPIRED(6);

    private final int swigValue;

    WormError(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static WormError swigToEnum(int swigValue) {
        for (WormError e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + WormError.class + " with value " + swigValue);
    }
}
