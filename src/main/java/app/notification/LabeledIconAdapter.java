/*
 * Renders parallel lists of labels and drawable resource ids as single TextView rows, each with an
 * optional tinted icon on the left. The lists are kept by reference, so later changes by the owner
 * appear on the next bind; PopupMenuDialog hands in its own lists this way. Sizes and the text
 * color are read from the context once, in the constructor.
 */
package app.notification;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.List;

public final class LabeledIconAdapter
extends BaseAdapter
{
  /**
   * Defines the row count; icons is consulted only when it has the same size.
   */
  public final List<String> labels;
  public final List<Integer> icons;
  public final int paddingPx;
  public final int iconSizePx;
  public final int textSizePx;
  public final int textColor;
  
  public LabeledIconAdapter(Context paramContext, ArrayList<String> paramList, ArrayList<Integer> paramList1)
  {
    paddingPx = UIUtility.dpToPxWithContext(paramContext, 10);
    iconSizePx = UIUtility.dpToPxWithContext(paramContext, 20);
    textSizePx = UIUtility.getThemeDimensionPixelSize(paramContext, R.attr.controlTextSize);
    textColor = UIUtility.getThemeColor(paramContext, R.attr.controlTextColor);

    labels = paramList;
    icons = paramList1;
  }

  @Override
  public int getCount()
  {
    return labels.size();
  }

  @Override
  public Object getItem(int position)
  {
    return labels.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0, so ids do not tell rows apart.
    return 0;
  }

  @Override
  public View getView(int position, View paramView, ViewGroup paramViewGroup)
  {
    TextView tv = null;
    
    // Any TextView passed in is reused as is; anything else leads to a new, fully styled TextView.
    if( paramView instanceof TextView) {
      tv = (TextView)paramView;
    }
    else {
      tv = new TextView(paramViewGroup.getContext());
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
      tv.setTextColor(textColor);
      tv.setMaxLines(2);
      tv.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
      tv.setCompoundDrawablePadding(paddingPx);
      tv.setCompoundDrawableTintList( ColorStateList.valueOf(textColor) );
    }

    tv.setText( labels.get(position) );
    
    // A size mismatch drops the icons from every row, not only the extra ones: with three labels
    // and two icons no row gets an icon. A null entry removes the icon for that row alone.
    if( icons.size() != labels.size() ||
        icons.get(position) == null      )
    {
      tv.setCompoundDrawables(null, null, null, null);
    }
    else {
      Drawable dr = UIUtility.getDrawableSafe(paramViewGroup.getContext(), icons.get(position) );
      // The icon is forced into an iconSizePx square and tinted with the text color set when the
      // row was created.
      dr.setBounds(0, 0, iconSizePx, iconSizePx);
      tv.setCompoundDrawables(dr, null, null, null);
    }
    
    return tv;
  }
}
