/*
 * Lists the selectable digital receipt providers. Each constant bundles a settings key, label and
 * description resources, an asset image, a driver class, an optional setup dialog and an
 * availability check. The manager matches the stored key against getDriverId to pick a constant,
 * and isUsable decides whether that provider can currently run.
 */
package app.receipts;

import app.files2.FileSettings;
import app.helper.DbUtility;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybill;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybillAddressFinderDialog;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverDummy;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverInternalArchive;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

public enum DigitalReceiptDriverType implements DriverType {

    /**
     * NONE has an empty key and no setup dialog, and the manager never reports it as an available
     * driver.
     */
    NONE("", R.string.lbl_noValue, R.string.lbl_emptyDummyString, "", DigitalReceiptDriverDummy.class, false, null, FileSettings.directoryFilters),
    /**
     * Among these constants only ANYBILL has a setup dialog, so only it reports requiresAddress as
     * true and returns a non-null service class.
     */
    ANYBILL("digitalReceiptAnybill", R.string.lbl_digitalReceiptsProviderAnybill, R.string.lbl_digitalReceiptsProviderAnybillInfo, "file:///android_asset/digital_receipts/powered-by-anybill_en.png", DigitalReceiptDriverAnybill.class, true, DigitalReceiptDriverAnybillAddressFinderDialog.class, DigitalReceiptDriverAnybill.AVAILABILITY),
    INTERNAL_ARCHIVE("digitalReceiptInternalArchive", R.string.lbl_digitalReceiptsProviderInternalArchive, R.string.lbl_emptyDummyString, "", DigitalReceiptDriverInternalArchive.class, false, null, DigitalReceiptDriverInternalArchive.AVAILABILITY);

    public final String key;
    public final int labelResId;
    public final int descriptionResId;
    public final String imageAssetUrl;
    public final Class driverClass;
    public final boolean hasSetupDialog;
    public final Class setupDialogClass;
    public final FileSettings availability;


    DigitalReceiptDriverType(String key, int labelResId, int descriptionResId, String imageAssetUrl, Class driverClass, boolean hasSetupDialog, Class setupDialogClass, FileSettings availability) {
        this.key = key;
        this.labelResId = labelResId;
        this.descriptionResId = descriptionResId;
        this.imageAssetUrl = imageAssetUrl;
        this.driverClass = driverClass;
        this.hasSetupDialog = hasSetupDialog;
        this.setupDialogClass = setupDialogClass;
        this.availability = availability;
    }

    @Override public String getDriverId() { return this.key; }
    @Override public Class getDriverClass() { return this.driverClass; }
    /**
     * The service class is the setup dialog class, which is null for constants without one.
     */
    @Override public Class getServiceClass() { return this.setupDialogClass; }
    @Override public Class getConfigClass() { return null; }
    @Override public boolean requiresAddress() { return this.hasSetupDialog; }
    @Override public boolean isPortBased() { return true; }
    /**
     * The description text comes from labelResId through the app's resource lookup.
     */
    @Override public String getDescription() { return DbUtility.resolveResourceString(DbUtility.resources,this.labelResId); }
    @Override public String getLabel() { return ""; }
    @Override public Object getSettings() { return null; }
    /**
     * Delegates to the availability settings on each call instead of caching a result.
     */
    @Override public boolean isUsable() { return availability.check(); }
}
