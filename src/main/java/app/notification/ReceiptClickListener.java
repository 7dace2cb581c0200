/*
 * Click handler for the receipt QR dialog: mode 0 opens the payload URL in a viewing app, and any
 * other mode closes the dialog.
 */
package app.notification;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.ui.helpers.AppUtils;

public final class ReceiptClickListener
implements View.OnClickListener
{
  public final MultiModeDialog owner;
  public final int mode;
  
  public ReceiptClickListener(MultiModeDialog parent, int mode) {
    this.mode = mode;
    this.owner = parent;
  }

  public void onClick(View v) {
    switch(mode) {
      case 0 :
        String s = (String) owner.payload;
        // Any failure to parse or start the view intent, such as having no app to handle it, only
        // shows a toast.
        try {
          Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(s));
          owner.getContext().startActivity(localIntent);
        }
        catch (Exception localException) {
          AppUtils.showToast(owner.getContext(), R.string.txt_noBrowserInstalled);
        }
        break;
      default :
        owner.dismiss();
        break;
    }    
  }
}
