/*
 * Holds one CompatibilityStatus per device check in a mutable report. Instances come from the
 * Lombok builder (setters prefixed "with"), the nine-argument constructor, the no-argument
 * constructor, or getUnknownResult, which marks every check UNKNOWN. Any check not set along these
 * paths stays null rather than UNKNOWN, so code reading a report should expect null.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Response class to send the compatibility result to the client(the app using this SDK)
 * check for details about every trait.
 */
@Builder(setterPrefix = "with")
@Data
@NoArgsConstructor
@ToString
public class DeviceCompatibilityReport {

    /**
     * Each field is public and also gets Lombok accessors, so it can change after construction;
     * its value is null until assigned.
     */
    public CompatibilityStatus isNfcSupportedByDevice;
    public CompatibilityStatus isNfcEnabled;
    public CompatibilityStatus isGooglePlayServicesPresent;
    public CompatibilityStatus isAndroidVersionSupported;
    public CompatibilityStatus keyAttestationResult;
    public CompatibilityStatus adbShouldBeDisabled;
    public CompatibilityStatus isBatteryLevelOkay;
    public CompatibilityStatus showTapsOptions;
    public CompatibilityStatus pointerLocation;


    /**
     * Parameters follow field declaration order, which the class-level builder relies on when it
     * passes its collected values to this constructor.
     */
    public DeviceCompatibilityReport(CompatibilityStatus isNfcSupportedByDevice,
                                     CompatibilityStatus isNfcEnabled,
                                     CompatibilityStatus isGooglePlayServicesPresent,
                                     CompatibilityStatus isAndroidVersionSupported,
                                     CompatibilityStatus keyAttestationResult,
                                     CompatibilityStatus adbShouldBeDisabled,
                                     CompatibilityStatus isBatteryLevelOkay,
                                     CompatibilityStatus showTapsOptions,
                                     CompatibilityStatus pointerLocation) {
        this.isNfcSupportedByDevice = isNfcSupportedByDevice;
        this.isNfcEnabled = isNfcEnabled;
        this.isGooglePlayServicesPresent = isGooglePlayServicesPresent;
        this.isAndroidVersionSupported = isAndroidVersionSupported;
        this.keyAttestationResult = keyAttestationResult;
        this.adbShouldBeDisabled = adbShouldBeDisabled;
        this.isBatteryLevelOkay = isBatteryLevelOkay;
        this.showTapsOptions = showTapsOptions;
        this.pointerLocation = pointerLocation;
    }

    /**
     * The builder starts with every check null; each check must be set with its "with" method to
     * get a status.
     */
    public static DeviceCompatibilityReportBuilder builder() {
        return new DeviceCompatibilityReportBuilder();
    }

    /**
     * Starts from the no-argument constructor, where all nine fields are null, then assigns
     * UNKNOWN to each one.
     */
    public static DeviceCompatibilityReport getUnknownResult() {
        DeviceCompatibilityReport deviceCompatibilityReport = new DeviceCompatibilityReport();
        deviceCompatibilityReport.isNfcSupportedByDevice = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.isNfcEnabled = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.isGooglePlayServicesPresent = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.keyAttestationResult = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.adbShouldBeDisabled = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.isBatteryLevelOkay = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.isAndroidVersionSupported = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.showTapsOptions = CompatibilityStatus.UNKNOWN;
        deviceCompatibilityReport.pointerLocation = CompatibilityStatus.UNKNOWN;

        // Returns a new instance on every call, so callers may change it without affecting other
        // reports.
        return deviceCompatibilityReport;
    }
}
