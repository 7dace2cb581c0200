/*
 * Lists DriverType entries as text rows of up to four lines and strikes through any driver that
 * reports itself as not usable.
 */
package app.notification;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.devicedriverlib.drivers.DriverType;

import java.util.ArrayList;

public final class DriverListAdapter extends ZeroPaddingAdapter {
   public Context context;
   public ArrayList drivers;
   /**
    * These styling values are static, so they are shared by every instance and apply only to rows
    * created after they are set; recycled rows keep the values they were built with.
    */
   public static int textColor;
   public static int textSize;
   public static int padding;

   public final int getCount() {
      return this.drivers.size();
   }

   public final Object getItem(int position) {
      // An out-of-range position falls back to the first driver, so an empty list still throws.
      return position >= 0 && position < this.drivers.size()?this.drivers.get(position):this.drivers.get(0);
   }

   public final long getItemId(int position) {
      return 0L;
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      TextView textView;
      if (convertView == null) {
         TextView newView = new TextView(this.context);
         // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSize is in pixels.
         newView.setTextSize(0, textSize);
         newView.setTextColor(textColor);
         int viewPadding = padding;
         newView.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
         newView.setSingleLine(false);
         newView.setMaxLines(4);
         textView = newView;
      } else {
         TextView recycledView = (TextView)convertView;
         textView = recycledView;
      }

      DriverType driverType = (DriverType)this.drivers.get(position);
      textView.setText(driverType.getDescription());
      // The flag is cleared as well as set because a recycled row may still carry the
      // strike-through from the driver it showed before.
      if(driverType.isUsable()) {
         textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      } else {
         textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      }

      return textView;
   }
}
