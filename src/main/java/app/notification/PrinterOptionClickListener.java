/*
 * Handles the buttons of ReportSendDialog by mode. Mode 0 checks the current target and confirms,
 * mode 1 delegates to handleCloseClick, and the remaining modes switch the target type before
 * redrawing the target views.
 */
package app.notification;

import android.view.View;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.pepperm.cashbox.demo.R;

import app.ui.helpers.AppUtils;

public class PrinterOptionClickListener
  implements View.OnClickListener
{
  public final ReportSendDialog owner;
  public final int mode;

  public PrinterOptionClickListener(ReportSendDialog paramReportSendDialogA, int paramInt) {
    mode = paramInt;
    owner = paramReportSendDialogA;
  }

  public void onClick(View view) {
    String str;
    switch(mode) {
      case 0:
        // The form values are saved first, so printFormSettings holds what the user just entered.
        owner.saveFormValues();
        PdfPrinterConfig localPdfPrinterConfig = owner.printFormSettings;
        str = null;
        int k = 0;
        // The type decides which field must be filled: recipient for both email types, directory
        // for file, and filename for share.
        switch (localPdfPrinterConfig.type) {
          case "fixEmail":
          case "customerEmail":
            str = localPdfPrinterConfig.recipient;
            k = R.string.txt_empty_mail_address;
            break;
          case "file":
            str = localPdfPrinterConfig.directory;
            k = R.string.txt_empty_file_path;
            break;
          case "share":
            str = localPdfPrinterConfig.filename;
            k = R.string.txt_empty_file_path;
            break;
        }

        // A missing value shows the matching toast for 900 and keeps the dialog open; otherwise
        // state is set to 1 before the dialog closes.
        if ((str == null) || (str.isEmpty())) {
          AppUtils.showToastWithDuration(owner.getContext(), k, 900);
        }
        else {
          owner.state = 1;
          owner.dismiss();
        }

        break;
      case 1:
        ReportSendDialog.handleCloseClick(owner, view);
        break;
      case 2:
        // targetType is static, so the choice is shared by all ReportSendDialog instances. Modes 2
        // to 4 map to types 1 to 3, and any other mode maps to 4.
        ReportSendDialog.targetType = 1;
        owner.saveFormValues();
        owner.showTargetViews();
        break;
      case 3:
        ReportSendDialog.targetType = 2;
        owner.saveFormValues();
        owner.showTargetViews();
        break;
      case 4:
        ReportSendDialog.targetType = 3;
        owner.saveFormValues();
        owner.showTargetViews();
        break;
      default:
        ReportSendDialog.targetType = 4;
        owner.saveFormValues();
        owner.showTargetViews();
    }
  }
}
