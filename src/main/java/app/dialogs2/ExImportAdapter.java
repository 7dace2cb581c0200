/*
 * Binds a list of exchange handlers to a ListView, one row per handler, showing its key, state
 * text, checked flag and a status icon. Rows are inflated only when no recycled view is given;
 * otherwise the recycled row is refilled. The mode decides the text behind the row's info button:
 * mode 1 uses the handler's label, mode 2 its description, and any other mode leaves the button
 * hidden.
 */
package app.dialogs2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

import app.pelsavio.ViewActionListener;
import app.exchange.AbstractHolder;

final public class ExImportAdapter extends BaseAdapter {
    public final List items;

	public final int mode;
	public ExImportAdapter(ArrayList tasks, int mode) {
		this.items = tasks;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled convertView is reused as is, so every widget below must be set on each
			// call or it keeps the previous item's values.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_eximportpopup_listitem, parent, false);
		}
		AbstractHolder item = (AbstractHolder) items.get(position);

		((TextView) convertView.findViewById(R.id.eximportItemDescriptionText)).setText(item.getKey());
		((TextView) convertView.findViewById(R.id.eximportItemStatusText)).setText(item.getState().text);
		((CheckBox) convertView.findViewById(R.id.eximportCheckBox)).setChecked(item.active);
		// The status icon is hidden for info states and shown for any other state, such as warning
		// or error.
		if (item.getState().isInfo()) {
			convertView.findViewById(R.id.statusIcon).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.statusIcon).setVisibility(View.VISIBLE);
		}

        ImageView btn = (ImageView) convertView.findViewById(R.id.exportItemHelpBtn);

        // Set the (i) tooltips for export handlers
        // Set the (i) tooltips for import handlers
        btn.setVisibility(View.GONE);
		if (mode == 1) {
			if (item.getLabel() != null) {
				String tooltip = item.getLabel();
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new ViewActionListener(6, tooltip));
			}
		} else if (mode == 2) {
			if (item.getDescription() != null) {
				String tooltip = item.getDescription();
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new ViewActionListener(6, tooltip));
			}
        }
		return convertView;
	}

}
