/*
 * Ways to settle receipts still open at closing. Each pairs a label resource with a FileSettings
 * value, and OpenReceiptsPrereqFragment checks that value before accepting a stored default.
 */
package app.daldafen;

import app.async.ProcessingConstants;
import app.files2.FileSettings;
import app.log.AppLogger;
import com.pepperm.cashbox.demo.R;

public enum OpenReceiptsAction {
    CANCEL(R.string.lbl_closingOpenReceiptsCancel, FileSettings.directoryFilters),
    CANCEL_AND_REOPEN(R.string.lbl_closingOpenReceiptsForward, ProcessingConstants.mediumBlockCache),
    SET_CASH_PAID(R.string.lbl_closingOpenReceiptsCash, FileSettings.directoryFilters);
    public final int labelResId;
    public final FileSettings mode;

    private OpenReceiptsAction(int labelResId, FileSettings mode) {
        this.labelResId = labelResId;
        this.mode = mode;
    }

    /**
     * Maps a stored name to a constant by exact match, for example "SET_CASH_PAID"; an unknown
     * name is logged and yields CANCEL_AND_REOPEN.
     */
    public static OpenReceiptsAction fromName(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            AppLogger.wtfTagged("Speedy", "OpenReceiptsAction.getByName: name '" + name + "' not in enum");
            return CANCEL_AND_REOPEN;
        }
    }
}
