/*
 * Full-screen dialog for editing a time record's start: it shows a task label with an optional
 * icon, an optional time zone line, and either a date picker or a read-only date text. Its three
 * buttons are wired to DialogButtonListener with codes 0 to 2, which store 1, 2 or 3 in result and
 * dismiss the dialog; result stays -1 until one of them does.
 */
package app.timerecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import app.files2.Utility;
import app.helper.DbUtility;
import app.model.tse.FullscreenDialog;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.date.DatePicker;
import com.pepperm.cashbox.demo.R;
import time.DateTime;

public final class TimeRecordEditDialog extends FullscreenDialog
{
    public final Context context;
    public final DatePicker datePicker;
    public final ButtonWithScaledImage deleteButton;
    /**
     * -1 until a button is pressed; then 1 for close, 2 for cancel, 3 for delete.
     */
    public int result;
    public final TextView taskTextView;
    public final TextView timeZoneText;
    public final TextView dateTimeText;
    /**
     * When true, close refuses future start dates; the close handler resets it to false after a
     * successful close.
     */
    public boolean checkFutureDate;

    public TimeRecordEditDialog( Context context )
    {
        super( context );
        this.result = -1;
        this.checkFutureDate = false;
        this.context = context;
        // The window feature is requested before setContentView, which Android requires.
        super.requestWindowFeature( 1 );
        super.setContentView( R.layout.activity_timerecord_edit );
        
        this.datePicker = ( DatePicker ) super.findViewById( R.id.datePicker );
        ButtonWithScaledImage closeBtn = ( ButtonWithScaledImage ) super.findViewById( R.id.closeBtn );
        ButtonWithScaledImage cancelBtn = ( ButtonWithScaledImage ) super.findViewById( R.id.cancelBtn );
        this.deleteButton = ( ButtonWithScaledImage ) super.findViewById( R.id.deleteBtn );
        this.taskTextView = ( TextView ) super.findViewById( R.id.taskTextView );
        this.timeZoneText = ( TextView ) super.findViewById( R.id.timeZoneText );
        this.dateTimeText = ( TextView ) super.findViewById( R.id.dateTimeText );
        ( ( TextView ) super.findViewById( R.id.startDateLabelText ) ).setText( context.getString( R.string.lbl_dateStart ) + ":" );
        
        // The read-only text starts hidden (GONE) so the picker is the visible editor until
        // setDatePickerVisible(false).
        this.dateTimeText.setVisibility( 8 );

        // Button codes match DialogButtonListener: 0 close, 1 cancel, 2 delete.
        closeBtn.setOnClickListener( new DialogButtonListener( this, 0 ) );
        cancelBtn.setOnClickListener( new DialogButtonListener( this, 1 ) );
        this.deleteButton.setOnClickListener( new DialogButtonListener( this, 2 ) );
    }

    public final void setDate( DateTime dateTime )
    {
        // Both the picker and the read-only text receive the date, so whichever view
        // setDatePickerVisible shows already holds it.
        this.datePicker.setDate( dateTime );
        String formattedDate = Utility.formatDateTimeOrNull( dateTime, Utility.dotDateTimeSeconds, false );
        this.dateTimeText.setText( formattedDate );
    }

    public final void setTaskIcon( Bitmap bitmap )
    {
        TextView textView = this.taskTextView;
        
        // A bitmap becomes the left compound drawable at its intrinsic size; null removes any
        // icon.
        if( bitmap != null )
        {
            BitmapDrawable drawable = new BitmapDrawable( this.context.getResources(), bitmap );
            textView.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );
        }
        else
        {
            textView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
        }
    }

    public final void setTimeZone( String timeZone )
    {
        TextView textView = this.timeZoneText;

        // Null or empty hides the line (GONE); otherwise it reads the localized time zone label, a
        // colon and the value, e.g. label: UTC.
        if( timeZone != null && timeZone.length() > 0 )
        {
            textView.setVisibility( 0 );
            StringBuilder sb = new StringBuilder();
            sb.append( DbUtility.resolveResourceString( DbUtility.resources, R.string.lbl_timeZone ) );
            sb.append( ": " );
            sb.append( timeZone );
            textView.setText( sb.toString() );
        }
        else
        {
            textView.setVisibility( 8 );
        }
    }

    public final void setDatePickerVisible( boolean visible )
    {
        View dateTimeView = this.dateTimeText;
        View datePickerView = this.datePicker;
        
        // Exactly one of picker and text is visible: false shows the read-only text, true the
        // picker.
        if( !visible )
        {
            datePickerView.setVisibility( 8 );
            dateTimeView.setVisibility( 0 );
        }
        else
        {
            datePickerView.setVisibility( 0 );
            dateTimeView.setVisibility( 8 );
        }
    }
}
