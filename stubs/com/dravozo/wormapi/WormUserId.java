// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

public enum WormUserId {
    WORM_USER_ADMIN,
    WORM_USER_TIME_ADMIN
}
