/*
 * Handles clicks on the TSE info dialog's buttons, with one listener per button whose action code,
 * fixed at construction, selects the branch. Codes 0 and 1 open the PIN or PUK change dialog, 2
 * purges the TSE and reloads the info, 3 asks to confirm a firmware update, 4 exports a TAR file
 * behind a cancelable wait dialog, and any other code closes the dialog. Each device branch first
 * reads the info dialog's driver, and if it is null it shows a connection error and dismisses
 * instead.
 */
package app.pelvotec;

import android.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.p_2;

import com.pepperm.cashbox.demo.R;

import java.nio.file.Path;

import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.model.tse2.TseDriverApi;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.settings4.DialogDismissListener2;
import app.ui.helpers.AppUtils;
import app.cashbox.data.ProtocolEntry;
import app.files2.Message2;

public final class TseButtonClickListener implements View.OnClickListener {

    public final TseInfoDialog dialog;
/**
 * Selects the switch branch in onClick; TseInfoDialog assigns codes 0 to 5 to its six buttons.
 */
public final int action;
    public TseButtonClickListener(TseInfoDialog dialog,
                               int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {

        switch(action) {
            // PIN uses mode 1 with the PIN setting, and PUK uses mode 2 with the PUK setting; the
            // setting key is passed on to the change dialog's dismiss listener.
            case 0: {dialog.showChangeDialog(1, SettingKey.SMARTCARD_PIN); break;}
            case 1: {dialog.showChangeDialog(2, SettingKey.SMARTCARD_PUK); break;}
            case 2: { // purgeBtn
                TseDriverApi tseDriver = dialog.driver;
                if (tseDriver == null) {
                    AppUtils.showToast(dialog.getContext(), R.string.lbl_connection_error);
                    dialog.dismiss();
                } else {
                    // The purge call runs on the click's thread; a result that is not info is
                    // shown as a message toast.
                    final Message2 result = tseDriver.purge(null);
                    if (result.isInfo()) {
                        AppUtils.showToastWithDuration(
                                dialog.getContext(),
                                R.string.txt_purgeSuccess,
                                900
                        );
                    } else{
                        AppUtils.showMessageToast(dialog.getContext(), result, Toast.LENGTH_SHORT);
                    }
                    // The protocol entry is written whether or not the purge succeeded, as the
                    // purge label, ": " and the result text.
                    ProtocolEntry.log(
                            -1,
                            "",
                            dialog.getContext().getString(R.string.lbl_tsePurge) + ": " +result.text,
                            EntityType.NONE
                    );
                    // Starts a fresh background load so the info fields are fetched again after
                    // the purge.
                    dialog.loadInfo();
                }
                break;
            }
            case 3: { // firmwareUpdateBtn
                TseDriverApi tseDriver = dialog.driver;
                if (tseDriver == null) {
                    AppUtils.showToast(dialog.getContext(), R.string.lbl_connection_error);
                    dialog.dismiss();
                } else {
                    final AlertDialog alertDialog = new AlertDialog(dialog.getContext());
                    alertDialog.setTitle(R.string.lbl_update);
                    alertDialog.setMessage(dialog.getContext().getString(R.string.txt_tseFirmwareUpdate));
                    alertDialog.setPositiveButtonResource(R.string.lbl_update);
                    alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                    alertDialog.setCloseButtonVisible(false);
                    alertDialog.show();

                    // The listener is attached after show(), and DialogDismissListener2 receives
                    // both dialogs and code 7 when the confirmation closes.
                    alertDialog.setOnDismissListener(new DialogDismissListener2(dialog, alertDialog, 7));
                }
                break;
            }
            case 4: {
                // export tar button
                TseDriverApi tseDriver = dialog.driver;
                if(tseDriver == null){
                    AppUtils.showToast(dialog.getContext(), R.string.lbl_connection_error);
                    dialog.dismiss();
                }else{
                    // Example: export dir /data/out and cashbox name K1 give /data/out/K1_TSE.TAR.
                    final Path targetFile = Path.of(
                            SettingKey.SELECTED_EXPORT_DIR.getValue(),
                            SettingKey.CASHBOX_NAME.getValue() + '_' + "TSE.TAR"
                    );
                    final CancellationSignal cancellationSignal = new CancellationSignal();
                    final SimpleAlertDialog waitDialog = new SimpleAlertDialog(dialog.getContext());
                    waitDialog.setTitle(R.string.lbl_tseTarExport);
                    waitDialog.setMessageResource(R.string.lbl_wait);
                    waitDialog.setCancelable(true);
                    // Cancelling the wait dialog cancels the same signal that is passed to
                    // exportTarFile.
                    waitDialog.setOnCancelListener(new CancelSignalListener(cancellationSignal));
                    waitDialog.show();

                    tseDriver.exportTarFile(targetFile, cancellationSignal, new p_2(waitDialog));
                }

                break;
            }
            default: {
                dialog.dismiss();
                break;
            }
        }

    }

}
