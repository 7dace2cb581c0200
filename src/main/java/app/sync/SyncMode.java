/*
 * Sync modes, each pairing a stored integer code with a label and a help string resource;
 * fromValue maps a stored code back to its mode.
 */
package app.sync;

import com.pepperm.cashbox.demo.R;

public enum SyncMode {
    /**
     * Codes 10, 20 and 30 identify the fixed modes; CUSTOM uses 0 and has helpRes 0.
     */
    SYNCMODE_ARCHIVEONLY(
            10,
            R.string.lbl_servicesSyncMode_ArchiveOnly,
            R.string.lbl_servicesSyncMode_ArchiveOnly_help
    ),SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA(
            20,
            R.string.lbl_servicesSyncMode_ArchiveAndReceiveMasterdata,
            R.string.lbl_servicesSyncMode_ArchiveAndReceiveMasterdata_help
    ),SYNCMODE_ARCHIVE_AND_RECEIVE_ALL_WITH_LOCKING(
            30,
            R.string.lbl_servicesSyncMode_ArchiveAndReceiveAllWithLocking,
            R.string.lbl_servicesSyncMode_ArchiveAndReceiveAllWithLocking_help
    ),SYNCMODE_CUSTOM(
            0,
            R.string.lbl_servicesSyncMode_Custom,
            0 // no help text
    );

    public final int value;
    public final int labelRes, helpRes;

    SyncMode(int value, int labelRes, int helpRes){
        this.value = value;
        this.labelRes=labelRes;
        this.helpRes = helpRes;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order; an unmatched code such as 25 falls back to
     * SYNCMODE_CUSTOM, the same result as code 0.
     */
    public static SyncMode fromValue(int value){
        for(SyncMode mode : SyncMode.values()){
            if(mode.value == value)
                return mode;
        }
        return SYNCMODE_CUSTOM;
    }
}
