/*
 * Connects barcode scans and sync progress to the time-record overview. A scanned code is placed
 * in the search box and submitted with a synthetic Enter key, the same path the NFC tag handler
 * uses. Sync events are mapped to a switch index and shown through the network traffic icon; at
 * index 5 the user list is reloaded and the icon turns inactive once the sync tracker reports
 * idle.
 */
package app.timerecord;

import android.view.KeyEvent;

import dateformat.DateFormatter;
import app.pelsavio.TaskDispatcher;
import app.model.tse.UIUtility;
import app.sync.ServiceSyncManager;
import app.sync.SyncListener;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;
import scanner.CodeListener;
import enums.BarcodeTypes;

public final class OverviewScanListener implements CodeListener, SyncListener
{
    public final TimeRecordOverviewActivity activity;

    public OverviewScanListener( TimeRecordOverviewActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onCodeScanned( String code )
    {
        DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;

        timeRecordOverviewActivity.updateSearchBox( 4 );
        timeRecordOverviewActivity.searchEditText.setText( code );
        // A key-down for key code 66 (Enter) triggers the activity's search handling for the
        // scanned code.
        timeRecordOverviewActivity.dispatchKeyEvent( new KeyEvent( 0, 66 ) );
    }

    @Override
    public void onSyncEvent( int syncEvent )
    {
        TimeRecordOverviewActivity timeRecordOverviewActivity;

        // Show the sync state on the network traffic indicator
        switch( BarcodeTypes.ordinal( syncEvent ) )
        {
            case 0:
                break;

            case 1:
                timeRecordOverviewActivity = this.activity;
                timeRecordOverviewActivity.networkTrafficImage.setImageDrawable( UIUtility.getDrawableSafe(
                    timeRecordOverviewActivity,
                    R.drawable.networktraffic_prepare
                ) );
                break;

            case 2:
                timeRecordOverviewActivity = this.activity;
                timeRecordOverviewActivity.networkTrafficImage.setImageDrawable( UIUtility.getDrawableSafe(
                    timeRecordOverviewActivity,
                    R.drawable.networktraffic_up
                ) );
                break;

            case 3:
                break;

            case 4:
                timeRecordOverviewActivity = this.activity;
                timeRecordOverviewActivity.networkTrafficImage.setImageDrawable( UIUtility.getDrawableSafe(
                    timeRecordOverviewActivity,
                    R.drawable.networktraffic_down
                ) );
                break;

            case 5:
                DateFormatter dateFormatter2 = TimeRecordOverviewActivity.dateFormat;
                timeRecordOverviewActivity = this.activity;
                // The user list is reloaded with false before the icon state is decided.
                timeRecordOverviewActivity.updateUserList( false );

                // While the tracker is not idle the inactive icon is not set; instead a
                // TaskDispatcher tied to this listener is posted on the icon view 150 ms later.
                if( ServiceSyncManager.getTracker().isIdle() )
                {
                    timeRecordOverviewActivity.networkTrafficImage.setImageDrawable( UIUtility.getDrawableSafe(
                        timeRecordOverviewActivity,
                        R.drawable.networktraffic_inactive
                    ) );
                }
                else
                {
                    timeRecordOverviewActivity.networkTrafficImage.postDelayed(
                        new TaskDispatcher( 6, this ),
                        150L
                    );
                }
                break;

            default:
                timeRecordOverviewActivity = this.activity;
                timeRecordOverviewActivity.networkTrafficImage.setImageDrawable( UIUtility.getDrawableSafe(
                    timeRecordOverviewActivity,
                    R.drawable.networktraffic_error
                ) );
                break;
        }
    }
}
