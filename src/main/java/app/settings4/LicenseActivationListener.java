/*
 * Reacts to a license status change as a FlagListener and takes one of two paths chosen by the
 * action code given at construction. On each call it first unregisters itself from LicenseManager,
 * then stops at once if the activity is finishing, and otherwise closes the activity's open
 * dialog. Action 0 reads the resulting status. It either refreshes the license views with a toast,
 * or logs and opens a dialog that offers an upgrade or deactivating another device. Any other
 * action clears the dialog field and refreshes the views.
 */
package app.settings4;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.settings3.FlagListener;
import app.settings3.LicenseManager;
import app.ui.helpers.AppUtils;

    public final class LicenseActivationListener implements FlagListener
    {
        /**
         * Selects the branch in onChanged: 0 handles an activation result, and every other value
         * takes the default branch.
         */
        public final int action;
        public final LicenseActivity activity;

        public LicenseActivationListener( LicenseActivity activity, int action )
        {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onChanged( boolean flag )
        {
            int action = this.action;
            LicenseActivity activity = this.activity;
            switch( action )
            {
            case 0:
                // The listener removes itself before any early return, so it does not stay
                // registered after handling this change.
                LicenseManager.removeStatusListener( this );
                // A finishing activity must not get new dialogs or toasts, so nothing past this
                // point runs for it.
                if( activity.isFinishing() )
                    return;
                try
                {
                    // On Android, dismissing a dialog whose window has already left the window
                    // manager throws IllegalArgumentException, so that case is swallowed and the
                    // flow goes on.
                    if( activity.dialog != null && activity.dialog.isShowing() )
                        activity.dialog.dismiss();
                }
                catch( IllegalArgumentException ex )
                {
                    // nop
                }

                // Either test alone is enough. Status code 15 takes this branch even when
                // isLicensed() is false, and code 30 takes it only if isLicensed() is true.
                if( LicenseManager.licenseStatus.code <= 20 || LicenseManager.isLicensed() )
                {
                    activity.refreshLicenseViews();
                    AppUtils.showToastShort( activity, LicenseManager.licenseStatus.text );
                }
                else
                {
                    AppLogger.warn( "LicenseActivity.onLicenseActivationFailed: license could not be activated. Reason text from server: " + LicenseManager.licenseStatus.text );

                    // offer a license upgrade or deactivating another device
                    AlertDialog alertDialog = new AlertDialog( activity );
                    alertDialog.setTitle( R.string.lbl_licenseNotActiveShort );
                    String msg = activity.getString( R.string.txt_licenseUpgradeQuestion );
                    // $1 becomes the number of licensed devices and $2 the maxDeviceCount from the
                    // license data. For example, 3 devices on a plan of 3 give "3" and "3"; if the
                    // data is null or lacks the key, $2 becomes 0.
                    msg = msg.replace( "$1", Integer.toString( LicenseManager.getLicensedDevices().size() ) );
                    JSONObject licenseData = LicenseManager.licenseData;
                    msg = msg.replace( "$2", Integer.toString( licenseData == null ? 0 : licenseData.optInt( "maxDeviceCount", 0 ) ) );
                    alertDialog.setMessage( msg );
                    alertDialog.setPositiveButtonResource( R.string.lbl_licenseUpgrade );
                    alertDialog.setNegativeButtonResource( R.string.lbl_licenseDeactivateOther );
                    alertDialog.setCloseButtonVisible( true );

                    // The choice made in this dialog is handled by a LicenseDismissListener built
                    // with action 0 once the dialog closes.
                    alertDialog.setOnDismissListener( new LicenseDismissListener(activity, alertDialog, 0) );

                    alertDialog.show();

                    // The views are refreshed behind the dialog as well, so they show the current,
                    // not-active status.
                    activity.refreshLicenseViews();
                }
                return;
            // Any action other than 0 only closes the dialog and refreshes the views, with no
            // status check.
            default:
                LicenseManager.removeStatusListener( this );
                if( activity.isFinishing() )
                    return;

                try
                {
                    if( activity.dialog != null && activity.dialog.isShowing() )
                        activity.dialog.dismiss();
                }
                catch( IllegalArgumentException ex )
                {
                    // nop
                }

                // Only this path clears the dialog field after dismissing it.
                activity.dialog = null;
                activity.refreshLicenseViews();
                return;
            }
        }
    }
