/*
 * Opens one of two device configuration dialogs held by a DeviceDriverSelection when a view is
 * clicked; the mode picks which dialog, and the dialog is loaded with the current selection first.
 */
package app.notification;

import android.view.View;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;

public final class DeviceDialogClickListener implements View.OnClickListener {
   public final int mode;
   public final DeviceDriverSelection selection;

   public DeviceDialogClickListener(DeviceDriverSelection selection, int mode) {
      this.mode = mode;
      this.selection = selection;
   }

   /**
    * Mode 0 passes the selected address to the driver dialog, and any other mode passes both the
    * selected driver and the address to the print server dialog. If the chosen dialog is null, the
    * click does nothing.
    */
   public final void onClick(View view) {
      switch(this.mode) {
         case 0:
            DeviceDriverBase driverDialog = this.selection.driverConfigDialog;
            if (driverDialog != null) {
               String address = this.selection.getSelectedAddress(false);
               driverDialog.setSelectedAddress(address);
               driverDialog.show();
            }
            break;
         default:
            PrinterDriverNetworkPrintServer_ConfigDialog printServerDialog = this.selection.printServerConfigDialog;
            if (printServerDialog != null) {
               DriverType driver = this.selection.getSelectedDriver(false);
               String address = this.selection.getSelectedAddress(false);
               printServerDialog.setDriver(driver, address);
               printServerDialog.show();
            }
      }

   }
}
