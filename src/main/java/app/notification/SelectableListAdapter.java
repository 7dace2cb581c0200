/*
 * List adapter that shows strings with an optional checkbox. The checked state is taken from the
 * ListView's own choice tracking rather than stored here.
 */
package app.notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.List;

import text.util.StringUtils;

public class SelectableListAdapter
extends BaseAdapter
{
  public final List<String> items;
  public boolean checkboxVisible = true;
  
  public SelectableListAdapter(List<String> items) {
    this.items = items;
  }

  /**
   * Stable ids, with id equal to position, let getCheckedItemIds report checked rows by position
   * for getView.
   */
  public boolean hasStableIds() {
    return true;
  }

  public int getCount() { return items.size(); }

  public Object getItem(int position) { return items.get(position); }

  public long getItemId(int position) { return position; }

  public View getView(int position, View convertView, ViewGroup parent) {
    // The delete button and the second text line are hidden only on inflation; recycled rows keep
    // that state.
    if (convertView == null) {
      convertView = StringUtils.inflate(
          parent, R.layout.fragment_simplelistitem_medium_multiselection, parent, false);
      ButtonWithScaledImage deleteBtn = (ButtonWithScaledImage)convertView.findViewById(R.id.deleteBtn);
      TextView textView2 = (TextView)convertView.findViewById(R.id.textView2);
      deleteBtn.setVisibility(View.GONE);
      textView2.setVisibility(View.GONE);
    }

    CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
    TextView textView = (TextView)convertView.findViewById(R.id.textView);

    if( checkboxVisible ) {
      checkBox.setVisibility(View.VISIBLE);
    }
    else {
      checkBox.setVisibility(View.GONE);
    }
    
    textView.setText(items.get(position));
    checkBox.setChecked(false);

    // parent must be a ListView. The box is cleared and then set when the position is among the
    // checked ids: ids {2, 5} check rows 2 and 5 only.
    ListView listView = (ListView)parent;
    long[] checkedIds = listView.getCheckedItemIds();
    for (long l : checkedIds) {
      if (position != l) {
        continue;
      }
      checkBox.setChecked(true);
      break;
    }

    // Skips the checkbox animation so a recycled row shows its new state immediately.
    checkBox.jumpDrawablesToCurrentState();
    return convertView;
  }
}
