/*
 * Reacts to user scans, cancels and NFC tags on the time-record overview. A scan that yields a
 * User logs them in and refreshes the screen, a cancel runs the lockscreen command, and a tag id
 * is typed into the search box and submitted with a synthetic Enter key. Sounds signal success or
 * failure for scans and failed tags.
 */
package app.timerecord;

import android.view.KeyEvent;

import dateformat.DateFormatter;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.files2.Message2;
import app.group.User;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import analytics.Sounds;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;
import app.torratec.TorratecScanCallback;

public final class OverviewLoginListener implements NfcTagListener, TorratecScanCallback
{
    public final TimeRecordOverviewActivity activity;

    public OverviewLoginListener( TimeRecordOverviewActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onScanned( User user, String code )
    {
        // A null user means the scan matched nobody; only the error sound plays and nothing is
        // refreshed.
        if( user != null )
        {
            Sounds.soundPlayer.playSuccess();
            user.login( !SettingKey.QUICK_USER_SWITCH.getBoolean() );
            DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
            TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;
            
            timeRecordOverviewActivity.refreshView();
            // $1 in the success text is replaced by the user's name; the toast shows for 900 ms.
            AppUtils.showToastNoIcon( timeRecordOverviewActivity,
                  timeRecordOverviewActivity.getString( R.string.lbl_login_success ).replace( "$1", user.getName() ), 900 );
        }
        else
        {
            Sounds.soundPlayer.playError();
        }
    }

    @Override
    public void onCancel2()
    {
        ActionCommand command = Command2.LOCKSCREEN.command;
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;
        
        command.setContext( timeRecordOverviewActivity, timeRecordOverviewActivity.keyCommandListener );
        command.setParameter( null );
        // The lockscreen command only executes when checkPreconditions returns 0; any other value
        // drops the cancel silently.
        if( command.checkPreconditions() == 0 )
        {
            command.execute();
        }
    }

    @Override
    public void onCardPresenceChanged( boolean present )
    {
        DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
        this.activity.refreshView();
    }

    @Override
    public void onTagResult( Message2 resultMsg, String tagId )
    {
        boolean isWarningOrError = resultMsg.isWarningOrError();
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;
        
        // Warnings and errors both produce sound and toast, but only errors stop the search below;
        // a warning still submits the tag id.
        if( isWarningOrError )
        {
            Sounds.soundPlayer.playError();
            DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
            AppUtils.showMessageToast( timeRecordOverviewActivity, resultMsg, 0 );
        }
        if( !resultMsg.isError() )
        {
            // Feed the tag id into the search box and submit it
            DateFormatter dateFormatter2 = TimeRecordOverviewActivity.dateFormat;
            timeRecordOverviewActivity.updateSearchBox( 4 );
            timeRecordOverviewActivity.searchEditText.setText( tagId );
            // A key-down for key code 66 (Enter) lets the activity's normal key handling run the
            // search as if the id had been typed.
            timeRecordOverviewActivity.dispatchKeyEvent( new KeyEvent( 0, 66 ) );
        }
    }
}
