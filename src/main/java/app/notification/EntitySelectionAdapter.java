/*
 * Adapts a list of SelectableItem entries to multi-select ListView rows, each with a checkbox, a
 * label, an optional description and an optional delete button. Checkbox state is not stored here;
 * it is read from the ListView's checked item ids on every getView call, which works because the
 * adapter reports stable ids taken from each item.
 */
package app.notification;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AppLogger;
import app.settings3.SelectableItem;
import app.timerecord.ViewClickHandler;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class EntitySelectionAdapter extends BaseAdapter {
   public final Context context;
   public final LayoutInflater inflater;
   public final ArrayList allEntities;
   public final ArrayList entities;
   public boolean checkboxVisible = true;
   public boolean deleteVisible = false;
   public String filterText = "";
   public final ViewClickHandler deleteListener = new ViewClickHandler(2, this);
   public Boolean[] strikeFlags;

   public EntitySelectionAdapter(Context context, ArrayList list) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      // Both lists start as copies, so later changes to the caller's list do not show up here;
      // getView and the accessors read only entities.
      this.allEntities = new ArrayList(list);
      this.entities = new ArrayList(list);
   }

   /**
    * ListView.getCheckedItemIds() returns ids only when the adapter reports stable ids, and
    * getView depends on those ids.
    */
   public boolean hasStableIds() {
      return true;
   }

   public int getCount() {
      return this.entities.size();
   }

   /**
    * An out-of-range position is logged and yields null instead of throwing; getItemId handles the
    * same case by returning -1.
    */
   public Object getItem(int position) {
      try {
         Object item = this.entities.get(position);
         return item;
      } catch (IndexOutOfBoundsException e) {
         AppLogger.wtfTagged("Speedy", "SelectionListViewAdapter_ForEntities.getItem: " + e.getMessage());
         return null;
      }
   }

   public long getItemId(int position) {
      try {
         long id = ((SelectableItem)this.entities.get(position)).getId();
         return id;
      } catch (IndexOutOfBoundsException e) {
         AppLogger.wtfTagged("Speedy", "SelectionListViewAdapter_ForEntities.getItemId: " + e.getMessage());
         return -1L;
      }
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      if(convertView != null) {
         v = convertView;
      } else {
         v = this.inflater.inflate(R.layout.fragment_simplelistitem_medium_multiselection, parent, false);
      }

      CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
      TextView labelTextView = (TextView)v.findViewById(R.id.textView);
      TextView descrTextView = v.findViewById(R.id.textView2);
      ButtonWithScaledImage deleteButton = v.findViewById(R.id.deleteBtn);

      if(checkboxVisible) {
         checkBox.setVisibility(View.VISIBLE);
      } else {
         checkBox.setVisibility(View.GONE);
      }

      if(deleteVisible) {
         deleteButton.setVisibility(View.VISIBLE);
      } else {
         deleteButton.setVisibility(View.GONE);
      }

      // The row's item is kept as the delete button's tag, while every row shares the single
      // deleteListener.
      SelectableItem selectableItem = (SelectableItem) this.entities.get(position);
      deleteButton.setTag(selectableItem);
      deleteButton.setOnClickListener(this.deleteListener);

      // strikeFlags is indexed by position in the displayed list; a null or shorter array leaves
      // the row without a strike-through. The flag is cleared explicitly because the row may be a
      // recycled one.
      if(strikeFlags!=null && strikeFlags.length > position && strikeFlags[position]) {
         labelTextView.setPaintFlags(labelTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      } else {
         labelTextView.setPaintFlags(labelTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      }

      labelTextView.setText(selectableItem.getLabel());

      if(selectableItem.getDescription().length() > 0) {
         descrTextView.setText(selectableItem.getDescription());
         descrTextView.setVisibility(View.VISIBLE);
      } else {
         descrTextView.setVisibility(View.GONE);
      }

      // The checkbox is reset first because a recycled row may still be checked for another item.
      // parent must be a ListView, or the cast throws.
      checkBox.setChecked(false);
      ListView listView = (ListView)parent;
      long[] checkedIds = listView.getCheckedItemIds();
      int index = 0;

      for(int count = checkedIds.length; index < count; ++index) {
         long checkedId = checkedIds[index];
         if(selectableItem.getId() == checkedId) {
            checkBox.setChecked(true);
            break;
         }
      }

      // Skips the check animation so that a recycled row shows its new state at once.
      checkBox.jumpDrawablesToCurrentState();

      return v;
   }
}
