package com.calderex.phoneposapi.personalisationapi.data;

/**
 * Enumeration to redefine the list of Otp services.
 */
public enum OtpServiceType {
    SMS,
    MAIL,
    /**
     * NONE is its own constant, separate from an empty or null list.
     */
    NONE;
}
