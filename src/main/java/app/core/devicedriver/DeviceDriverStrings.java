/*
 * Copies the generated resource ids of the device driver update and error strings into constants,
 * so code can refer to them through this class.
 */
package app.core.devicedriver;

import com.pepperm.cashbox.demo.R;

/**
 * The string resources of the device driver views, by their resource names.
 */
public final class DeviceDriverStrings {

    /**
     * Each value is a resource id, not text; Context.getString turns it into the string.
     */
    public static final int lbl_cancel = R.string.lbl_cancel;
    public static final int lbl_installUpdate = R.string.lbl_installUpdate;
    public static final int lbl_softwareUpdate = R.string.lbl_softwareUpdate;
    public static final int txt_downloadUpdateQuestion = R.string.txt_downloadUpdateQuestion;
    public static final int txt_importantUpdateAvailable = R.string.txt_importantUpdateAvailable;
    public static final int txt_invalidServerResponse = R.string.txt_invalidServerResponse;
    public static final int txt_noNetworkConnection = R.string.txt_noNetworkConnection;
    public static final int txt_noUpdateInformation = R.string.txt_noUpdateInformation;
    public static final int txt_softwareUpToDate = R.string.txt_softwareUpToDate;
    public static final int txt_storagePermissionRequired = R.string.txt_storagePermissionRequired;
    public static final int txt_updateAvailable = R.string.txt_updateAvailable;

    /**
     * Private so that no instance is made; only the static fields are used.
     */
    private DeviceDriverStrings() {
    }
}
