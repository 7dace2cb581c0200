/*
 * Supplies a list of clickable text rows, each with an optional left icon, for a SelectionDialog.
 * Callers add rows through addEntry, which resolves and sizes the icon once and stores it with its
 * label and listener in a MenuEntry. getView then binds those entries to recycled TextViews. Every
 * row shares the one click handler created with the adapter, and that handler finds the row's own
 * listener through the view tag set at bind time. Icon size comes from theme attributes, while the
 * icon gap and row padding are fixed dp values converted once in the constructor.
 */
package app.notification;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import app.timerecord.ViewClickHandler;
import app.model.tse.UIUtility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;

public class ActionButtonAdapter
extends BaseAdapter
{
  /**
   * Rows in insertion order; a row's index in this list is both its position and its id.
   */
  public final ArrayList<MenuEntry> entries = new ArrayList<>();
  public final ViewClickHandler clickListener = new ViewClickHandler(3, this);
  public final Context context;
  public final SelectionDialog owner;
  public final int drawableWidth;
  public final int drawableHeight;
  public final int drawablePadding;
  public final int buttonPadding;
  
  public ActionButtonAdapter(Context context, SelectionDialog owner) {
    this.context = context;
    this.owner = owner;
    drawableWidth = UIUtility.getThemeDimensionPixelSize(context, R.attr.drawableWidth);
    drawableHeight = UIUtility.getThemeDimensionPixelSize(context, R.attr.drawableHeight);
    drawablePadding = UIUtility.dpToPxWithContext(context, 20);
    buttonPadding = UIUtility.dpToPxWithContext(context, 10);
  }

  /**
   * A drawableId of 0, or one that resolves to no drawable, gives an entry without an icon.
   */
  public void addEntry(String label, int drawableId, View.OnClickListener clickListener)
  {
    Drawable icon = null;
    if( drawableId != 0 ) {
      icon = UIUtility.getDrawableSafe(context, drawableId);
    }
    if( icon != null ) {
      int left = 0;
      int top = 0;
      // A theme size of 0 or less keeps the icon's existing bound on that axis. With drawableWidth
      // 48 and drawableHeight 48 the bounds become (0, 0, 48, 48), which setCompoundDrawables
      // needs because it draws with the drawable's own bounds.
      int right = drawableWidth > 0 ? drawableWidth : icon.getBounds().right;
      int bottom = drawableHeight > 0 ? drawableHeight : icon.getBounds().bottom;
      icon.setBounds(left, top, right, bottom);
    }
    
    MenuEntry entry = new MenuEntry(label, icon, clickListener);
    entries.add(entry);
  }

  @Override
  public int getCount()
  {
    return entries.size();
  }

  @Override
  public Object getItem(int position)
  {
    return entries.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    TextView tv = null;
    // Styling happens only when a new row is created; recycled rows keep it and are only rebound
    // below.
    if( convertView == null ) {
      tv = new TextView(context);
      tv.setCompoundDrawablePadding(drawablePadding);
      tv.setClickable(true);
      tv.setFocusable(true);
      tv.setOnClickListener(clickListener);
      tv.setGravity(Gravity.CENTER_VERTICAL);
      
      ColorStateList csl = null;
      // If the color state list lookup throws or yields null, the text falls back to plain black.
      try { csl = AppUtils.getColorStateListCompat(context, R.color.colorstatelist_simplebutton); }
      catch( Exception e) { AppLogger.wtfException("UIUtility.getColorStateList: ", e); }
      tv.setTextColor( csl != null ? csl : ColorStateList.valueOf(Color.BLACK));
      tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize) );

      tv.setBackground(UIUtility.getDrawableSafe(context, R.drawable.background_button_transparent));

      tv.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      
    }
    else { tv = (TextView) convertView; }
    
    MenuEntry entry = entries.get(position);
    tv.setText( entry.label );
    // the row's click handler reads the entry's listener from the tag
    tv.setTag( entry.clickListener );
    tv.setCompoundDrawables(entry.icon, null, null, null);

    return tv;
  }
}
