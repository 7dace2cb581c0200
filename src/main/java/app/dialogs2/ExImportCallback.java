package app.dialogs2;

import com.brideto.cashbox.view.eximport.ExImportActivity;

import app.async.DateIntervalEnum;
import app.model.tse.LinkCallback;
import app.ui.payment.ValueSelectedListener;

final public class ExImportCallback implements ValueSelectedListener, LinkCallback {

    public final int mode;
    public final ExImportActivity activity;

    public ExImportCallback(ExImportActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Requests the file permission when its link was clicked.
     */
    @Override
    public void onLinkClicked(String link) {
        // Both branches do the same work, so the mode does not change the result here; any other
        // link text is ignored.
        switch (mode) {
            case 0: {
                if ("grantFilePermission".equals(link)) {
                    activity.filePermissionHelper.requestPermission();
                }

                break;
            }
            default: {
                if ("grantFilePermission".equals(link)) {
                    activity.filePermissionHelper.requestPermission();
                }

                break;
            }
        }
    }

    /**
     * Applies the newly selected date interval.
     */
    @Override
    public void onSelected(DateIntervalEnum mode) {
        // The chosen interval is not passed on; applySelection is called without arguments.
        activity.applySelection();
    }
}
