/*
 * Enumerates the selectable TSE drivers, each constant bundling a lookup code, a description
 * string resource, the driver class to instantiate, optional network dialog classes, a version
 * range, a certificate flag and a file-settings category. fromCode maps a stored code back to a
 * constant, falling back to NONE, and the DriverType methods expose these fields under the
 * interface's names. Whether a driver is usable is not fixed per constant but decided at call time
 * by its category's check. Only the constant whose networked flag is true carries dialog classes;
 * the others pass null for both.
 */
package com.brideto.cashbox.model.devices.tse;

import com.brideto.devicedriverlib.drivers.DriverType;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit;
import com.brideto.devicedriverlib.tse.TSEDriver_SwissbitV2;
import com.pepperm.cashbox.demo.R;

import app.cloud.CloudSettings;
import app.files2.FileSettings;
import app.helper.DbUtility;

/**
 * Liste der unterstützten TSE-Treiber
 */
public enum TseDriverType implements DriverType {
    /**
     * Arguments follow the constructor order; the empty code of NONE is also what an empty stored
     * code resolves to in fromCode.
     */
    NONE("", R.string.lbl_noValue, TSEDriver_Dummy.class, false, null, null, 1, 1, false, FileSettings.directoryFilters),
    TSE_SWISSBIT ("TSESwissbit", R.string.lbl_tseSwissbit, TSEDriver_Swissbit.class, false, null, null, 3, 3, true, FileSettings.directoryFilters),
    TSE_SWISSBIT2("tse_swissbit_v2", R.string.lbl_tseSwissbitV2, TSEDriver_SwissbitV2.class, false, null, null, 3, 3, true, FileSettings.directoryFilters),
    TSE_SPEEDYSERVER("TSESigServer", R.string.lbl_smartcardDriverSpeedyServer, TSEDriver_SpeedyServer.class, true, PrinterDriverNetworkPrintServer_AddressFinderDialog.class, PrinterDriverNetworkPrintServer_ConfigDialog.class, 3, 3, false, FileSettings.directoryFilters),
    TSE_CLOUD_FISKALY("TSECloudFiskaly", R.string.lbl_tseCloudFiskaly, TSEDriver_CloudTSEFiskaly.class, false, null, null, 1, 1, false, CloudSettings.sevenGammaCache);


    public final String code;
    public final int descriptionResId;
    public final Class driverClass;
    public final boolean networked;
    public final Class addressFinderDialog;
    public final Class configDialog;
    public final int minVersion;
    public final int maxVersion;
    public final boolean requiresCertificate;
    public final FileSettings category;

    TseDriverType(final String code,
                  final int descriptionResId,
                  final Class driverClass,
                  final boolean networked,
                  final Class addressFinderDialog,
                  final Class configurationDialog,
                  final int minVersion,
                  final int maxVersion,
                  final boolean requiresCertificate,
                  FileSettings category) {
        this.code = code;
        this.descriptionResId = descriptionResId;
        this.driverClass = driverClass;
        this.networked = networked;
        this.addressFinderDialog = addressFinderDialog;
        this.configDialog = configurationDialog;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.requiresCertificate = requiresCertificate;
        this.category = category;
    }

    /**
     * Scans every constant and keeps the last one whose code equals searchCode, so with the
     * distinct codes here at most one matches; an unknown code such as "xyz" yields NONE, and a
     * null searchCode throws NullPointerException because equals is called on it.
     */
    public static TseDriverType fromCode(final String searchCode){
        TseDriverType result = null;
        for(final TseDriverType t : values()){
            if(searchCode.equals(t.code)){
                result = t;
            }
        }

        if(result!=null){
            return result;
        } else {
            return NONE;
        }
    }

    @Override
    public final boolean isUsable() {
        // Delegates to the category's check, so the answer can change between calls.
        return category.check();
    }

    @Override
    public final String getLabel() {
        return "";
    }

    @Override
    public final Object getSettings() {
        return null;
    }

    @Override
    public final boolean isPortBased() {
        return true;
    }

    @Override
    public final Class getConfigClass() {
        return configDialog;
    }

    @Override
    public final Class getServiceClass() {
        // The service class reported to the interface is the address-finder dialog, which is null
        // for every constant except the networked one.
        return addressFinderDialog;
    }

    @Override
    public final boolean requiresAddress() {
        return networked;
    }

    @Override
    public final String getDescription() {
        // Looks the text up by resource id through DbUtility's shared resources on each call
        // rather than caching it.
        return DbUtility.resolveResourceString(DbUtility.resources, descriptionResId);
    }

    @Override
    public final String getDriverId() {
        return code;
    }

    @Override
    public final Class getDriverClass() {
        return driverClass;
    }
}
