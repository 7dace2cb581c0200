/*
 * Routes clicks on the time-record overview screen to a handler on TimeRecordOverviewActivity
 * chosen by the code given at construction: codes 0 to 4 go to the keyboard, barcode scan, cashbox
 * name, network image and settings handlers.
 */
package app.timerecord;

import android.view.View;

import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

public final class OverviewClickListener implements View.OnClickListener
{
    public final int type;
    public final TimeRecordOverviewActivity activity;

    public OverviewClickListener( TimeRecordOverviewActivity timeRecordOverviewActivity, int i )
    {
        this.type = i;
        this.activity = timeRecordOverviewActivity;
    }

    @Override
    public final void onClick( View view )
    {
        int i = this.type;
        TimeRecordOverviewActivity timeRecordOverviewActivity = this.activity;
        switch( i )
        {
            case 0:
                timeRecordOverviewActivity.onKeyboardBtnClick( view );
                break;

            case 1:
                timeRecordOverviewActivity.onBarcodeScanBtnClick( view );
                break;

            case 2:
                timeRecordOverviewActivity.onCashboxNameBoxClick( view );
                break;

            case 3:
                timeRecordOverviewActivity.onNetworkTrafficImageClick( view );
                break;

            case 4:
                timeRecordOverviewActivity.onSettingsBtnClick( view );
                break;

            // Codes 5 and above, and negative codes, all end up in onStatisticsBtnClick.
            default:
                timeRecordOverviewActivity.onStatisticsBtnClick( view );
                break;
        }
    }
}
