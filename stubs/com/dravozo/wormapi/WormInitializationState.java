// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

public enum WormInitializationState {
    WORM_INIT_UNINITIALIZED,
    WORM_INIT_INITIALIZED,
    WORM_INIT_DECOMMISSIONED
}
